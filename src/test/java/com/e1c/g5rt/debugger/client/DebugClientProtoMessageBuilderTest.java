/*
 * Calls DebugClientProtoMessageBuilder directly and checks the Protocol messages it returns, with
 * no connection involved. Every message carries the builder's sender id, "client". The tests pin
 * down how arguments map to protobuf fields: the order of BreakpointInfo fields, the language
 * alias, a null filter, evaluate contexts, and the kind and trimmed text of an exception filter.
 */
package com.e1c.g5rt.debugger.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.e1c.g5rt.core.debug.BreakpointInfo;
import com.e1c.g5rt.core.lang.LangAlias;
import com.e1c.g5rt.debugger.protocol.Protocol;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * J23: messages built by the public message builder.
 */
class DebugClientProtoMessageBuilderTest {

    private final DebugClientProtoMessageBuilder builder = new DebugClientProtoMessageBuilder("client");

    @Test
    void startCarriesSenderDestinationAndOptions() {
        // The arguments are the destination, stopOnEntry and the language alias, as the assertions
        // below show.
        Protocol.Message start = builder.buildStart("agent", true, LangAlias.English);

        assertEquals("client", start.getSenderId());
        assertEquals("agent", start.getDestinationId());
        assertEquals(Protocol.Message.PayloadCase.START, start.getPayloadCase());
        assertEquals(true, start.getStart().getStopOnEntry());
        assertEquals(Protocol.DebugTargetsStartOptions.LangAlias.English, start.getStart().getLangAlias());
    }

    @Test
    void anyAliasButEnglishIsSentAsRussian() {
        assertEquals(Protocol.DebugTargetsStartOptions.LangAlias.Russian,
            builder.buildStart("agent", false, LangAlias.Russian).getStart().getLangAlias());
        // A null alias is sent as Russian too; only English is sent as English.
        assertEquals(Protocol.DebugTargetsStartOptions.LangAlias.Russian,
            builder.buildStart("agent", false, null).getStart().getLangAlias());
    }

    @Test
    void emptySenderIsRefused() {
        // An empty sender id makes the constructor throw.
        assertThrows(IllegalArgumentException.class, () -> new DebugClientProtoMessageBuilder(""));
    }

    @Test
    void setBreakpointsKeepsEveryFieldInOrder() {
        // The constructor arguments map to the module, line, condition, log message, hit count and
        // identifier, which the whole-message comparison below confirms field by field.
        BreakpointInfo first = new BreakpointInfo("module", 10, "x > 1", "log", 2, 1);
        BreakpointInfo second = new BreakpointInfo("module", 20, "", "", 0, 2);

        Protocol.SetBreakpoints set = builder.buildSetBreakpoints(7, "agent", new BreakpointInfo[] { first, second })
            .getSetBreakpoints();

        assertEquals(7, set.getRequestId());
        // Comparing a fully built Protocol.Breakpoint checks every field at once.
        assertEquals(Protocol.Breakpoint.newBuilder().setModuleId("module").setLineNumber(10).setCondition("x > 1")
            .setLogMessage("log").setHitCount(2).setIdentifier(1).build(), set.getBreakpoints(0));
        assertEquals(20, set.getBreakpoints(1).getLineNumber());
    }

    @Test
    void nullVariableFilterIsSentEmpty() {
        // Of these arguments, 5 shows up as the object id and 10 as the count. The null filter is
        // sent as an empty string.
        Protocol.GetVariableInfo info = builder.buildGetVariablesDetail("target", 1, 5, null, 0, 10).getGetVariableInfo();

        assertEquals("", info.getFilter());
        assertEquals(5, info.getObjectId());
        assertEquals(10, info.getCount());
    }

    @Test
    void evaluateContextsAndFilterKindsMapToTheProtocol() {
        assertEquals(Protocol.EvaluateContext.Hover,
            builder.buildEvaluate("target", 0, 1, "a", EvaluateContext.HOVER).getEvaluate().getContext());
        assertEquals(Protocol.EvaluateContext.Unspecified,
            builder.buildEvaluate("target", 0, 1, "a", EvaluateContext.UNSPECIFIED).getEvaluate().getContext());

        ExceptionFilter filter = ExceptionFilter.unhandledException();
        // Surrounding spaces are trimmed before sending: "  division by zero " goes out as
        // "division by zero".
        filter.setMessageFilter("  division by zero ");
        Protocol.SetExceptionFilter set = builder.buildSetExceptionFilter(filter).getSetExceptionFilter();
        assertEquals(Protocol.FilterKind.Unhandled, set.getKind());
        assertEquals("division by zero", set.getFilter());
    }

    @Test
    void functionBreakpointsKeepTheirPatterns() {
        // Patterns such as "Main*" are passed through unchanged and in order. The second argument
        // becomes the destination id.
        Protocol.Message message = builder.buildSetFunctionBreakpoints(new String[] { "Main*", "Print" }, "agent");

        assertEquals(List.of("Main*", "Print"), message.getSetFunctionBreakpoints().getPatternList());
        assertEquals("agent", message.getDestinationId());
    }
}
