package com.e1c.g5rt.debugger.client;

import com.e1c.g5rt.core.debug.BreakpointAnswer;
import com.e1c.g5rt.core.debug.IStackObjectInfo;
import com.e1c.g5rt.core.debug.StackObjectInfo;

import java.util.Collection;

/**
 * The debug client event consumer interface.
 */
public interface IDebugClientEventConsumer {

	/**
	 * Called when new debug agent is attached.
	 *
	 * @param agent agent info
	 */
	void onDebugAgentAttached(IDebugAgent agent);

	/**
	 * Called when debug agent is detached.
	 *
	 * @param agent agent info
	 */
	void onDebugAgentDetached(IDebugAgent agent);

	/**
	 * Called when new debug target is started.
	 *
	 * @param newTarget new debug target
	 */
	void onDebugTargetStarted(IDebugTarget newTarget);

	/**
	 * Called when debug target exited.
	 *
	 * @param target debug target
	 */
	void onDebugTargetExited(IDebugTarget target);

	/**
	 * Called when debug target stopped.
	 *
	 * @param target debug target
	 */
	void onDebugTargetStopped(IDebugTarget target);

	/**
	 * Called when debug target resumed.
	 *
	 * @param target debug target
	 */
	void onDebugTargetResumed(IDebugTarget target);

	/**
	 * Called when evaluation completes.
	 *
	 * @param id request id
	 * @param target debug target
	 * @param requestInfo evaluation context
	 * @param result object information
	 */
	void onEvaluated(int id, IDebugTarget target, EvaluateContext requestInfo, IStackObjectInfo result);

	/**
	 * Called when evaluation fails.
	 *
	 * @param id request id
	 * @param target debug target
	 * @param requestInfo evaluation context
	 * @param reason evaluation failure reason
	 */
	void onEvaluationFailed(int id, IDebugTarget target, EvaluateContext requestInfo, String reason);

	/**
	 * Called when variables received.
	 *
	 * @param id request id
	 * @param target debug target
	 * @param parentObject container object variable reference
	 * @param info variables info
	 */
	void onVariableInfoReceived(int id, IDebugTarget target, int parentObject, Collection<StackObjectInfo> info);

	/**
	 * Called when failed to receive variables.
	 *
	 * @param id request id
	 * @param target debug target
	 * @param parentObject parent object variable reference
	 * @param reason failure reason
	 */
	void onVariableInfoReceiveFailed(int id, IDebugTarget target, int parentObject, String reason);

	/**
	 * Called when callstack received
	 *
	 * @param id request id
	 * @param target debug target
	 */
	void onCallStackReceived(int id, IDebugTarget target);

	/**
	 * Called when client session is attached.
	 */
	void onAttached();

	/**
	 * Called when client session is detached.
	 */
	void onDetached();

	/**
	 * Called when client session is detached with reason.
	 *
	 * @param reason detach reason
	 */
	void onDetached(String reason);

	/**
	 * Called when client session shutdown request is received.
	 */
	void onSessionShutdown();

	/**
	 * Called when request execution completes.
	 *
	 * @param id request id
	 * @param target debug target
	 * @param frame frame id
	 * @param result result object
	 */
	void onExecuted(int id, IDebugTarget target, int frame, IStackObjectInfo result);

	/**
	 * Called when expression execution fails.
	 *
	 * @param id request id
	 * @param target debug target
	 * @param reason failure reason
	 */
	void onExecutionFailed(int id, IDebugTarget target, String reason);

	/**
	 * Called when error occurs on connection with 1C:Server.
	 *
	 * @param th error
	 */
	void onConnectionError(Throwable th);

	/**
	 * Called when disconnection request is received from 1C:Server.
	 */
	void onDisconnect();

	/**
	 * Called when breakpoints set completes.
	 *
	 * @param id request id
	 * @param answer breakpoint answer
	 */
	void onSetBreakpointsResponse(int id, BreakpointAnswer[] answer);

	/**
	 * Called when breakpoint state is changed.
	 *
	 * @param breakpointAnswer breakpoint answer
	 */
	void onBreakpointStateChanged(BreakpointAnswer breakpointAnswer);

	/**
	 * Log point breakpoint stop event.
	 *
	 * @param messageFilled message filled with values of expressions
	 */
	default void onLogPointReached(String messageFilled) {
	}
}
