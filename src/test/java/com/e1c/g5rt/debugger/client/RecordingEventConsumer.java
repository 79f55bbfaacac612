/*
 * Records every IDebugClientEventConsumer callback as an Event holding a name and the callback's
 * arguments in parameter order, and queues it for the tests. next takes the oldest event and
 * asserts its name, so a test must consume events in exactly the order the client raised them.
 * poll, with its short wait, lets a test assert that nothing more came.
 */
package com.e1c.g5rt.debugger.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.e1c.g5rt.core.debug.BreakpointAnswer;
import com.e1c.g5rt.core.debug.IStackObjectInfo;
import com.e1c.g5rt.core.debug.StackObjectInfo;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The caller's part in the tests: records every event the client hands to the IDE, in order.
 */
final class RecordingEventConsumer implements IDebugClientEventConsumer {

    /**
     * argument(i) follows the callback's parameter order; for onEvaluated, index 0 is the id, 1
     * the target, 2 the context and 3 the result.
     */
    record Event(String name, List<Object> arguments) {
        Object argument(int index) {
            return arguments.get(index);
        }
    }

    /**
     * Callbacks add to this queue and tests take from it; the blocking poll lets a test wait for
     * an event still on its way.
     */
    private final BlockingQueue<Event> events = new LinkedBlockingQueue<>();

    /**
     * The next event, which must have the given name.
     */
    Event next(String name) throws InterruptedException {
        // Waits at most 15 s. A timeout fails the assertNotNull with the expected name, and a
        // different name fails with the whole event shown.
        Event event = events.poll(15, TimeUnit.SECONDS);
        assertNotNull(event, "no event, expected " + name);
        assertEquals(name, event.name(), () -> "event " + event);
        return event;
    }

    /**
     * The next event, or null when none comes soon.
     */
    Event poll() throws InterruptedException {
        // The 300 ms wait is for checks that no further event arrives.
        return events.poll(300, TimeUnit.MILLISECONDS);
    }

    private void record(String name, Object... arguments) {
        // Arrays.asList accepts null elements, so a callback with a null argument is still
        // recorded.
        events.add(new Event(name, Arrays.asList(arguments)));
    }

    @Override
    public void onDebugAgentAttached(IDebugAgent agent) {
        record("onDebugAgentAttached", agent);
    }

    @Override
    public void onDebugAgentDetached(IDebugAgent agent) {
        record("onDebugAgentDetached", agent);
    }

    @Override
    public void onDebugTargetStarted(IDebugTarget newTarget) {
        record("onDebugTargetStarted", newTarget);
    }

    @Override
    public void onDebugTargetExited(IDebugTarget target) {
        record("onDebugTargetExited", target);
    }

    @Override
    public void onDebugTargetStopped(IDebugTarget target) {
        record("onDebugTargetStopped", target);
    }

    @Override
    public void onDebugTargetResumed(IDebugTarget target) {
        record("onDebugTargetResumed", target);
    }

    @Override
    public void onEvaluated(int id, IDebugTarget target, EvaluateContext requestInfo, IStackObjectInfo result) {
        // Arguments are recorded as passed, including the target object, so tests can use
        // assertSame on it.
        record("onEvaluated", id, target, requestInfo, result);
    }

    @Override
    public void onEvaluationFailed(int id, IDebugTarget target, EvaluateContext requestInfo, String reason) {
        record("onEvaluationFailed", id, target, requestInfo, reason);
    }

    @Override
    public void onVariableInfoReceived(int id, IDebugTarget target, int parentObject, Collection<StackObjectInfo> info) {
        record("onVariableInfoReceived", id, target, parentObject, info);
    }

    @Override
    public void onVariableInfoReceiveFailed(int id, IDebugTarget target, int parentObject, String reason) {
        record("onVariableInfoReceiveFailed", id, target, parentObject, reason);
    }

    @Override
    public void onCallStackReceived(int id, IDebugTarget target) {
        record("onCallStackReceived", id, target);
    }

    @Override
    public void onAttached() {
        record("onAttached");
    }

    @Override
    public void onDetached() {
        record("onDetached");
    }

    @Override
    public void onDetached(String reason) {
        // The overload that takes a reason is recorded under its own name, so tests can tell it
        // apart from the plain onDetached.
        record("onDetached(reason)", reason);
    }

    @Override
    public void onSessionShutdown() {
        record("onSessionShutdown");
    }

    @Override
    public void onExecuted(int id, IDebugTarget target, int frame, IStackObjectInfo result) {
        record("onExecuted", id, target, frame, result);
    }

    @Override
    public void onExecutionFailed(int id, IDebugTarget target, String reason) {
        record("onExecutionFailed", id, target, reason);
    }

    @Override
    public void onConnectionError(Throwable th) {
        record("onConnectionError", th);
    }

    @Override
    public void onDisconnect() {
        record("onDisconnect");
    }

    @Override
    public void onSetBreakpointsResponse(int id, BreakpointAnswer[] answer) {
        // The answers array is stored as is; tests cast argument(1) back to BreakpointAnswer[].
        record("onSetBreakpointsResponse", id, answer);
    }

    @Override
    public void onBreakpointStateChanged(BreakpointAnswer breakpointAnswer) {
        record("onBreakpointStateChanged", breakpointAnswer);
    }

    @Override
    public void onLogPointReached(String messageFilled) {
        record("onLogPointReached", messageFilled);
    }
}
