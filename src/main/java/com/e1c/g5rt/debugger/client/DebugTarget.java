/*
 * Tracks one debug target on the client side and turns commands on it into protocol messages sent
 * over the shared debug-server connection. State moves from DETACHED to RUNNING on start, to
 * STOPPED when a stop arrives, back to RUNNING on resume, and to DETACHED on exit; a callee notice
 * can also set any state directly. Run-control commands other than pause require this target to be
 * STOPPED, while inspection commands also accept a stopped child. Parent and child are looked up
 * through the DebugAgentsManager on each call rather than stored.
 */
package com.e1c.g5rt.debugger.client;

import com.e1c.g5rt.core.debug.DebugState;
import com.e1c.g5rt.core.debug.IRemoteCallerInfo;
import com.e1c.g5rt.core.debug.Reason;
import com.e1c.g5rt.debugger.protocol.Protocol;
import com.e1c.g5rt.utils.common.G5Preconditions;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

final class DebugTarget implements IDebugTarget {
    private final String agentId;
    private final IConnection channelToDebugServer;
    private final DebugClientProtoMessageBuilder protoMessageBuilder;
    /**
     * Owner of all targets and the source of the connection, the message builder and the
     * parent/child links.
     */
    private final DebugAgentsManager context;

    private final String id;
    private final String name;

    /**
     * Frames from the last stop; this is empty before the first stop and after a resume.
     */
    private List<StackFrameInfo> frames = Collections.emptyList();
    private String message = null;
    /**
     * Reason and message can be read only while STOPPED; their getters throw IllegalStateException
     * in any other state.
     */
    private Reason stopReason = Reason.None;
    /**
     * Starts as DETACHED, so isActive is false until onStarted or a callee notice changes the
     * state.
     */
    private DebugState state = DebugState.DETACHED;

    DebugTarget(String id, String name, String agentId, DebugAgentsManager context) {
        this.agentId = agentId;
        this.channelToDebugServer = context.connectionToDebugServer();
        this.protoMessageBuilder = context.protoMessageBuilder();
        this.context = context;

        this.id = id;
        this.name = name;
    }

    @Override
    public List<StackFrameInfo> getFrames() {
        // Returned without a state check; while running this is the empty list.
        return frames;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getMessage() {
        checkStopped();
        return message;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Reason getStopReason() {
        checkStopped();
        return stopReason;
    }

    @Override
    public boolean isActive() {
        return state != DebugState.DETACHED;
    }

    @Override
    public boolean isSuspended() {
        // A target also counts as suspended when its child is stopped. NullDebugTarget stands in
        // when there is no child.
        if (state == DebugState.STOPPED) {
            return true;
        }

        final IDebugTarget child = child();
        return child instanceof DebugTarget && ((DebugTarget) child).state == DebugState.STOPPED;
    }

    @Override
    public void resume() {
        // Resume and the step commands throw IllegalStateException unless this target itself is
        // STOPPED; a stopped child is not enough.
        checkStopped();

        final Protocol.Message resumeMessage = protoMessageBuilder.buildResume(id);
        channelToDebugServer.send(resumeMessage);
    }

    @Override
    public void stepIn() {
        checkStopped();

        final Protocol.Message stepInMessage = protoMessageBuilder.buildStepIn(id);
        channelToDebugServer.send(stepInMessage);
    }

    @Override
    public void pause() {
        // Pause has no state check, so it is sent whether the target is running, stopped or
        // detached.
        final Protocol.Message pauseMessage = protoMessageBuilder.buildPause(id);
        channelToDebugServer.send(pauseMessage);
    }

    @Override
    public void stepOut() {
        checkStopped();

        final Protocol.Message stepOutMessage = protoMessageBuilder.buildStepOut(id);
        channelToDebugServer.send(stepOutMessage);
    }

    @Override
    public void stepOver() {
        checkStopped();

        final Protocol.Message stepOverMessage = protoMessageBuilder.buildStepOver(id);
        channelToDebugServer.send(stepOverMessage);
    }

    @Override
    public void getVariableInfo(int requestId, int objectId, String filter, int start, int count) {
        // These checks use checkState, so bad arguments raise IllegalStateException rather than
        // IllegalArgumentException. For example, objectId 0 or count 0 fails, while start 0 with
        // count 1 passes.
        checkSuspended();
        Preconditions.checkState(objectId > 0);
        Preconditions.checkState(start >= 0);
        Preconditions.checkState(count > 0);

        final Protocol.Message getVarInfo = protoMessageBuilder.buildGetVariablesDetail(
            id,
            requestId,
            objectId,
            filter,
            start,
            count);

        channelToDebugServer.send(getVarInfo);
    }

    @Override
    public void evaluate(
        int requestId,
        int frameId,
        String expression,
        EvaluateContext context) {

        checkSuspended();
        // The expression must be neither null nor empty; the frame id and context are passed on
        // unchecked.
        G5Preconditions.checkIsNotNullOrEmpty(expression, "expression should not be null or empty.");

        final Protocol.Message evaluateMessage = protoMessageBuilder.buildEvaluate(
            this.id,
            frameId,
            requestId,
            expression,
            context);

        channelToDebugServer.send(evaluateMessage);
    }

    @Override
    public void execute(
        int requestId,
        int parentVariableId,
        int frameId,
        String variableNameOrIndex,
        String value,
        boolean isIndex) {

        // Only suspension is checked; the ids, name and value go to the builder as they are.
        checkSuspended();
        final Protocol.Message executeMessage = protoMessageBuilder.buildExecute(
            requestId,
            this.id,
            parentVariableId,
            frameId,
            variableNameOrIndex,
            value,
            isIndex);

        channelToDebugServer.send(executeMessage);
    }

    @Override
    public void requestFrames(int requestId) {
        checkSuspended();

        final Protocol.Message requestFramesMessage = protoMessageBuilder.buildGetCallStack(requestId, this.id);
        channelToDebugServer.send(requestFramesMessage);
    }

    @Override
    public IDebugTarget parent() {
        // A missing parent or child is returned as NullDebugTarget.INSTANCE, so callers never
        // receive null.
        final DebugTarget parent = getParentRaw();
        return parent != null ? parent : NullDebugTarget.INSTANCE;
    }

    @Override
    public IDebugTarget child() {
        final DebugTarget child = context.getChild(this);
        return child != null ? child : NullDebugTarget.INSTANCE;
    }

    void setFrames(List<StackFrameInfo> frames) {
        this.frames = frames;
    }

    void onStarted() {
        // A state already set by a deferred callee notice is kept.
        this.state = state == DebugState.DETACHED ? DebugState.RUNNING : state;
    }

    void onExited() {
        state = DebugState.DETACHED;
    }

    /**
     * Clears the frames and the reason but keeps the last message. The parent's cached frames are
     * emptied as well.
     */
    void onResumed() {
        this.state = DebugState.RUNNING;
        this.frames = Collections.emptyList();
        this.stopReason = Reason.None;

        final DebugTarget parentRaw = getParentRaw();
        if (parentRaw != null) {
            parentRaw.setFrames(Collections.emptyList());
        }
    }

    /**
     * Used when a stop carries no message; the message becomes the empty string, not null.
     */
    void onStopped(Reason reason, List<StackFrameInfo> frames) {
        onStopped(reason, "", frames);
    }

    /**
     * A later stop replaces the message, frames and reason all at once.
     */
    void onStopped(Reason reason, String message, List<StackFrameInfo> frames) {
        this.message = message;
        this.frames = frames;
        this.stopReason = reason;
        this.state = DebugState.STOPPED;
    }

    void onCalleeTargetStarted(IRemoteCallerInfo remoteCaller) {
        // A caller with a non-null, non-empty id is required; an empty id throws
        // IllegalStateException.
        G5Preconditions.checkArgumentNotNull(remoteCaller);
        G5Preconditions.checkArgumentNotNull(remoteCaller.id());
        Preconditions.checkState(!remoteCaller.id().isEmpty());

        // debugState() must hold the exact name of a DebugState constant, such as "STOPPED"; any
        // other string makes valueOf throw IllegalArgumentException.
        this.state = DebugState.valueOf(remoteCaller.debugState());
    }

    private DebugTarget getParentRaw() {
        return context.getParent(this);
    }

    private void checkStopped() {
        Preconditions.checkState(this.state == DebugState.STOPPED, "Target must be stopped.");
    }

    private void checkSuspended() {
        Preconditions.checkState(this.isSuspended(), "Target must be suspended");
    }

    /**
     * Identity is the id alone. Name, state and frames do not affect equality, so two objects with
     * the same id count as the same key in a map.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DebugTarget that = (DebugTarget) o;
        return Objects.equals(id, that.id);
    }

    public String getAgentId() {
        return agentId;
    }

    @Override
    public String toString() {
        // Includes the whole frame list, so the text can grow long while the target is stopped.
        return "DebugTarget{" +
            "id='" + id + '\'' +
            ", name='" + name + '\'' +
            ", frames=" + frames +
            ", message='" + message + '\'' +
            ", stopReason=" + stopReason +
            ", state=" + state +
            '}';
    }
}
