/*
 * Holds one attached debug agent. Its id, type and session come from the attach message, while the
 * list of bound target ids changes as targets start and stop.
 */
package com.e1c.g5rt.debugger.client;

import com.e1c.g5rt.debugger.protocol.Protocol;

import java.util.ArrayList;
import java.util.List;

final class DebugAgent implements IDebugAgent {

    private final String id;
    private final ArrayList<String> targets;
    private final DebugAgentType agentType;
    private final String sessionId;

    DebugAgent(Protocol.DebugAgentAttached attachedMessage) {
        this.id = attachedMessage.getAgentId();
        this.agentType = DebugAgentType.fromProtocolMessage(attachedMessage.getType());
        this.targets = new ArrayList<>();
        this.sessionId = attachedMessage.getSessionId();
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public List<String> getDebugTargetIds() {
        // Returns the live list itself, so callers see later binds and unbinds.
        return targets;
    }

    @Override
    public DebugAgentType agentType() {
        return agentType;
    }

    @Override
    public String sessionId() {
        return sessionId;
    }

    synchronized void bindNewTarget(String targetId) {
        targets.add(targetId);
    }

    /**
     * Removes only the first match; bindNewTarget accepts duplicates, so an id bound twice stays
     * listed after one unbind.
     */
    synchronized void unbindTarget(String targetId) {
        int idx = targets.indexOf(targetId);
        if (idx != -1) {
            targets.remove(idx);
        }
    }
}
