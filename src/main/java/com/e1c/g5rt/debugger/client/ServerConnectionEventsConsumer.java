/*
 * Receives connection callbacks and protocol messages from the debug server, converts each message
 * into model objects and forwards it to the IDE-side event consumer. It also sends setup commands
 * back to the server whenever a debug agent attaches. The state runs one way: onConnect sets the
 * attached flag, and every target-related message needs that flag to pass checkAttached.
 * onDisconnect, or the detach of a web-client agent, clears the flag and sets isStopped, after
 * which incoming messages are only logged and onConnect refuses to run again. onMessageReceive
 * picks one handler per payload kind and runs it under the configured locale.
 */
package com.e1c.g5rt.debugger.client;

import com.e1c.annotations.Nullable;
import com.e1c.g5.i18n.G5I18nActionTemplate;
import com.e1c.g5rt.core.debug.BreakpointAnswer;
import com.e1c.g5rt.core.debug.BreakpointInfo;
import com.e1c.g5rt.core.debug.Reason;
import com.e1c.g5rt.core.debug.StackObjectInfo;
import com.e1c.g5rt.debugger.protocol.Protocol;
import com.e1c.g5rt.utils.common.G5Preconditions;
import com.google.common.base.Preconditions;
import com.google.protobuf.TextFormat;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Target handlers look up the sender in the agents manager and silently skip the message when no
 * target is found. Otherwise they update the DebugTarget's frames or run state before notifying
 * the IDE, so the IDE sees the new state.
 */
class ServerConnectionEventsConsumer
    implements IConnectionEventsConsumer
{

    private static final Logger LOGGER = ClientLoggerFactory.getLogger();

    /**
     * Each value array goes out as one set-breakpoints message to every agent that attaches; the
     * keys are not read in this class.
     */
    protected final HashMap<String, BreakpointInfo[]> breakpoints = new HashMap<>();

    protected final IDebugClientEventConsumer channelOfEventsToIde;
    protected final DebugClientProtoMessageBuilder protoMessageBuilder;
    protected final IConnection channelToDebugServer;
    /**
     * Exception filters are replayed one message per filter on each agent attach, without an agent
     * id.
     */
    protected final Set<ExceptionFilter> exceptionFilters = new HashSet<>();
    /**
     * Function breakpoint names are sent together in a single message per attached agent, and only
     * when the set is non-empty.
     */
    protected final Set<String> functionBreakpoints = new HashSet<>();
    protected final IDebugAgentsManager agentsManager;
    protected final Locale locale;

    /**
     * Read when an agent attaches (stop-on-entry and language alias for the start command) and
     * when an agent detaches (whether losing a web client ends the session).
     */
    protected DebuggingStartOptions startOptions = DebuggingStartOptions.createDefault();

    /**
     * Together with isStopped this gives three states: not yet connected, attached, and stopped;
     * stopped is final because onConnect rejects it.
     */
    protected boolean attachedToServer = false;
    protected boolean isStopped = false;

    ServerConnectionEventsConsumer(
        IDebugClientEventConsumer channelOfEventsToIde,
        IDebugAgentsManager debugAgentsManager)
    {
        G5Preconditions.checkArgumentNotNull(channelOfEventsToIde, "consumer should not be null.");
        G5Preconditions.checkArgumentNotNull(debugAgentsManager, "debug agents manager should not be null.");
        // The connection is taken from the manager rather than passed in, so commands sent here go
        // over the manager's own connection to the server.
        IConnection connectionToDebugServer = debugAgentsManager.connectionToDebugServer();
        G5Preconditions.checkArgumentNotNull(connectionToDebugServer, "connection should not be null.");
        this.channelOfEventsToIde = channelOfEventsToIde;
        this.channelToDebugServer = connectionToDebugServer;
        this.agentsManager = debugAgentsManager;
        this.protoMessageBuilder = debugAgentsManager.protoMessageBuilder();
        this.locale = debugAgentsManager.locale();
    }

    @Override
    public void onConnect()
    {
        // A second onConnect, or one after a disconnect, fails with IllegalStateException instead
        // of reattaching.
        if (isAttached() || isStopped)
        {
            throw new IllegalStateException("Can't start for the second time");
        }
        // The flag is set before the IDE is told, so any message handled from then on passes
        // checkAttached.
        attachedToServer = true;
        G5I18nActionTemplate.executeWithLocale(locale, channelOfEventsToIde::onAttached);
    }

    @Override
    public void onDisconnect()
    {
        // Acts only while attached, so a disconnect that comes before onConnect, or after
        // triggerClientDetach, sends the IDE nothing.
        if (isAttached())
        {
            attachedToServer = false;
            isStopped = true;
            G5I18nActionTemplate.executeWithLocale(locale, channelOfEventsToIde::onDisconnect);
        }
    }

    @Override
    public void onMessageReceive(final Protocol.Message message)
    {
        // Once stopped, late messages are logged and dropped rather than failing the attached
        // check below.
        if (isStopped)
        {
            LOGGER.warn("message {} received but will not processed.", printNoEscape(message));
            return;
        }
        // A message that arrives before onConnect throws IllegalStateException here.
        checkAttached();
        // The text rendering of the message is built only when debug logging is on.
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("DebugClient: onMessageReceive: {}", printNoEscape(message));
        }
        G5I18nActionTemplate.executeWithLocale(locale, () -> onMessageReceiveInternal(message));
    }

    @Override
    public void onException(Throwable cause)
    {
        // Connection errors are forwarded whatever the attach state is.
        G5I18nActionTemplate.executeWithLocale(locale, () -> channelOfEventsToIde.onConnectionError(cause));
    }

    private void onMessageReceiveInternal(Protocol.Message message)
    {
        switch (message.getPayloadCase())
        {
            case DEBUGAGENTATTACHED:
                onDebugAgentAttached(message.getDebugAgentAttached());
                break;
            case DEBUGAGENTDETACHED:
                onDebugAgentDetached(message.getDebugAgentDetached());
                break;
            case DEBUGTARGETSTARTED:
                onDebugTargetStarted(message);
                break;
            case DEBUGTARGETEXITED:
                onDebugTargetExited(message);
                break;
            case DEBUGTARGETSTOPPED:
                onDebugTargetStopped(message);
                break;
            case DEBUGTARGETRESUMED:
                onDebugTargetResumed(message);
                break;
            case EVALUATED:
                onEvaluated(message);
                break;
            case VARIABLEINFORECEIVED:
                onGetVariableInfoReceived(message);
                break;
            case EXECUTED:
                onExecuted(message);
                break;
            case EXECUTIONFAILED:
                onExecutionFailed(message);
                break;
            case CALLSTACKRECEIVED:
                onCallStackReceived(message);
                break;
            case SESSIONCLOSED:
                onSessionClosed();
                break;
            case BREAKPOINTCHANGED:
                onBreakpointChanged(message.getBreakpointChanged());
                break;
            case BREAKPOINTSANSWER:
                onBreakpointsAnswer(message.getBreakpointsAnswer());
                break;
            case LOGPOINTREACHED:
                onLogPointReached(message.getLogPointReached());
                break;
            // Payload kinds without a handler are logged and otherwise ignored, so no exception
            // reaches the connection.
            default:
                LOGGER.warn("No handlers for command: {}", printNoEscape(message));
        }
    }

    private static String printNoEscape(Protocol.Message message)
    {
        // Non-ASCII characters stay as they are instead of being escaped, so names in non-Latin
        // scripts stay readable in the log.
        return TextFormat.printer().escapingNonAscii(false).printToString(message);
    }

    private static EvaluateContext convert(Protocol.EvaluateContext dto)
    {
        switch (dto)
        {
            case Watch:
                return EvaluateContext.WATCH;
            case Hover:
                return EvaluateContext.HOVER;
            case Unspecified:
            case UNRECOGNIZED:
                return EvaluateContext.UNSPECIFIED;
        }
        // Reached only if the protocol enum gains a constant that none of the cases above covers.
        throw new IllegalStateException("protocol changed! Please change this switch-case.");
    }

    private void onBreakpointChanged(Protocol.BreakpointAnswer answer)
    {
        channelOfEventsToIde.onBreakpointStateChanged(answerFromProtocol(answer));
    }

    private void onBreakpointsAnswer(Protocol.BreakpointsAnswer breakpointsAnswer)
    {
        // Each answer in the batch becomes its own state-change event, in list order; an empty
        // batch produces no events.
        for (int i = 0; i < breakpointsAnswer.getAnswersCount(); i++)
        {
            Protocol.BreakpointAnswer answer = breakpointsAnswer.getAnswers(i);
            BreakpointAnswer modelAnswer = answerFromProtocol(answer);
            channelOfEventsToIde.onBreakpointStateChanged(modelAnswer);
        }
    }

    private BreakpointAnswer answerFromProtocol(Protocol.BreakpointAnswer protocolAnswer)
    {
        Protocol.Breakpoint breakpoint = protocolAnswer.getBreakpoint();
        BreakpointInfo info = breakpointInfoFromProtocol(breakpoint);
        BreakpointAnswer modelAnswer;
        // Only the Error status carries the server's error text into the model answer; any status
        // without a case throws.
        switch (protocolAnswer.getStatus())
        {
            case Success:
                modelAnswer = BreakpointAnswer.success(info);
                break;
            case Unintended:
                modelAnswer = BreakpointAnswer.unintended(info);
                break;
            case Unverified:
                modelAnswer = BreakpointAnswer.unverified(info);
                break;
            case Error:
                modelAnswer = BreakpointAnswer.error(info, protocolAnswer.getError());
                break;
            default:
                throw new IllegalStateException("Unknown breakpoint answer status " + protocolAnswer.getStatus().name());
        }
        return modelAnswer;
    }

    private static BreakpointInfo breakpointInfoFromProtocol(Protocol.Breakpoint breakpoint)
    {
        // Copies module id, line, condition, log message, hit count and identifier into the model,
        // in that constructor order.
        return new BreakpointInfo(breakpoint.getModuleId(), breakpoint.getLineNumber(), breakpoint.getCondition(),
            breakpoint.getLogMessage(), breakpoint.getHitCount(), breakpoint.getIdentifier());
    }

    void onDebugAgentAttached(Protocol.DebugAgentAttached attachedMessage)
    {
        // The manager creates and registers the agent; its id addresses the per-agent setup
        // commands below.
        DebugAgent debugAgent = getAgentsManager().createAgent(attachedMessage);
        String agentId = debugAgent.id();

        // With three stored arrays, three set-breakpoints messages are sent to this agent, one per
        // array.
        for (BreakpointInfo[] infos : breakpoints.values())
        {
            Protocol.Message setBreakpoints = protoMessageBuilder.buildSetBreakpoints(0, agentId, infos);
            channelToDebugServer.send(setBreakpoints);
        }
        for (ExceptionFilter filter : exceptionFilters)
        {
            Protocol.Message setExceptionFilter = protoMessageBuilder.buildSetExceptionFilter(filter);
            channelToDebugServer.send(setExceptionFilter);
        }
        if (!functionBreakpoints.isEmpty())
        {
            Protocol.Message message = protoMessageBuilder
                .buildSetFunctionBreakpoints(functionBreakpoints.toArray(new String[0]), agentId);
            channelToDebugServer.send(message);
        }
        // Start is sent only after every setup message, so the agent already holds breakpoints and
        // filters when it is told to start.
        Protocol.Message start = protoMessageBuilder.buildStart(
            agentId,
            startOptions.getStopOnEntry(),
            startOptions.getLangAlias());
        channelToDebugServer.send(start);
        // The IDE learns of the agent only after the start command has been sent.
        channelOfEventsToIde.onDebugAgentAttached(debugAgent);
    }

    private DebugAgentsManager getAgentsManager()
    {
        // Throws ClassCastException if the manager passed to the constructor is some other
        // IDebugAgentsManager implementation.
        return (DebugAgentsManager)agentsManager;
    }

    void onDebugAgentDetached(Protocol.DebugAgentDetached message)
    {
        String agentId = message.getAgentId();
        // The agent is fetched before detachAgent runs, so the IDE and the termination check below
        // still get the agent object.
        IDebugAgent debugAgent = getAgentsManager().getAgent(agentId);
        channelOfEventsToIde.onDebugAgentDetached(debugAgent);
        getAgentsManager().detachAgent(agentId);

        // For a web-client agent with the end-session option on and the consumer still attached,
        // the whole debug session is ended; any other agent only detaches.
        if (shouldDetachClientOnDetachedAgent(debugAgent))
        {
            LOGGER.info("Option ''End debug session if web client disconnected'' is active.");
            LOGGER.info("Debug agent of the web client is detached. agentId={}", debugAgent.id());
            LOGGER.info("Triggering debug session termination. sessionId={}", debugAgent.sessionId());
            triggerClientDetach();
        }
    }

    void onDebugTargetStarted(final Protocol.Message message)
    {
        final Protocol.DebugTargetStarted targetStarted = message.getDebugTargetStarted();
        final String targetId = message.getSenderId();
        // The target is created and bound by the sender id of the message, which later messages
        // from the same sender use to find it.
        DebugTarget debugTarget = getAgentsManager().createAndBindTarget(targetId, targetStarted);
        debugTarget.onStarted();
        channelOfEventsToIde.onDebugTargetStarted(debugTarget);
    }

    void onDebugTargetExited(Protocol.Message message)
    {
        DebugTarget debugTarget = checkAndGetDebugTarget(message.getSenderId());
        if (debugTarget != null)
        {
            debugTarget.onExited();
            channelOfEventsToIde.onDebugTargetExited(debugTarget);
            // Removal comes after the IDE has been notified, so the IDE still sees the exited
            // target.
            getAgentsManager().removeTarget(debugTarget.getId());
        }
    }

    void onDebugTargetResumed(Protocol.Message message)
    {
        DebugTarget debugTarget = checkAndGetDebugTarget(message.getSenderId());
        if (debugTarget != null)
        {
            debugTarget.onResumed();
            channelOfEventsToIde.onDebugTargetResumed(debugTarget);
        }
    }

    void onDebugTargetStopped(Protocol.Message message)
    {
        DebugTarget debugTarget = checkAndGetDebugTarget(message.getSenderId());
        if (debugTarget != null)
        {
            // Frames are converted before the reason is checked, even though an unknown reason
            // discards them.
            List<StackFrameInfo> stack = ProtoAdapter
                .fromProtoToContract(message.getDebugTargetStopped().getCallStack());
            String targetStoppedMessage = message.getDebugTargetStopped().getMessage();
            Protocol.DebugTargetStopped.Reason stopReason = message.getDebugTargetStopped().getReason();
            // Exception and BreakpointException also pass along the server's message text; the
            // other reasons pass only the stack.
            switch (stopReason)
            {
                case Step:
                    debugTarget.onStopped(Reason.Step, stack);
                    break;
                case Paused:
                    debugTarget.onStopped(Reason.Pause, stack);
                    break;
                case Breakpoint:
                    debugTarget.onStopped(Reason.Breakpoint, stack);
                    break;
                case Exception:
                    debugTarget.onStopped(Reason.Exception, targetStoppedMessage, stack);
                    break;
                case Entry:
                    debugTarget.onStopped(Reason.Entry, stack);
                    break;
                case BreakpointException:
                    debugTarget.onStopped(Reason.BreakpointException, targetStoppedMessage, stack);
                    break;
                case FunctionBreakpoint:
                    debugTarget.onStopped(Reason.FunctionBreakpoint, stack);
                    break;
                case UNRECOGNIZED:
                default:
                    // Unknown reasons leave the target unchanged and send the IDE no stopped
                    // event.
                    return;
            }
            channelOfEventsToIde.onDebugTargetStopped(debugTarget);
        }
    }

    void onEvaluated(Protocol.Message message)
    {
        DebugTarget debugTarget = checkAndGetDebugTarget(message.getSenderId());
        if (debugTarget != null)
        {
            Protocol.Evaluated body = message.getEvaluated();
            List<StackFrameInfo> stack = ProtoAdapter.fromProtoToContract(body.getCallStack());
            int requestId = body.getRequestId();
            // Both branches replace the target's frames with the stack from the reply before
            // notifying the IDE, so the IDE reads the current frames.
            if (body.getSuccess())
            {
                Protocol.Variable variable = body.getVariable();
                StackObjectInfo info = new StackObjectInfo(variable.getName(), variable.getEvaluationIndex(),
                    variable.getType(), variable.getValue(), variable.getVariableReference(),
                    variable.getNumberOfIndexedElements(), variable.getNumberOfNamedFields());
                debugTarget.setFrames(stack);
                channelOfEventsToIde
                    .onEvaluated(requestId, debugTarget, convert(body.getContext()), info);
            }
            else
            {
                debugTarget.setFrames(stack);
                channelOfEventsToIde
                    .onEvaluationFailed(requestId, debugTarget, convert(body.getContext()), body.getError());
            }
        }
    }

    /**
     * Needs all three conditions. For example, if a web client detaches after onDisconnect has
     * already cleared attachedToServer, the result is false and no second termination is
     * triggered.
     */
    private boolean shouldDetachClientOnDetachedAgent(IDebugAgent detachedAgent)
    {
        boolean isWebClient = detachedAgent.agentType() == DebugAgentType.WEBCLIENT;
        boolean shouldTerminateOnWebClientDisconnect = startOptions.getEndSessionIfClientDisconnected();
        return isWebClient && shouldTerminateOnWebClientDisconnect && attachedToServer;
    }

    private void triggerClientDetach()
    {
        // With the attached flag cleared, a later onDisconnect does nothing, so the IDE gets
        // onDetached here and no onDisconnect afterwards.
        attachedToServer = false;
        // Мы получили отключение клиента. Дальше он ничего не получить должен.
        isStopped = true;
        String messageForUser = IMessageList.Messages.debug_session_finished_due_to_web_client_connection_lost();
        channelOfEventsToIde.onDetached(messageForUser);
    }

    private void onGetVariableInfoReceived(Protocol.Message message)
    {
        checkAttached();
        DebugTarget debugTarget = checkAndGetDebugTarget(message.getSenderId());
        if (debugTarget != null)
        {
            Protocol.VariableInfoReceived body = message.getVariableInfoReceived();
            List<Protocol.Variable> variablesList = body.getVariableList();
            boolean success = body.getSuccess();
            int requestId = body.getRequestId();
            int variableId = body.getVariableId();
            // On success, every variable in the list is mapped to a StackObjectInfo in the same
            // order; on failure, only the server's error text is passed on.
            if (success)
            {
                List<StackObjectInfo> stack = variablesList
                    .stream()
                    .map(variable -> new StackObjectInfo(variable.getName(), variable.getEvaluationIndex(),
                        variable.getType(), variable.getValue(), variable.getVariableReference(),
                        variable.getNumberOfIndexedElements(), variable.getNumberOfNamedFields()))
                    .collect(Collectors.toList());
                channelOfEventsToIde.onVariableInfoReceived(requestId, debugTarget, variableId, stack);
            }
            else
            {
                String error = body.getError();
                channelOfEventsToIde.onVariableInfoReceiveFailed(requestId, debugTarget, variableId, error);
            }
        }
    }

    private void onExecuted(Protocol.Message message)
    {
        DebugTarget debugTarget = checkAndGetDebugTarget(message.getSenderId());
        if (debugTarget != null)
        {
            Protocol.Executed body = message.getExecuted();
            List<StackFrameInfo> stack = ProtoAdapter.fromProtoToContract(body.getCallStack());
            int requestId = body.getRequestId();
            int frameId = body.getFrameId();
            // The resulting variable is converted by the same adapter as the call stack; the frame
            // id from the reply is forwarded as is.
            StackObjectInfo variable = ProtoAdapter.fromProtoToContract(body.getVariable());
            debugTarget.setFrames(stack);
            channelOfEventsToIde.onExecuted(requestId, debugTarget, frameId, variable);
        }
    }

    private void onExecutionFailed(Protocol.Message message)
    {
        DebugTarget debugTarget = checkAndGetDebugTarget(message.getSenderId());
        if (debugTarget != null)
        {
            Protocol.ExecutionFailed body = message.getExecutionFailed();
            List<StackFrameInfo> stack = ProtoAdapter
                .fromProtoToContract(body.getCallStack());
            String error = body.getError();
            int requestId = body.getRequestId();

            // A suspended target keeps its current frames when the failure carries an empty stack;
            // a running target, or a non-empty stack, always replaces them.
            if (!debugTarget.isSuspended() || !stack.isEmpty())
            {
                debugTarget.setFrames(stack);
            }

            channelOfEventsToIde.onExecutionFailed(requestId, debugTarget, error);
        }
    }

    private void onCallStackReceived(Protocol.Message message)
    {
        DebugTarget debugTarget = checkAndGetDebugTarget(message.getSenderId());
        if (debugTarget != null)
        {
            Protocol.CallStackReceived body = message.getCallStackReceived();
            List<StackFrameInfo> frames = ProtoAdapter.fromProtoToContract(body.getCallStack());
            int requestId = body.getRequestId();
            // Frames are stored on the target first; the IDE event carries only the request id and
            // the target, and reads the frames from it.
            debugTarget.setFrames(frames);
            channelOfEventsToIde.onCallStackReceived(requestId, debugTarget);
        }
    }

    private void onLogPointReached(Protocol.LogPointReached logPointReached)
    {
        // Log points need no target lookup: only the message text is forwarded.
        channelOfEventsToIde.onLogPointReached(logPointReached.getMessage());
    }

    /**
     * Returns null when the manager has no target for the id, and every caller then skips the
     * message.
     */
    @Nullable
    private DebugTarget checkAndGetDebugTarget(String id)
    {
        // An empty or null sender id throws before the attached check and the lookup.
        G5Preconditions.checkIsNotNullOrEmpty(id, "id should not be null or empty.");
        checkAttached();
        return getAgentsManager().getTargetInternal(id);
    }

    void checkAttached()
    {
        // The failure message shows the flag's value, for example "isAttached=false".
        Preconditions.checkState(isAttached(), "isAttached=%s", attachedToServer);
    }

    void onSessionClosed()
    {
        // Only the IDE is notified; neither the attach flags nor the agents manager change here.
        channelOfEventsToIde.onSessionShutdown();
    }

    public boolean isAttached()
    {
        return attachedToServer;
    }
}
