/*
 * Runs whole debugging sessions through ClientSession, with the test playing the server, agents
 * and targets. Inbound messages are routed by sender id: "server" is used for session and agent
 * messages, and a target's id for that target's messages. A test checks three things: what the
 * client sent next, using sent(); the IDE event queue, using ide.next; and the state the client
 * keeps on its IDebugTarget objects. The helpers build on each other. attachAgent leads to
 * attachAgentWithoutSettings, which feeds startTarget and stop in stoppedTarget, so most tests
 * start from one agent with one target stopped at a breakpoint.
 */
package com.e1c.g5rt.debugger.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.core.debug.BreakpointAnswer;
import com.e1c.g5rt.core.debug.BreakpointInfo;
import com.e1c.g5rt.core.debug.IStackObjectInfo;
import com.e1c.g5rt.core.debug.Reason;
import com.e1c.g5rt.core.debug.StackObjectInfo;
import com.e1c.g5rt.core.lang.LangAlias;
import com.e1c.g5rt.debugger.protocol.Protocol;
import com.e1c.g5rt.debugger.protocol.Protocol.DebugAgentType;
import com.e1c.g5rt.debugger.protocol.Protocol.DebugTargetStopped;
import com.e1c.g5rt.debugger.protocol.Protocol.Message.PayloadCase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * J7-J20: a debugging session through the stand-in server, which the test drives as the agents would.
 */
class SessionTest {

    /**
     * A bare builder; ClientSession.receive adds the sender id when it sends the message.
     */
    private static Protocol.Message.Builder message() {
        return Protocol.Message.newBuilder();
    }

    /**
     * Sent as "server". The session id "web-session" is what agent.sessionId() later reports.
     * Nothing sent in reply is consumed here.
     */
    private static void attachAgent(ClientSession session, String agentId, DebugAgentType type) {
        session.receive("server", message().setDebugAgentAttached(
            Protocol.DebugAgentAttached.newBuilder().setAgentId(agentId).setType(type).setSessionId("web-session")));
    }

    /**
     * An agent with nothing to replay: the client sends it Start alone.
     */
    private static void attachAgentWithoutSettings(ClientSession session, String agentId, DebugAgentType type)
        throws InterruptedException {
        // With no breakpoints, filters or function breakpoints stored, Start is the first and only
        // message the client sends to a new agent. The attach event is read after that.
        attachAgent(session, agentId, type);
        assertEquals(PayloadCase.START, session.sent().getPayloadCase());
        session.ide.next("onDebugAgentAttached");
    }

    private static IDebugTarget startTarget(ClientSession session, String targetId, String agentId, String callerId,
        String callerState) throws InterruptedException {
        // The sender is the new target's id, and agentId ties it to an attached agent. The caller
        // id and debug state, when not empty, tie it to a caller target, as
        // calleeTargetsAreLinkedToTheirCallers shows.
        session.receive(targetId, message().setDebugTargetStarted(Protocol.DebugTargetStarted.newBuilder()
            .setAgentId(agentId)
            .setCaller(Protocol.RemoteCallerInfo.newBuilder().setId(callerId).setDebugState(callerState))));
        // The started target is taken from the event's first argument, which is the object the
        // client keeps for that id.
        return (IDebugTarget) session.ide.next("onDebugTargetStarted").argument(0);
    }

    private static Protocol.CallStack stack(int frames) {
        Protocol.CallStack.Builder stack = Protocol.CallStack.newBuilder();
        for (int i = 0; i < frames; i++) {
            stack.addFrame(Protocol.StackFrame.newBuilder().setDebugModuleId("module-" + i)
                .setModuleName(Protocol.QName.newBuilder().setNamespace("Catalog").setName("Module" + i))
                .setMethod("Method" + i).setLineNumber(10 + i)
                .addVariable(Protocol.Variable.newBuilder().setName("v" + i).setValue(String.valueOf(i))));
        }
        return stack.build();
    }

    private static void stop(ClientSession session, IDebugTarget target, DebugTargetStopped.Reason reason, String text)
        throws InterruptedException {
        // Every stop carries a two-frame stack, so a stopped target always holds frames 0 and 1
        // afterwards.
        session.receive(target.getId(), message().setDebugTargetStopped(
            DebugTargetStopped.newBuilder().setReason(reason).setMessage(text).setCallStack(stack(2))));
        session.ide.next("onDebugTargetStopped");
    }

    private static void resume(ClientSession session, IDebugTarget target) throws InterruptedException {
        // The target counts as running only once this DebugTargetResumed is received, not when a
        // resume command is sent.
        session.receive(target.getId(), message().setDebugTargetResumed(Protocol.DebugTargetResumed.getDefaultInstance()));
        session.ide.next("onDebugTargetResumed");
    }

    /**
     * A server agent with one target stopped at a breakpoint.
     */
    private static IDebugTarget stoppedTarget(ClientSession session) throws InterruptedException {
        // Uses a Server agent, target-1 with no caller, and a Breakpoint stop with empty text.
        attachAgentWithoutSettings(session, "agent-1", DebugAgentType.Server);
        IDebugTarget target = startTarget(session, "target-1", "agent-1", "", "");
        stop(session, target, DebugTargetStopped.Reason.Breakpoint, "");
        return target;
    }

    private static BreakpointInfo breakpoint(String moduleId, int line) {
        // The identifier is left at 0; the client assigns its own, as
        // lineBreakpointsGetIdsAnswersAndServerUpdates shows.
        return new BreakpointInfo(moduleId, line, "", "", 0, 0);
    }

    private static List<Integer> identifiers(Protocol.Message setBreakpoints) {
        // Lists the identifiers of a SetBreakpoints message in order.
        return setBreakpoints.getSetBreakpoints().getBreakpointsList().stream()
            .map(Protocol.Breakpoint::getIdentifier).collect(Collectors.toList());
    }

    @Test
    void attachedAgentGetsStoredSettingsThenStart() throws InterruptedException {
        try (ClientSession session = ClientSession.attached()) {
            // These options come back in the Start message below as stopOnEntry true and the
            // Russian alias.
            session.client.setStartOptions(DebuggingStartOptions.create(true, true, LangAlias.Russian, Locale.ENGLISH));
            session.client.setBreakpoints(1, "moduleA", new BreakpointInfo[] { breakpoint("moduleA", 3) });
            session.client.setBreakpoints(2, "moduleB", new BreakpointInfo[] { breakpoint("moduleB", 5) });
            // With no agent yet, both setBreakpoints calls are still answered to the IDE.
            session.ide.next("onSetBreakpointsResponse");
            session.ide.next("onSetBreakpointsResponse");
            session.client.setExceptionFilter(ExceptionFilter.raisedException());
            // The exception filter and the function breakpoints go out at once, as well as being
            // kept for later agents.
            assertEquals(PayloadCase.SETEXCEPTIONFILTER, session.sent().getPayloadCase());
            session.client.setFunctionBreakpoints(new String[] { "Main" });
            assertEquals(PayloadCase.SETFUNCTIONBREAKPOINTS, session.sent().getPayloadCase());

            attachAgent(session, "agent-1", DebugAgentType.WebClient);

            // The two SetBreakpoints replays may come in either module order, so they are compared
            // as a set. Set.of would throw on two equal messages, but these differ by module.
            Set<String> modules = Set.of(session.sent(), session.sent()).stream()
                .peek(sent -> assertEquals("agent-1", sent.getDestinationId()))
                .map(sent -> sent.getSetBreakpoints().getBreakpoints(0).getModuleId()).collect(Collectors.toSet());
            assertEquals(Set.of("moduleA", "moduleB"), modules);
            // After the breakpoints come the exception filter, then the function breakpoints and
            // finally Start, all addressed to agent-1.
            assertEquals(Protocol.FilterKind.Raised, session.sent().getSetExceptionFilter().getKind());
            Protocol.Message functions = session.sent();
            assertEquals("agent-1", functions.getDestinationId());
            assertEquals(List.of("Main"), functions.getSetFunctionBreakpoints().getPatternList());
            Protocol.Message start = session.sent();
            assertEquals("agent-1", start.getDestinationId());
            assertTrue(start.getStart().getStopOnEntry());
            assertEquals(Protocol.DebugTargetsStartOptions.LangAlias.Russian, start.getStart().getLangAlias());

            IDebugAgent agent = (IDebugAgent) session.ide.next("onDebugAgentAttached").argument(0);
            assertEquals("agent-1", agent.id());
            // The Protocol WebClient type maps to the client's own DebugAgentType.WEBCLIENT.
            assertEquals(com.e1c.g5rt.debugger.client.DebugAgentType.WEBCLIENT, agent.agentType());
            assertEquals("web-session", agent.sessionId());
        }
    }

    @Test
    void detachedWebClientAgentEndsTheSession() throws InterruptedException {
        try (ClientSession session = ClientSession.attached()) {
            // The Start message that the attach triggers is never read here; outbound messages and
            // IDE events sit in separate queues.
            attachAgent(session, "agent-1", DebugAgentType.WebClient);
            session.ide.next("onDebugAgentAttached");
            IDebugTarget target = startTarget(session, "target-1", "agent-1", "", "");

            session.receive("server", message().setDebugAgentDetached(Protocol.DebugAgentDetached.newBuilder().setAgentId("agent-1")));

            assertEquals("agent-1", ((IDebugAgent) session.ide.next("onDebugAgentDetached").argument(0)).id());
            // When a WebClient agent detaches under these start options, the client detaches with
            // this English reason (the session uses Locale.ENGLISH). The target is deactivated as
            // well.
            assertEquals("Debug session is finished due to web client connection lost. If you don't want to stop the"
                + " session, change start parameters.", session.ide.next("onDetached(reason)").argument(0));
            assertFalse(session.client.isAttached());
            assertFalse(target.isActive());

            session.receive("server", message().setSessionClosed(Protocol.SessionClosed.getDefaultInstance()));
            // Once detached, the client raises nothing for a later SessionClosed.
            assertNull(session.ide.poll());
        }
    }

    @Test
    void otherDetachedAgentsKeepTheSession() throws InterruptedException {
        try (ClientSession session = ClientSession.attached()) {
            attachAgentWithoutSettings(session, "server-agent", DebugAgentType.Server);
            IDebugTarget target = startTarget(session, "target-1", "server-agent", "", "");
            session.receive("server", message().setDebugAgentDetached(Protocol.DebugAgentDetached.newBuilder().setAgentId("server-agent")));
            session.ide.next("onDebugAgentDetached");

            // With these options, the WebClient agent's detach below does not end the session
            // either.
            session.client.setStartOptions(DebuggingStartOptions.create(false, false, LangAlias.English, Locale.ENGLISH));
            attachAgentWithoutSettings(session, "web-agent", DebugAgentType.WebClient);
            // By the time the second agent is attached, the detached server agent's target is
            // inactive and no targets are listed.
            assertFalse(target.isActive());
            assertTrue(session.client.getDebugTargets().isEmpty());
            session.receive("server", message().setDebugAgentDetached(Protocol.DebugAgentDetached.newBuilder().setAgentId("web-agent")));
            session.ide.next("onDebugAgentDetached");

            session.receive("server", message().setSessionClosed(Protocol.SessionClosed.getDefaultInstance()));
            session.ide.next("onSessionShutdown");
            // onSessionShutdown leaves the client attached.
            assertTrue(session.client.isAttached());
        }
    }

    @Test
    void targetLifecycleReachesTheIde() throws InterruptedException {
        try (ClientSession session = ClientSession.attached()) {
            IDebugTarget target = stoppedTarget(session);
            // The target's name is the English name of its agent's type, Server.
            assertEquals("Server", target.getName());
            assertSame(target, session.client.getDebugTarget("target-1"));
            assertEquals(List.of(target), new ArrayList<>(session.client.getDebugTargets()));
            assertEquals(Reason.Breakpoint, target.getStopReason());
            // Frame ids follow stack order from 0, and getFrame(1) returns the second frame that
            // stack(2) built.
            assertEquals(List.of(0, 1), target.getFrames().stream().map(StackFrameInfo::getId).collect(Collectors.toList()));
            StackFrameInfo frame = target.getFrame(1);
            assertEquals("module-1", frame.getDebugModuleId());
            assertEquals("Module1", frame.getModuleName().getName());
            assertEquals("Method1", frame.getMethod());
            assertEquals(11, frame.getLineNumber());
            assertEquals("v1", frame.getVariables().iterator().next().getName());

            resume(session, target);
            assertFalse(target.isSuspended());
            // A resume clears the frames, and asking for a stop reason on a running target throws.
            assertTrue(target.getFrames().isEmpty());
            assertThrows(IllegalStateException.class, target::getStopReason);

            session.receive("target-1", message().setDebugTargetExited(Protocol.DebugTargetExited.getDefaultInstance()));
            assertSame(target, session.ide.next("onDebugTargetExited").argument(0));
            session.receive("server", message().setSessionClosed(Protocol.SessionClosed.getDefaultInstance()));
            session.ide.next("onSessionShutdown");
            assertFalse(target.isActive());
            // After the target exits and the session closes, the lookup returns
            // NullDebugTarget.INSTANCE, not null.
            assertSame(NullDebugTarget.INSTANCE, session.client.getDebugTarget("target-1"));
        }
    }

    @Test
    void everyStopReasonIsMappedAndOnlyExceptionsKeepTheMessage() throws InterruptedException {
        // Each row holds the Protocol reason, the expected client Reason and the message expected
        // back. Only the Exception and BreakpointException reasons keep the "boom" text; the
        // others give an empty message.
        Object[][] cases = {
            { DebugTargetStopped.Reason.Step, Reason.Step, "" },
            { DebugTargetStopped.Reason.Paused, Reason.Pause, "" },
            { DebugTargetStopped.Reason.Breakpoint, Reason.Breakpoint, "" },
            { DebugTargetStopped.Reason.Exception, Reason.Exception, "boom" },
            { DebugTargetStopped.Reason.Entry, Reason.Entry, "" },
            { DebugTargetStopped.Reason.BreakpointException, Reason.BreakpointException, "boom" },
            { DebugTargetStopped.Reason.FunctionBreakpoint, Reason.FunctionBreakpoint, "" },
        };
        try (ClientSession session = ClientSession.attached()) {
            IDebugTarget target = stoppedTarget(session);
            for (Object[] stopCase : cases) {
                // The same target is stopped again without a resume in between, and each stop
                // overwrites the reason and message.
                stop(session, target, (DebugTargetStopped.Reason) stopCase[0], "boom");
                assertEquals(stopCase[1], target.getStopReason());
                assertEquals(stopCase[2], target.getMessage());
            }
        }
    }

    @Test
    void calleeTargetsAreLinkedToTheirCallers() throws InterruptedException {
        try (ClientSession session = ClientSession.attached()) {
            attachAgentWithoutSettings(session, "agent-1", DebugAgentType.Server);
            IDebugTarget caller = startTarget(session, "caller", "agent-1", "", "");
            // Naming "caller" with state RUNNING makes the new target the child of caller and
            // caller its parent. A target with no caller has NullDebugTarget.INSTANCE as its
            // parent.
            IDebugTarget callee = startTarget(session, "callee", "agent-1", "caller", "RUNNING");
            assertSame(caller, callee.parent());
            assertSame(callee, caller.child());
            assertSame(NullDebugTarget.INSTANCE, caller.parent());
            assertFalse(caller.isSuspended());

            stop(session, callee, DebugTargetStopped.Reason.Step, "");
            // Stopping the callee makes its caller report suspended as well, and resuming the
            // callee undoes that.
            assertTrue(caller.isSuspended());
            caller.requestFrames(1);
            // A frame request on the caller goes to the caller's own id, not to the callee's.
            assertEquals("caller", session.sent().getDestinationId());
            resume(session, callee);
            assertFalse(caller.isSuspended());

            // This callee names a caller that does not exist yet, with state STOPPED. When
            // late-caller starts afterwards, the link is made and the caller starts out suspended.
            IDebugTarget earlyCallee = startTarget(session, "early-callee", "agent-1", "late-caller", "STOPPED");
            IDebugTarget lateCaller = startTarget(session, "late-caller", "agent-1", "", "");
            assertTrue(lateCaller.isSuspended());
            assertSame(lateCaller, earlyCallee.parent());
        }
    }

    @Test
    void steppingNeedsAStoppedTargetAndPauseDoesNot() throws InterruptedException {
        try (ClientSession session = ClientSession.attached()) {
            IDebugTarget target = stoppedTarget(session);
            // All four commands run against the same stopped target. Sending a command does not
            // change its state; only the DebugTargetResumed from the server does, so stepIn is
            // still allowed right after resume was sent.
            List<Runnable> commands = List.of(target::resume, target::stepIn, target::stepOver, target::stepOut);
            List<PayloadCase> payloads = List.of(PayloadCase.RESUME, PayloadCase.STEPIN, PayloadCase.STEPOVER, PayloadCase.STEPOUT);
            for (int i = 0; i < commands.size(); i++) {
                commands.get(i).run();
                Protocol.Message sent = session.sent();
                assertEquals(payloads.get(i), sent.getPayloadCase());
                assertEquals("target-1", sent.getDestinationId());
            }

            resume(session, target);
            // Once the resume is received, every stepping command and resume itself throw
            // IllegalStateException.
            for (Runnable command : commands) {
                assertThrows(IllegalStateException.class, command::run);
            }
            // pause is allowed on a running target and sends PAUSE.
            target.pause();
            assertEquals(PayloadCase.PAUSE, session.sent().getPayloadCase());
        }
    }

    @Test
    void evaluationResultsAndFailuresReachTheIde() throws InterruptedException {
        try (ClientSession session = ClientSession.attached()) {
            IDebugTarget target = stoppedTarget(session);
            // The arguments map to request id 5, frame 1, the expression and the context, as the
            // field comparison below shows.
            target.evaluate(5, 1, "a + 1", EvaluateContext.WATCH);
            Protocol.Evaluate evaluate = session.sent().getEvaluate();
            assertEquals(List.of(5, 1, "a + 1", Protocol.EvaluateContext.Watch),
                List.of(evaluate.getRequestId(), evaluate.getFrameId(), evaluate.getExpression(), evaluate.getContext()));
            // An empty expression throws IllegalArgumentException before anything is sent.
            assertThrows(IllegalArgumentException.class, () -> target.evaluate(6, 0, "", EvaluateContext.WATCH));

            // A successful Evaluated carrying stack(1) replaces the target's two frames, which
            // leaves one.
            session.receive("target-1", message().setEvaluated(Protocol.Evaluated.newBuilder().setRequestId(5).setSuccess(true)
                .setContext(Protocol.EvaluateContext.Watch).setCallStack(stack(1))
                .setVariable(Protocol.Variable.newBuilder().setName("a + 1").setValue("2"))));
            RecordingEventConsumer.Event evaluated = session.ide.next("onEvaluated");
            assertEquals(List.of(5, target, EvaluateContext.WATCH), evaluated.arguments().subList(0, 3));
            assertEquals("2", ((IStackObjectInfo) evaluated.argument(3)).getValue());
            assertEquals(1, target.getFrames().size());

            // A failed Evaluated for request 7 carries no call stack and leaves the target with no
            // frames. The event passes on the id, the target, the mapped context and the error
            // text.
            session.receive("target-1", message().setEvaluated(Protocol.Evaluated.newBuilder().setRequestId(7)
                .setContext(Protocol.EvaluateContext.Hover).setError("unknown name")));
            assertEquals(List.of(7, target, EvaluateContext.HOVER, "unknown name"),
                session.ide.next("onEvaluationFailed").arguments());
            assertTrue(target.getFrames().isEmpty());

            resume(session, target);
            // Evaluation needs a stopped target; after the resume it throws IllegalStateException.
            assertThrows(IllegalStateException.class, () -> target.evaluate(8, 0, "a", EvaluateContext.WATCH));
        }
    }

    @Test
    void variableInfoIsRequestedAndReported() throws InterruptedException {
        try (ClientSession session = ClientSession.attached()) {
            IDebugTarget target = stoppedTarget(session);
            // The arguments map to request id 7, object 3, filter "f", start 2 and count 10.
            target.getVariableInfo(7, 3, "f", 2, 10);
            Protocol.GetVariableInfo request = session.sent().getGetVariableInfo();
            assertEquals(List.of(7, 3, "f", 2, 10), List.of(request.getRequestId(), request.getObjectId(),
                request.getFilter(), request.getStart(), request.getCount()));
            // In the four-argument form, an object id of 0 or a count of 0 throws
            // IllegalStateException.
            assertThrows(IllegalStateException.class, () -> target.getVariableInfo(8, 0, 0, 10));
            assertThrows(IllegalStateException.class, () -> target.getVariableInfo(8, 3, 0, 0));

            // The reply's variableId 3 becomes the event's parentObject argument, followed by the
            // variables.
            session.receive("target-1", message().setVariableInfoReceived(Protocol.VariableInfoReceived.newBuilder()
                .setRequestId(7).setSuccess(true).setVariableId(3)
                .addVariable(Protocol.Variable.newBuilder().setName("x").setValue("1"))));
            RecordingEventConsumer.Event received = session.ide.next("onVariableInfoReceived");
            assertEquals(List.of(7, target, 3), received.arguments().subList(0, 3));
            @SuppressWarnings("unchecked")
            Collection<StackObjectInfo> variables = (Collection<StackObjectInfo>) received.argument(3);
            assertEquals("x", variables.iterator().next().getName());

            // Without success set and with an error text, the reply becomes
            // onVariableInfoReceiveFailed.
            session.receive("target-1", message().setVariableInfoReceived(Protocol.VariableInfoReceived.newBuilder()
                .setRequestId(9).setVariableId(3).setError("gone")));
            assertEquals(List.of(9, target, 3, "gone"), session.ide.next("onVariableInfoReceiveFailed").arguments());
        }
    }

    @Test
    void executionResultsAndFailuresReachTheIde() throws InterruptedException {
        try (ClientSession session = ClientSession.attached()) {
            IDebugTarget target = stoppedTarget(session);
            // The arguments map to request id 8, parent variable 3, frame 1, name "x", value "5"
            // and isIndex true.
            target.execute(8, 3, 1, "x", "5", true);
            Protocol.Execute execute = session.sent().getExecute();
            assertEquals(List.of(8, 3, 1, "x", "5", true), List.of(execute.getRequestId(), execute.getParentVariableId(),
                execute.getFrameId(), execute.getVariableName(), execute.getValue(), execute.getIsIndex()));

            // The Executed reply's frame id 1 becomes the event's third argument, and its stack(1)
            // leaves the target with one frame.
            session.receive("target-1", message().setExecuted(Protocol.Executed.newBuilder().setRequestId(8).setFrameId(1)
                .setCallStack(stack(1)).setVariable(Protocol.Variable.newBuilder().setName("x").setValue("5"))));
            RecordingEventConsumer.Event executed = session.ide.next("onExecuted");
            assertEquals(List.of(8, target, 1), executed.arguments().subList(0, 3));
            assertEquals("5", ((IStackObjectInfo) executed.argument(3)).getValue());

            // Unlike a failed evaluation, an ExecutionFailed with no call stack keeps the one
            // frame the target holds.
            session.receive("target-1", message().setExecutionFailed(Protocol.ExecutionFailed.newBuilder().setRequestId(9).setError("read only")));
            assertEquals(List.of(9, target, "read only"), session.ide.next("onExecutionFailed").arguments());
            assertEquals(1, target.getFrames().size());
            // An ExecutionFailed that carries stack(3) replaces the frames even without a request
            // id.
            session.receive("target-1", message().setExecutionFailed(Protocol.ExecutionFailed.newBuilder().setCallStack(stack(3))));
            session.ide.next("onExecutionFailed");
            assertEquals(3, target.getFrames().size());
        }
    }

    @Test
    void callStackIsRequestedAndStoredOnTheTarget() throws InterruptedException {
        try (ClientSession session = ClientSession.attached()) {
            IDebugTarget target = stoppedTarget(session);
            // The request id 4 goes out in GetCallStack, addressed to target-1.
            target.requestFrames(4);
            Protocol.Message request = session.sent();
            assertEquals(4, request.getGetCallStack().getRequestId());
            assertEquals("target-1", request.getDestinationId());

            // The received stack(3) replaces the target's two frames with three.
            session.receive("target-1", message().setCallStackReceived(Protocol.CallStackReceived.newBuilder()
                .setRequestId(4).setCallStack(stack(3))));
            assertEquals(List.of(4, target), session.ide.next("onCallStackReceived").arguments());
            assertEquals(3, target.getFrames().size());
        }
    }

    @Test
    void lineBreakpointsGetIdsAnswersAndServerUpdates() throws InterruptedException {
        try (ClientSession session = ClientSession.attached()) {
            // The client numbers breakpoints itself, 1 and 2 here, and reports SUCCESS while no
            // agent is attached.
            session.client.setBreakpoints(1, "m", new BreakpointInfo[] { breakpoint("m", 3), breakpoint("m", 4) });
            RecordingEventConsumer.Event response = session.ide.next("onSetBreakpointsResponse");
            assertEquals(1, response.argument(0));
            BreakpointAnswer[] answers = (BreakpointAnswer[]) response.argument(1);
            assertEquals(List.of(1, 2), List.of(answers[0].getBreakpoint().getIdentifier(), answers[1].getBreakpoint().getIdentifier()));
            assertEquals(BreakpointAnswer.Status.SUCCESS, answers[1].getStatus());

            attachAgent(session, "agent-1", DebugAgentType.Server);
            // A new agent gets the stored breakpoints with the same identifiers, followed by
            // Start.
            assertEquals(List.of(1, 2), identifiers(session.sent()));
            assertEquals(PayloadCase.START, session.sent().getPayloadCase());
            session.ide.next("onDebugAgentAttached");

            // With an agent present, setting module m again first sends ClearBreakpoints for m and
            // then SetBreakpoints. The new breakpoint gets identifier 3, so the numbering
            // continues.
            session.client.setBreakpoints(2, "m", new BreakpointInfo[] { breakpoint("m", 5) });
            session.ide.next("onSetBreakpointsResponse");
            assertEquals("m", session.sent().getClearBreakpoints().getModuleId());
            Protocol.Message set = session.sent();
            assertEquals(2, set.getSetBreakpoints().getRequestId());
            assertEquals(List.of(3), identifiers(set));

            // clearBreakpoints sends a clear for module m. The next breakpoint, in module n,
            // starts again at identifier 1.
            session.client.clearBreakpoints();
            assertEquals("m", session.sent().getClearBreakpoints().getModuleId());
            session.client.setBreakpoints(3, "n", new BreakpointInfo[] { breakpoint("n", 1) });
            session.ide.next("onSetBreakpointsResponse");
            // ClearBreakpoints for a module is sent before its SetBreakpoints even when that
            // module had no breakpoints yet.
            assertEquals("n", session.sent().getClearBreakpoints().getModuleId());
            assertEquals(List.of(1), identifiers(session.sent()));
        }
    }

    @Test
    void breakpointStatesReachTheIde() throws InterruptedException {
        try (ClientSession session = ClientSession.attached()) {
            Protocol.Breakpoint breakpoint = Protocol.Breakpoint.newBuilder().setModuleId("m").setLineNumber(7).setIdentifier(2).build();
            // Breakpoint updates are handled even though no agent named agent-1 was attached, and
            // Unintended maps to UNINTENDED.
            session.receive("agent-1", message().setBreakpointChanged(Protocol.BreakpointAnswer.newBuilder()
                .setBreakpoint(breakpoint).setStatus(Protocol.BreakpointAnswer.Status.Unintended)));
            BreakpointAnswer changed = (BreakpointAnswer) session.ide.next("onBreakpointStateChanged").argument(0);
            assertEquals(BreakpointAnswer.Status.UNINTENDED, changed.getStatus());
            assertEquals(List.of("m", 7, 2), List.of(changed.getBreakpoint().getDebugModuleId(),
                changed.getBreakpoint().getLineNumber(), changed.getBreakpoint().getIdentifier()));

            // A BreakpointsAnswer with three answers becomes three onBreakpointStateChanged events
            // in order. The error text of the third answer is kept.
            session.receive("agent-1", message().setBreakpointsAnswer(Protocol.BreakpointsAnswer.newBuilder()
                .addAnswers(Protocol.BreakpointAnswer.newBuilder().setBreakpoint(breakpoint).setStatus(Protocol.BreakpointAnswer.Status.Success))
                .addAnswers(Protocol.BreakpointAnswer.newBuilder().setBreakpoint(breakpoint).setStatus(Protocol.BreakpointAnswer.Status.Unverified))
                .addAnswers(Protocol.BreakpointAnswer.newBuilder().setBreakpoint(breakpoint).setStatus(Protocol.BreakpointAnswer.Status.Error).setError("no code"))));
            assertEquals(BreakpointAnswer.Status.SUCCESS, ((BreakpointAnswer) session.ide.next("onBreakpointStateChanged").argument(0)).getStatus());
            assertEquals(BreakpointAnswer.Status.UNVERIFIED, ((BreakpointAnswer) session.ide.next("onBreakpointStateChanged").argument(0)).getStatus());
            BreakpointAnswer error = (BreakpointAnswer) session.ide.next("onBreakpointStateChanged").argument(0);
            assertEquals(List.of(BreakpointAnswer.Status.ERROR, "no code"), List.of(error.getStatus(), error.getError()));
        }
    }

    @Test
    void exceptionFiltersAreSentOncePerDistinctFilter() throws InterruptedException {
        try (ClientSession session = ClientSession.attached()) {
            ExceptionFilter filter = ExceptionFilter.raisedException();
            filter.setMessageFilter("  division by zero ");
            session.client.setExceptionFilter(filter);
            // The message text is trimmed before sending.
            Protocol.SetExceptionFilter set = session.sent().getSetExceptionFilter();
            assertEquals(List.of(Protocol.FilterKind.Raised, "division by zero"), List.of(set.getKind(), set.getFilter()));
            ExceptionFilter same = ExceptionFilter.raisedException();
            same.setMessageFilter("division by zero");
            // This filter equals the first one once trimmed, so nothing is sent; the next message
            // read is the unset.
            session.client.setExceptionFilter(same);

            session.client.unsetExceptionFilter(same);
            assertEquals("division by zero", session.sent().getUnsetExceptionFilter().getFilter());
            // Unsetting a filter that is already gone sends nothing; the next message read is the
            // Unhandled set.
            session.client.unsetExceptionFilter(same);
            session.client.setExceptionFilter(ExceptionFilter.unhandledException());
            assertEquals(Protocol.FilterKind.Unhandled, session.sent().getSetExceptionFilter().getKind());

            session.client.clearExceptionFilters();
            // Clearing sends ClearExceptionFilters and drops the stored filters. A new agent is
            // then sent Start with no filter first.
            assertEquals(PayloadCase.CLEAREXCEPTIONFILTERS, session.sent().getPayloadCase());
            attachAgent(session, "agent-1", DebugAgentType.Server);
            assertEquals(PayloadCase.START, session.sent().getPayloadCase());
        }
    }

    @Test
    void functionBreakpointsAreReplacedAndKeptForLaterAgents() throws InterruptedException {
        try (ClientSession session = ClientSession.attached()) {
            session.client.setFunctionBreakpoints(new String[] { "A", "B" });
            assertEquals(List.of("A", "B"), session.sent().getSetFunctionBreakpoints().getPatternList());
            // Each call replaces the whole list, so a later agent is sent only ["C"], followed by
            // Start.
            session.client.setFunctionBreakpoints(new String[] { "C" });
            assertEquals(List.of("C"), session.sent().getSetFunctionBreakpoints().getPatternList());

            attachAgent(session, "agent-1", DebugAgentType.Server);
            Protocol.Message replayed = session.sent();
            assertEquals(List.of("C"), replayed.getSetFunctionBreakpoints().getPatternList());
            assertEquals("agent-1", replayed.getDestinationId());
            assertEquals(PayloadCase.START, session.sent().getPayloadCase());
        }
    }

    @Test
    void logPointsAndSessionCloseReachTheIde() throws InterruptedException {
        try (ClientSession session = ClientSession.attached()) {
            // A log point message is passed on even from a target the client has not seen start.
            session.receive("target-1", message().setLogPointReached(Protocol.LogPointReached.newBuilder().setMessage("x = 1")));
            assertEquals("x = 1", session.ide.next("onLogPointReached").argument(0));
            session.receive("server", message().setSessionClosed(Protocol.SessionClosed.getDefaultInstance()));
            session.ide.next("onSessionShutdown");
        }
    }

    @Test
    void unexpectedMessagesAreIgnoredOrReported() throws InterruptedException {
        try (ClientSession session = ClientSession.attached()) {
            // A resume from an unknown sender and a Resume command received from the server side
            // produce no event. The next event is therefore the connection error.
            session.receive("ghost", message().setDebugTargetResumed(Protocol.DebugTargetResumed.getDefaultInstance()));
            session.receive("agent-1", message().setResume(Protocol.Resume.getDefaultInstance()));
            // A target start that names an unknown agent is reported as onConnectionError with an
            // IllegalStateException.
            session.receive("target-1", message().setDebugTargetStarted(Protocol.DebugTargetStarted.newBuilder().setAgentId("nobody")));
            assertInstanceOf(IllegalStateException.class, session.ide.next("onConnectionError").argument(0));
            // Nothing else follows within the 300 ms wait.
            assertNull(session.ide.poll());
        }
    }
}
