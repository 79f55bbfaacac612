/*
 * Serves as the IDE-facing debug client. It keeps the breakpoints, exception filters and function
 * breakpoints the IDE sets, and forwards each change to the debug server only while attached.
 * Connection, stored state and the IDE event channel are inherited from
 * ServerConnectionEventsConsumer, while agent and target lookups are delegated to the agents
 * manager. Breakpoints get client-side ids before being stored, answered and sent.
 */
package com.e1c.g5rt.debugger.client;

import com.e1c.g5rt.core.debug.BreakpointAnswer;
import com.e1c.g5rt.core.debug.BreakpointInfo;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;

import org.slf4j.Logger;

public final class DebugClient extends ServerConnectionEventsConsumer implements IDebugClient {
    private static final Logger LOGGER = ClientLoggerFactory.getLogger();
    /**
     * Last breakpoint id handed out. Ids start at 1 because assignment pre-increments, and they
     * keep growing across modules until clearBreakpoints resets them.
     */
    private int breakpointIdentifierCounter = 0;

    public DebugClient(IDebugClientEventConsumer ideConsumer, IDebugAgentsManager debugAgentsManager) {
        super(ideConsumer, debugAgentsManager);
    }

    @Override
    public void clearBreakpoints() {
        if (isAttached()) {
            // Server-side clears are sent per module before the local map is cleared, since the
            // map is the only record of which modules have breakpoints.
            for (String moduleId : breakpoints.keySet()) {
                channelToDebugServer.send(protoMessageBuilder.buildClearBreakpoints(moduleId));
            }
        }
        breakpoints.clear();
        breakpointIdentifierCounter = 0;
    }

    @Override
    public void setBreakpoints(int requestId, String moduleId, BreakpointInfo[] breakpoints) {
        Preconditions.checkArgument(moduleId != null && !moduleId.isEmpty(), "moduleId should not be null or empty.");
        // Example: with the counter at 3, two breakpoints come back as copies with ids 4 and 5,
        // and the counter ends at 5.
        BreakpointInfo[] identifiedBreakpoints = assignIdentifiersToBreakpoints(breakpoints);
        this.breakpoints.put(moduleId, identifiedBreakpoints);

        // The IDE is told every breakpoint succeeded right away, whether or not anything is sent
        // to the server.
        sendInitialBreakpointResponse(requestId, identifiedBreakpoints);
        if (isAttached() && !agentsManager.getAllAgents().isEmpty()) {
            // Clearing first makes the send replace the module's breakpoints on the server; an
            // empty array only clears them.
            channelToDebugServer.send(protoMessageBuilder.buildClearBreakpoints(moduleId));
            if (identifiedBreakpoints.length > 0) {
                channelToDebugServer.send(protoMessageBuilder.buildSetBreakpoints(requestId, "", identifiedBreakpoints));
            }
        }
    }

    @Override
    public void detach() {
        LOGGER.debug("Trying to detach debug client from debug server.");
        if (this.isAttached()) {
            LOGGER.trace("DebugClient is still attached. Detaching.");
            // The flags change before the channel closes, so a second detach finds the client
            // detached and does nothing.
            this.attachedToServer = false;
            this.isStopped = true;
            this.channelToDebugServer.close();
            channelOfEventsToIde.onDetached();
        } else {
            LOGGER.trace("DebugClient is already detached. No action required.");
        }
    }

    @Override
    public IDebugTarget getDebugTarget(String id) {
        checkAttached();
        return agentsManager.getTarget(id);
    }

    @Override
    public Collection<? extends IDebugTarget> getDebugTargets() {
        checkAttached();
        return agentsManager.getAllTargets();
    }

    @Override
    public boolean isAttached() {
        return this.attachedToServer;
    }

    @Override
    public void clearExceptionFilters() {
        exceptionFilters.clear();
        if (isAttached()) {
            channelToDebugServer.send(protoMessageBuilder.buildClearExceptionFilters());
        }
    }

    @Override
    public void setExceptionFilter(ExceptionFilter filter) {
        Preconditions.checkArgument(filter != null, "filter should not be null.");
        // Filters already held, compared by equals, are ignored, so the server never receives a
        // duplicate set request.
        if (!exceptionFilters.contains(filter)) {
            exceptionFilters.add(filter);
            if (isAttached()) {
                channelToDebugServer.send(protoMessageBuilder.buildSetExceptionFilter(filter));
            }
        }
    }

    @Override
    public void setFunctionBreakpoints(String[] functionFilters) {
        // Replaces the whole list rather than adding to it.
        functionBreakpoints.clear();
        functionBreakpoints.addAll(Arrays.asList(functionFilters));
        if (isAttached()) {
            channelToDebugServer.send(protoMessageBuilder.buildSetFunctionBreakpoints(functionFilters, ""));
        }
    }

    @Override
    public void setStartOptions(DebuggingStartOptions options) {
        this.startOptions = options;
    }

    @Override
    public Locale locale() {
        return locale;
    }

    @Override
    public void unsetExceptionFilter(ExceptionFilter filter) {
        Preconditions.checkArgument(filter != null, "filter should not be null.");
        // Only a filter that was held is removed and reported to the server.
        if (exceptionFilters.contains(filter)) {
            exceptionFilters.remove(filter);
            if (isAttached()) {
                channelToDebugServer.send(protoMessageBuilder.buildUnsetExceptionFilter(filter));
            }
        }
    }

    private BreakpointInfo[] assignIdentifiersToBreakpoints(BreakpointInfo[] breakpoints) {
        BreakpointInfo[] result = new BreakpointInfo[breakpoints.length];
        for (int i = 0; i < breakpoints.length; i++) {
            result[i] = BreakpointInfo.cloneWithId(breakpoints[i], ++breakpointIdentifierCounter);
        }
        return result;
    }

    private void sendInitialBreakpointResponse(int requestId, BreakpointInfo[] identifiedBreakpoints) {
        BreakpointAnswer[] answers = new BreakpointAnswer[identifiedBreakpoints.length];
        for (int i = 0; i < identifiedBreakpoints.length; i++) {
            answers[i] = BreakpointAnswer.success(identifiedBreakpoints[i]);
        }
        channelOfEventsToIde.onSetBreakpointsResponse(requestId, answers);
    }

    Collection<? extends IDebugAgent> getDebugAgents() {
        return agentsManager.getAllAgents();
    }

    /**
     * Public factory for the package-private manager, handing callers only its interface.
     */
    public static IDebugAgentsManager createAgentsManager(IConnection channelToDebugServer, Locale locale) {
        return new DebugAgentsManager(channelToDebugServer, locale);
    }
}
