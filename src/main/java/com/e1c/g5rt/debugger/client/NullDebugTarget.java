/*
 * Debug target with no behaviour, returned by the default parent() and child() of IDebugTarget
 * when a target has no parent or child. The private constructor leaves INSTANCE as the only
 * object, so identity checks against it are reliable. Name, id, stop reason and frames give fixed
 * empty answers. Every state query, stepping command and request throws
 * UnsupportedOperationException, so callers must test for INSTANCE before driving a target.
 */
package com.e1c.g5rt.debugger.client;

import com.e1c.g5rt.core.debug.Reason;

import java.util.List;
import java.util.UUID;

import java8.util.Lists;

/**
 * Null implementation of debug target. Most methods are unsupported.
 */
public final class NullDebugTarget implements IDebugTarget {

	public static final NullDebugTarget INSTANCE = new NullDebugTarget();
	/**
	 * Built once from two zero longs, so every getId() call returns the same string.
	 */
	private static final String NULL_UUID = new UUID(0L, 0L).toString();

	private NullDebugTarget() {
	}

	@Override
	public String getName() {
		return "";
	}

	@Override
	public String getId() {
		return NULL_UUID;
	}

	@Override
	public boolean isSuspended() {
		// Throws rather than answering false, so "not suspended" cannot be read from a missing
		// target.
		throw new UnsupportedOperationException();
	}

	@Override
	public Reason getStopReason() {
		// Returns a neutral reason instead of throwing, so reading the stop reason needs no guard.
		return Reason.None;
	}

	@Override
	public String getMessage() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isActive() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void resume() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void stepIn() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void pause() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void stepOut() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void stepOver() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void requestFrames(int id) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<StackFrameInfo> getFrames() {
		// With no frames, the inherited getFrame(level) throws IndexOutOfBoundsException for any
		// level, including 0.
		return Lists.of();
	}

	@Override
	public void getVariableInfo(int id, int parentVariableId, String filter, int start, int offset) {
		// The four-argument default overload delegates here with an empty filter, so it throws
		// too.
		throw new UnsupportedOperationException();
	}

	@Override
	public void evaluate(int id, int frameLevel, String expression, EvaluateContext requestEvaluateContext) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void execute(int id, int variableId, int frameId, String varIndex, String expression, boolean isNewValue) {
		throw new UnsupportedOperationException();
	}
}
