/*
 * Registry of attached agents and their targets. It creates agents from attach notices, creates
 * and binds targets from start notices, removes targets and detaches agents. It also hands out the
 * shared server connection, message builder and locale that targets use.
 */
package com.e1c.g5rt.debugger.client;

import com.e1c.g5rt.debugger.protocol.Protocol;

import java.util.Collection;
import java.util.Locale;

public interface IDebugAgentsManager extends IDebugTargetResolver {
    IDebugAgent createAgent(Protocol.DebugAgentAttached agentInfo);
    void removeTarget(String debugTargetId);
    void detachAgent(String debugAgentId);
    IDebugAgent getAgent(String agentId);
    IDebugTarget createAndBindTarget(String id, Protocol.DebugTargetStarted targetStarted);
    Collection<? extends IDebugAgent> getAllAgents();
    Collection<? extends IDebugTarget> getAllTargets();
    IConnection connectionToDebugServer();
    DebugClientProtoMessageBuilder protoMessageBuilder();
    Locale locale();
}
