/*
 * Read-only view of an attached agent: its id, type, session and target ids.
 */
package com.e1c.g5rt.debugger.client;

import java.util.List;

public interface IDebugAgent {
    String id();
    List<String> getDebugTargetIds();
    DebugAgentType agentType();
    String sessionId();
}
