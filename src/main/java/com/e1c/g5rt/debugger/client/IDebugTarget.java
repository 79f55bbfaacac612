package com.e1c.g5rt.debugger.client;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.core.debug.Reason;

import java.util.List;

/**
 * Debug target interface.
 */
public interface IDebugTarget {

	/**
	 * Gets target name, does not have to be unique.
	 *
	 * @return target name
	 */
	String getName();

	/**
	 * Gets identifier.
	 *
	 * @return identifier
	 */
	String getId();

	/**
	 * Gets whether target stopped or not.
	 *
	 * @return whether target stopped or not
	 */
	boolean isSuspended();

	/**
	 * Gets target stop reason.
	 *
	 * @return target stop reason
	 */
	Reason getStopReason();

	/**
	 * Gets custom target stop message.
	 *
	 * @return custom target stop message
	 */
	String getMessage();

	/**
	 * Gets whether target is active or not.
	 *
	 * @return whether target is active or not
	 */
	boolean isActive();

	/**
	 * Resume target.
	 */
	void resume();

	/**
	 * Target step in.
	 */
	void stepIn();

	/**
	 * Pause target.
	 */
	void pause();

	/**
	 * Target step out.
	 */
	void stepOut();

	/**
	 * Target step over.
	 */
	void stepOver();

	/**
	 * Requests call stack information.
	 *
	 * @param id request id
	 */
	void requestFrames(int id);

	/**
	 * Gets all call stack frames.
	 *
	 * @return call stack frames
	 */
	List<StackFrameInfo> getFrames();

	/**
	 * Gets call stack frame by its level.
	 *
	 * @param frameLevel frame level
	 * @return call stack frame
	 */
	default StackFrameInfo getFrame(int frameLevel) {
		// The level is an index into getFrames(), so a level outside 0..size-1 throws
		// IndexOutOfBoundsException. ProtoAdapter numbers frames from 0 in list order, so the
		// level equals the frame id there.
		return getFrames().get(frameLevel);
	}

	/**
	 * Gets object variables.
	 *
	 * @param id request id
	 * @param parentVariableId variable id
	 * @param filter filter
	 * @param start start
	 * @param offset offset
	 */
	void getVariableInfo(int id, int parentVariableId, @Nonnull String filter, int start, int offset);

	/**
	 * Gets object variables.
	 *
	 * @param id request id
	 * @param parentVariableId variable id
	 * @param start start
	 * @param offset offset
	 */
	default void getVariableInfo(int id, int parentVariableId, int start, int offset) {
		// The filter parameter is @Nonnull, so this overload passes an empty string instead of
		// null.
		getVariableInfo(id, parentVariableId, "", start, offset);
	}

	/**
	 * Evaluates expression.
	 *
	 * @param id request id
	 * @param frameLevel frame id
	 * @param expression expression
	 * @param requestEvaluateContext evaluation context
	 */
	void evaluate(int id, int frameLevel, String expression, EvaluateContext requestEvaluateContext);

	/**
	 * Executes expression.
	 *
	 * @param id request id
	 * @param variableId variable id
	 * @param frameId frame level
	 * @param varIndex index of variable to set value (array index or map key)
	 * @param expression expression
	 * @param isNewValue if element with 'varIndex' index should be added to collection
	 */
	void execute(int id, int variableId, int frameId, String varIndex, String expression, boolean isNewValue);

	/**
	 * Gets parent debug target. Targets are grouped by them parents.
	 * Each target can be a parent and a child at the same time.
	 *
	 * @return target or {@link NullDebugTarget#INSTANCE} if target does not have parent
	 */
	@Nonnull
	default IDebugTarget parent() {
		// Returns the shared null object instead of null, so callers test identity with INSTANCE.
		// NullDebugTarget does not override this, so its parent is itself, and a loop walking
		// parent() must stop at INSTANCE or it never ends.
		return NullDebugTarget.INSTANCE;
	}

	/**
	 * Gets debug target child. Targets are grouped by them parents.
	 * Each target can be a parent and a child at the same time.
	 *
	 * @return child debug target or {@link NullDebugTarget#INSTANCE} if debug target does not have children
	 */
	@Nonnull
	default IDebugTarget child() {
		// Like parent(), a loop walking child() must stop at INSTANCE, because INSTANCE's child is
		// itself.
		return NullDebugTarget.INSTANCE;
	}
}
