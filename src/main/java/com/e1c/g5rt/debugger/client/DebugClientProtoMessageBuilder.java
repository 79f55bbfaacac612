/*
 * Turns debug-client commands into Protocol.Message values, each stamped with the sender id fixed
 * at construction. Every build method fills one payload builder, wraps it in a message and returns
 * it without sending it; callers such as DebugTarget pass the result to an IConnection. Most
 * methods also set a destination id naming a target or agent. The one-argument breakpoint clear,
 * the no-argument filter clear, the ExceptionFilter-based set and unset, and the detach notice
 * leave the destination unset. Client-side enums are mapped to protocol enums by two small switch
 * helpers.
 */
package com.e1c.g5rt.debugger.client;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.core.debug.BreakpointInfo;
import com.e1c.g5rt.core.lang.LangAlias;
import com.e1c.g5rt.debugger.protocol.Protocol;

import java.util.ArrayList;

/**
 * DebugClient.
 * <p>
 * Builds protocol messages.
 *
 */
public final class DebugClientProtoMessageBuilder {
    /**
     * Id written as the sender on every message built here; the constructor ensures it is not
     * empty.
     */
    private final String senderId;

    public DebugClientProtoMessageBuilder(String senderId) {
        // A null id fails here with NullPointerException from isEmpty, and an empty one fails with
        // IllegalArgumentException, so no builder exists without a usable sender.
        if (senderId.isEmpty()) {
            throw new IllegalArgumentException();
        }
        this.senderId = senderId;
    }

    /**
     * The empty Resume payload is the whole command. The destination is the target id passed in;
     * the step and pause builders below follow the same pattern.
     */
    public Protocol.Message buildResume(String debugTargetId) {
        Protocol.Resume resume = Protocol.Resume.newBuilder().build();
        return Protocol.Message.newBuilder().setSenderId(senderId).setDestinationId(debugTargetId).setResume(resume).build();
    }

    public Protocol.Message buildStepIn(String debugTargetId) {
        Protocol.StepIn stepIn = Protocol.StepIn.newBuilder().build();
        return Protocol.Message.newBuilder().setSenderId(senderId).setDestinationId(debugTargetId).setStepIn(stepIn).build();
    }

    public Protocol.Message buildPause(String debugTargetId) {
        Protocol.Pause pause = Protocol.Pause.newBuilder().build();
        return Protocol.Message.newBuilder().setSenderId(senderId).setDestinationId(debugTargetId).setPause(pause).build();
    }

    public Protocol.Message buildStepOut(String debugTargetId) {
        Protocol.StepOut stepOut = Protocol.StepOut.newBuilder().build();
        return Protocol.Message.newBuilder().setSenderId(senderId).setDestinationId(debugTargetId).setStepOut(stepOut).build();
    }

    public Protocol.Message buildStepOver(String debugTargetId) {
        Protocol.StepOver stepOver = Protocol.StepOver.newBuilder().build();
        return Protocol.Message.newBuilder().setSenderId(senderId).setDestinationId(debugTargetId).setStepOver(stepOver).build();
    }

    /**
     * Frame and request ids are copied as given, and the context enum is translated by
     * makeEvalContextDto before it is set. A null expression is rejected by the protobuf string
     * setter.
     */
    public Protocol.Message buildEvaluate(
        String debugTargetId,
        int frameId,
        int requestId,
        String expression,
        EvaluateContext context) {

        Protocol.Evaluate evaluate = Protocol.Evaluate.newBuilder()
            .setFrameId(frameId)
            .setRequestId(requestId)
            .setExpression(expression)
            .setContext(makeEvalContextDto(context))
            .build();

        return Protocol.Message.newBuilder()
            .setSenderId(senderId)
            .setDestinationId(debugTargetId)
            .setEvaluate(evaluate).build();
    }

    /**
     * Maps WATCH and HOVER to their protocol counterparts; UNSPECIFIED and any other constant fall
     * to Unspecified. A null context throws NullPointerException at the switch.
     */
    private Protocol.EvaluateContext makeEvalContextDto(EvaluateContext context) {
        switch (context) {
            case WATCH:
                return Protocol.EvaluateContext.Watch;
            case HOVER:
                return Protocol.EvaluateContext.Hover;
            default:
                return Protocol.EvaluateContext.Unspecified;
        }
    }

    /**
     * Start and count are passed through unchanged; DebugTarget.getVariableInfo checks objectId >
     * 0, start >= 0 and count > 0 before calling here.
     */
    public Protocol.Message buildGetVariablesDetail(
        String debugTargetId,
        int requestId,
        int objectId,
        @Nullable String filter,
        int start,
        int count) {

        // A null filter becomes the empty string, because protobuf string setters reject null. The
        // receiver therefore sees an empty filter and no filter as the same thing.
        Protocol.GetVariableInfo getVariableInfo = Protocol.GetVariableInfo.newBuilder()
            .setRequestId(requestId)
            .setObjectId(objectId)
            .setCount(count)
            .setStart(start)
            .setFilter(filter != null ? filter : "")
            .build();

        return Protocol.Message.newBuilder()
            .setSenderId(senderId)
            .setDestinationId(debugTargetId)
            .setGetVariableInfo(getVariableInfo)
            .build();
    }

    /**
     * The parameter order differs from the other builders: the request id comes before the target
     * id. isIndex tells whether variableName holds an index rather than a name.
     */
    public Protocol.Message buildExecute(
        int requestId,
        String debugTargetId,
        int parentVariableId,
        int frameId,
        String variableName,
        String value,
        boolean isIndex) {

        Protocol.Execute execute = Protocol.Execute.newBuilder()
            .setFrameId(frameId)
            .setRequestId(requestId)
            .setParentVariableId(parentVariableId)
            .setVariableName(variableName)
            .setIsIndex(isIndex)
            .setValue(value)
            .build();

        return Protocol.Message.newBuilder()
            .setSenderId(senderId)
            .setDestinationId(debugTargetId)
            .setExecute(execute)
            .build();
    }

    /**
     * Addressed to an agent rather than a target. Only LangAlias.English is sent as English; every
     * other value, null included, becomes Russian.
     */
    public Protocol.Message buildStart(
        String debugAgentId,
        boolean stopOnEntry,
        LangAlias langAlias) {

        Protocol.DebugTargetsStartOptions start = Protocol.DebugTargetsStartOptions.newBuilder()
            .setStopOnEntry(stopOnEntry)
            .setLangAlias(
                langAlias == LangAlias.English
                    ? Protocol.DebugTargetsStartOptions.LangAlias.English
                    : Protocol.DebugTargetsStartOptions.LangAlias.Russian)
            .build();

        return Protocol.Message.newBuilder()
            .setSenderId(senderId)
            .setDestinationId(debugAgentId)
            .setStart(start)
            .build();
    }

    /**
     * Clear all breakpoints for debug module.
     *
     * @param debugModuleId debug module's id
     */
    public Protocol.Message buildClearBreakpoints(String debugModuleId) {
        // No destination id is set, so the message carries only the sender and the module id.
        Protocol.ClearBreakpoints clearBreakpoints = Protocol.ClearBreakpoints.newBuilder()
            .setModuleId(debugModuleId)
            .build();
        return Protocol.Message.newBuilder()
            .setSenderId(senderId)
            .setClearBreakpoints(clearBreakpoints)
            .build();
    }


    /**
     * Clear all breakpoints for debug module related to debug agent.
     *
     * @param debugModuleId debug module's id
     */
    public Protocol.Message buildClearBreakpoints(String debugAgentId, String debugModuleId) {
        Protocol.ClearBreakpoints clearBreakpoints =
            Protocol.ClearBreakpoints.newBuilder().setModuleId(debugModuleId).build();

        return Protocol.Message.newBuilder()
            .setSenderId(senderId)
            .setDestinationId(debugAgentId)
            .setClearBreakpoints(clearBreakpoints)
            .build();
    }

    /**
     * Empty payload with no destination; the overload below adds an agent id.
     */
    public Protocol.Message buildClearExceptionFilters() {
        Protocol.ClearExceptionFilters clearExceptionFilters = Protocol.ClearExceptionFilters.newBuilder().build();

        return Protocol.Message.newBuilder().setSenderId(senderId)
            .setClearExceptionFilters(clearExceptionFilters)
            .build();
    }

    public Protocol.Message buildClearExceptionFilters(String debugAgentId) {
        Protocol.ClearExceptionFilters clearExceptionFilters = Protocol.ClearExceptionFilters.newBuilder().build();

        return Protocol.Message.newBuilder().setSenderId(senderId)
            .setDestinationId(debugAgentId)
            .setClearExceptionFilters(clearExceptionFilters)
            .build();
    }

    /**
     * Reports that this client has detached by sending an empty SessionClosed payload with no
     * destination.
     */
    public Protocol.Message buildClientDetached() {
        return Protocol.Message.newBuilder()
            .setSenderId(senderId)
            .setSessionClosed(Protocol.SessionClosed.newBuilder().build())
            .build();
    }

    /**
     * Sends both the kind and the message text, which ExceptionFilter stores trimmed. A null
     * filter object throws NullPointerException before anything is built.
     */
    public Protocol.Message buildSetExceptionFilter(ExceptionFilter filter) {
        return Protocol.Message.newBuilder()
            .setSenderId(senderId)
            .setSetExceptionFilter(Protocol.SetExceptionFilter
                .newBuilder()
                .setKind(determineFilterKind(filter.getFilterKind()))
                .setFilter(filter.getMessageFilter())
                .build()
            ).build();
    }
    
    /**
     * RAISED and UNHANDLED map one to one, and the default branch yields Unknown for any other
     * constant. A null kind throws NullPointerException at the switch.
     */
    public Protocol.FilterKind determineFilterKind(ExceptionFilter.FilterKind clientKind) {
        switch (clientKind) {
            case RAISED:
                return Protocol.FilterKind.Raised;
            case UNHANDLED:
                return Protocol.FilterKind.Unhandled;
            default:
                return Protocol.FilterKind.Unknown;
        }
    }

    /**
     * Builds and returns the message; the caller does the sending. Only the filter text is set, so
     * the kind stays at its protobuf default value.
     */
    public Protocol.Message sendSetExceptionFilter(String debugAgentId, String filter) {
        return Protocol.Message.newBuilder()
            .setSenderId(senderId)
            .setDestinationId(debugAgentId)
            .setSetExceptionFilter(Protocol.SetExceptionFilter
                .newBuilder()
                .setFilter(filter)
                .build()
            ).build();
    }

    /**
     * Same fields as buildSetExceptionFilter, kind and trimmed text, carried in an
     * UnsetExceptionFilter payload with no destination.
     */
    public Protocol.Message buildUnsetExceptionFilter(ExceptionFilter filter) {
        return Protocol.Message.newBuilder()
            .setSenderId(senderId)
            .setUnsetExceptionFilter(Protocol.UnsetExceptionFilter
                .newBuilder()
                .setKind(determineFilterKind(filter.getFilterKind()))
                .setFilter(filter.getMessageFilter())
                .build()
            ).build();
    }
    
    /**
     * Agent-addressed form that carries only the filter text, like sendSetExceptionFilter.
     */
    public Protocol.Message buildUnsetExceptionFilter(String debugAgentId, String filter) {
        return Protocol.Message.newBuilder()
            .setSenderId(senderId)
            .setDestinationId(debugAgentId)
            .setUnsetExceptionFilter(Protocol.UnsetExceptionFilter
                .newBuilder()
                .setFilter(filter)
                .build()
            ).build();
    }

    /**
     * Each BreakpointInfo becomes one protocol Breakpoint, in the same order. An empty array
     * yields a message with no breakpoints, and a null array throws NullPointerException at
     * breakpoints.length.
     */
    public Protocol.Message buildSetBreakpoints(
        int requestId,
        String endpointId,
        BreakpointInfo[] breakpoints) {

        // Sized to the input, so the loop never has to grow the list.
        ArrayList<Protocol.Breakpoint> points = new ArrayList<>(breakpoints.length);

        for (BreakpointInfo breakpoint : breakpoints) {
            points.add(Protocol.Breakpoint.newBuilder()
                .setLineNumber(breakpoint.getLineNumber())
                .setCondition(breakpoint.getCondition())
                .setLogMessage(breakpoint.getLogMessage())
                .setHitCount(breakpoint.getHitCount())
                .setModuleId(breakpoint.getDebugModuleId())
                .setIdentifier(breakpoint.getIdentifier())
                .build());
        }

        Protocol.SetBreakpoints.Builder builder = Protocol.SetBreakpoints.newBuilder()
            .setRequestId(requestId)
            .addAllBreakpoints(points);

        return Protocol.Message.newBuilder()
            .setSenderId(senderId)
            .setDestinationId(endpointId)
            .setSetBreakpoints(builder.build())
            .build();
    }

    public Protocol.Message buildGetCallStack(int requestId, String destinationTargetId) {
        return Protocol.Message.newBuilder()
            .setSenderId(senderId)
            .setDestinationId(destinationTargetId)
            .setGetCallStack(Protocol.GetCallStack.newBuilder().setRequestId(requestId).build())
            .build();
    }

    /**
     * Each string is added as one pattern in array order, and duplicates are kept. The payload
     * builder is passed directly and built together with the message.
     */
    public Protocol.Message buildSetFunctionBreakpoints(String[] functionFilters, String destinationTargetId) {
        Protocol.SetFunctionBreakpoints.Builder payload = Protocol.SetFunctionBreakpoints.newBuilder();

        for (String functionFilter : functionFilters) {
            payload.addPattern(functionFilter);
        }

        return Protocol.Message.newBuilder()
            .setSenderId(senderId)
            .setDestinationId(destinationTargetId)
            .setSetFunctionBreakpoints(payload)
            .build();
    }
}
