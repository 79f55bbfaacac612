package com.e1c.g5rt.debugger.client;

/**
 * Interface for obtain {@link IDebugTarget} for given target id.
 */
public interface IDebugTargetResolver {

	/**
	 * Resolves {@link IDebugTarget} for given target id.
	 *
	 * @param targetId target identifier
	 * @return {@link IDebugTarget} resolved by given target id
	 */
	IDebugTarget getTarget(String targetId);
}
