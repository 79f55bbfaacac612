/*
 * Implements every IDebugClientEventConsumer callback by printing one line and then queueing the
 * event's name, so that Example can block until the client has raised a given event. Events are
 * matched strictly in arrival order. await takes the oldest queued name, and any other name ends
 * the run with an exception. Only the names are queued; the printed details are for a reader of
 * the console.
 */
package com.e1c.g5rt.debugger.example;

import com.e1c.g5rt.core.debug.BreakpointAnswer;
import com.e1c.g5rt.core.debug.IStackObjectInfo;
import com.e1c.g5rt.core.debug.StackObjectInfo;
import com.e1c.g5rt.debugger.client.EvaluateContext;
import com.e1c.g5rt.debugger.client.IDebugAgent;
import com.e1c.g5rt.debugger.client.IDebugClientEventConsumer;
import com.e1c.g5rt.debugger.client.IDebugTarget;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The caller's part: prints every event the debugger client hands to the IDE.
 */
final class PrintingEventConsumer implements IDebugClientEventConsumer {

    /**
     * Callbacks fill this queue and await drains it. Because it is a blocking queue, await can
     * wait for an event that has not fired yet.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    /**
     * Waits for the next event, which must have the given name.
     */
    void await(String name) throws InterruptedException {
        // poll returns null after 10 s with no event. Since name.equals(null) is false, a timeout
        // is reported as "got null".
        String event = events.poll(10, TimeUnit.SECONDS);
        if (!name.equals(event)) {
            throw new IllegalStateException("expected " + name + ", got " + event);
        }
    }

    private void print(String name, Object... details) {
        // With no details only the name is printed; otherwise Arrays.toString appends a bracketed
        // list. For example, print("onDisconnect") gives "IDE <- onDisconnect", and
        // print("onDetached", "x") gives "IDE <- onDetached [x]".
        System.out.println("IDE <- " + name + (details.length == 0 ? "" : " " + Arrays.toString(details)));
        // The name is queued after printing, so the line is already on the console when await
        // returns.
        events.add(name);
    }

    @Override
    public void onDebugAgentAttached(IDebugAgent agent) {
        // The agent's id and type are printed; the same pattern of name plus a few identifying
        // values holds for every callback below.
        print("onDebugAgentAttached", agent.id(), agent.agentType());
    }

    @Override
    public void onDebugAgentDetached(IDebugAgent agent) {
        print("onDebugAgentDetached", agent.id());
    }

    @Override
    public void onDebugTargetStarted(IDebugTarget newTarget) {
        print("onDebugTargetStarted", newTarget.getId(), newTarget.getName());
    }

    @Override
    public void onDebugTargetExited(IDebugTarget target) {
        print("onDebugTargetExited", target.getId());
    }

    @Override
    public void onDebugTargetStopped(IDebugTarget target) {
        print("onDebugTargetStopped", target.getId(), target.getStopReason());
    }

    @Override
    public void onDebugTargetResumed(IDebugTarget target) {
        print("onDebugTargetResumed", target.getId());
    }

    @Override
    public void onEvaluated(int id, IDebugTarget target, EvaluateContext requestInfo, IStackObjectInfo result) {
        // Only the request id and the evaluated value are shown; the target and context are left
        // out.
        print("onEvaluated", id, result.getValue());
    }

    @Override
    public void onEvaluationFailed(int id, IDebugTarget target, EvaluateContext requestInfo, String reason) {
        print("onEvaluationFailed", id, reason);
    }

    @Override
    public void onVariableInfoReceived(int id, IDebugTarget target, int parentObject, Collection<StackObjectInfo> info) {
        print("onVariableInfoReceived", id, info);
    }

    @Override
    public void onVariableInfoReceiveFailed(int id, IDebugTarget target, int parentObject, String reason) {
        print("onVariableInfoReceiveFailed", id, reason);
    }

    @Override
    public void onCallStackReceived(int id, IDebugTarget target) {
        print("onCallStackReceived", id);
    }

    @Override
    public void onAttached() {
        print("onAttached");
    }

    @Override
    public void onDetached() {
        print("onDetached");
    }

    /**
     * Both onDetached overloads queue the same name, so await("onDetached") accepts either of
     * them.
     */
    @Override
    public void onDetached(String reason) {
        print("onDetached", reason);
    }

    @Override
    public void onSessionShutdown() {
        print("onSessionShutdown");
    }

    @Override
    public void onExecuted(int id, IDebugTarget target, int frame, IStackObjectInfo result) {
        print("onExecuted", id, result.getValue());
    }

    @Override
    public void onExecutionFailed(int id, IDebugTarget target, String reason) {
        print("onExecutionFailed", id, reason);
    }

    @Override
    public void onConnectionError(Throwable th) {
        // The throwable is printed through its toString, inside the bracketed list.
        print("onConnectionError", th);
    }

    @Override
    public void onDisconnect() {
        print("onDisconnect");
    }

    @Override
    public void onSetBreakpointsResponse(int id, BreakpointAnswer[] answer) {
        // Prints the number of answers and the status of the first one only. Example sets a single
        // breakpoint.
        print("onSetBreakpointsResponse", id, answer.length + " breakpoint(s), " + answer[0].getStatus());
    }

    @Override
    public void onBreakpointStateChanged(BreakpointAnswer breakpointAnswer) {
        print("onBreakpointStateChanged", breakpointAnswer.getStatus());
    }

    @Override
    public void onLogPointReached(String messageFilled) {
        print("onLogPointReached", messageFilled);
    }
}
