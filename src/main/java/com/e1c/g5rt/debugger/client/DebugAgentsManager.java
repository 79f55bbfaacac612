/*
 * Tracks attached debug agents, their debug targets and the link from each child target to its
 * caller target. Agents come from attach messages, and a target can only be created for a
 * registered agent. Detaching an agent removes every registered target bound to it and tells each
 * one it exited. When a target starts with a caller, the caller target is notified; if the caller
 * is not registered yet, the notification waits in an expiring cache keyed by caller id until that
 * caller's target is created.
 */
package com.e1c.g5rt.debugger.client;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.core.debug.IRemoteCallerInfo;
import com.e1c.g5rt.debugger.protocol.Protocol;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import java8.util.Lists;

import org.slf4j.Logger;

final class DebugAgentsManager implements IDebugTargetResolver, IDebugAgentsManager {
    private static final Logger LOGGER = ClientLoggerFactory.getLogger();

    /**
     * For each target_id:
     * - cache of caller callbacks, which should be run after the caller is added into targets
     * - this is needed because agent might send us a parent/child link, that violates order
     */
    private final Cache<String, Set<Runnable>> deferredTasks = CacheBuilder.newBuilder()
            .expireAfterWrite(60, TimeUnit.MINUTES)
            .build();

    private final Map<String, DebugAgent> debugAgents = new HashMap<>();
    private final Map<String, DebugTarget> debugTargets = new HashMap<>();
    /**
     * Child-to-caller links: the key is the child target id and the value is its caller's target
     * id, so one caller may appear as the value for several children.
     */
    private final Map<String, String> parents = new HashMap<>();

    private final IConnection channelToDebugServer;
    private final DebugClientProtoMessageBuilder protoMessageBuilder;
    private final Locale locale;

    DebugAgentsManager(IConnection channelToDebugServer, Locale locale) {
        this.channelToDebugServer = channelToDebugServer;
        // Each manager gets a fresh random sender id, which is passed to its message builder.
        String senderId = UUID.randomUUID().toString();
        this.protoMessageBuilder = new DebugClientProtoMessageBuilder(senderId);
        this.locale = locale;
    }

    @Override
    public DebugAgent createAgent(Protocol.DebugAgentAttached agentAttached) {
        LOGGER.debug("Creating new debug agent, agentAttached={}", agentAttached);
        DebugAgent debugAgent = new DebugAgent(agentAttached);
        // On a duplicate agent id the map keeps the earlier agent, while the new unregistered
        // instance is still returned.
        debugAgents.putIfAbsent(debugAgent.id(), debugAgent);
        return debugAgent;
    }

    @Override
    public synchronized void removeTarget(String targetId) {
        LOGGER.debug("Removing targetId={}", targetId);
        DebugTarget deleted = debugTargets.remove(targetId);
        String deletedId = deleted.getId();
        if (parents.containsKey(deletedId)) {
            // The removed target is still linked to a parent, which is unexpected.
            LOGGER.warn("Suspicious call: parent target={} should not be removed before child target={}.", parents.get(deletedId), targetId);
            parents.remove(deletedId);
        }
        // Remove also if for some mistake there is child
        parents.entrySet().removeIf(e -> e.getValue().equals(deletedId));
        // The owning agent may no longer be registered, so the unbind is skipped when the lookup
        // finds nothing.
        var agent = debugAgents.get(deleted.getAgentId());
        if (agent != null) {
            agent.unbindTarget(deletedId);
        }
    }

    @Override
    public void detachAgent(String agentId) {
        DebugAgent debugAgent = debugAgents.remove(agentId);
        if (debugAgent == null) {
            return;
        }
        // Iterates over a copy of the target ids because the stream removes entries from
        // debugTargets, which would otherwise disturb iteration of its own key set.
        List<String> targetsIds = Lists.copyOf(debugTargets.keySet());

        // Each registered target bound to the agent is removed and then told it exited.
        targetsIds.stream()
                .filter(debugAgent.getDebugTargetIds()::contains)
                .map(debugTargets::remove)
                .filter(Objects::nonNull)
                .forEach(DebugTarget::onExited);
    }

    @Override
    public IDebugAgent getAgent(String agentId) {
        IDebugAgent debugAgent = debugAgents.get(agentId);
        // Never returns null: an unknown id yields the shared no-op agent.
        return Optional.ofNullable(debugAgent).orElse(NoOpDebugAgent.INSTANCE);
    }

    @Override
    public synchronized DebugTarget createAndBindTarget(String targetId, Protocol.DebugTargetStarted targetStarted) {
        LOGGER.debug("Creating targetId={}, targetStarted={}", targetId, targetStarted);
        // Both checks throw IllegalStateException, so an empty target id or an agent that never
        // attached stops creation before any map changes.
        Preconditions.checkState(!targetId.isEmpty(), "Target id can not be empty.");
        var agentId = targetStarted.getAgentId();
        Preconditions.checkState(debugAgents.containsKey(agentId), "Can't add debugTarget without agent");

        DebugAgentType agentType = debugAgents.get(agentId).agentType();
        String agentTypeLocalized = agentType.getLocalizedName();

        DebugTarget target = new DebugTarget(targetId, agentTypeLocalized, agentId, this);

        // The target is registered and bound before caller handling because a deferred task queued
        // for this id looks the target up in debugTargets when it runs.
        debugTargets.put(targetId, target);
        debugAgents.get(agentId).bindNewTarget(targetId);
        Protocol.RemoteCallerInfo caller = targetStarted.getCaller();
        updateCallerForTargetIfNeeded(targetId, caller);

        return target;
    }

    @Nullable
    DebugTarget getTargetInternal(String targetId) {
        return debugTargets.get(targetId);
    }

    @Override
    public IDebugTarget getTarget(String targetId) {
        DebugTarget target = getTargetInternal(targetId);
        if (target == null) {
            return NullDebugTarget.INSTANCE;
        }
        return target;
    }

    @Override
    public Collection<? extends IDebugAgent> getAllAgents() {
        // Both collection getters return live views of the maps, so later registrations and
        // removals show through.
        return debugAgents.values();
    }

    @Override
    public Collection<? extends IDebugTarget> getAllTargets() {
        return debugTargets.values();
    }

    @Override
    public IConnection connectionToDebugServer() {
        return channelToDebugServer;
    }

    @Override
    public DebugClientProtoMessageBuilder protoMessageBuilder() {
        return protoMessageBuilder;
    }

    @Override
    public Locale locale() {
        return locale;
    }

    DebugTarget getParent(DebugTarget child) {
        // Returns null when the recorded parent id is not a registered target.
        String parentId = parents.getOrDefault(child.getId(), "");
        return debugTargets.get(parentId);
    }

    DebugTarget getChild(DebugTarget parent) {
        // Scans every link for one whose caller is this parent. With several children, the one
        // returned depends on HashMap order; null comes back when none is found or the child is no
        // longer registered.
        return parents.entrySet().stream()
                .filter(e -> e.getValue().equals(parent.getId()))
                .findFirst()
                .map(Map.Entry::getKey)
                .map(debugTargets::get)
                .orElse(null);
    }

    private void updateCallerForTargetIfNeeded(String targetId, Protocol.RemoteCallerInfo protocolCallerInfo) {
        String callerId = protocolCallerInfo.getId();
        // An empty caller id means the target started without a caller, so no link is recorded.
        if (!callerId.isEmpty()) {
            IRemoteCallerInfo callerInfo = ProtoAdapter.fromProtoToContract(protocolCallerInfo);
            doOrDeferUpdateCallerForTarget(targetId, callerInfo);
        }
        // run tasks deferred until this target got registered, whether it has a caller or not
        runDeferredForTarget(targetId);
    }

    private void doOrDeferUpdateCallerForTarget(String targetId, IRemoteCallerInfo callerInfo) {
        String callerId = callerInfo.id();
        LOGGER.debug("Setting parentTargetId={} is now parent of childTargetId={}", callerInfo, targetId);
        // The link is recorded at once, even when the caller is not registered yet. Example: child
        // B starts with caller A before A's start message arrives, so parents maps B to A and a
        // task is queued under A; when A is created, runDeferredForTarget(A) notifies A.
        parents.put(targetId, callerId);
        if (debugTargets.containsKey(callerId)) {
            doNotifyCallerTarget(callerInfo);
        } else {
            LOGGER.debug("Target callerId={} of targetId={} is not registered yet. Deferring notification.", callerId, targetId);
            deferNotifyCallerTarget(callerInfo);
        }
    }

    private void runDeferredForTarget(String targetId) {
        // Tasks queued for a caller run only once, when that caller's target is created; the entry
        // is then invalidated so they cannot run again.
        Set<Runnable> tasks = deferredTasks.getIfPresent(targetId);
        if (tasks == null) {
            return;
        }
        for (Runnable deferred : tasks) {
            if (deferred != null) {
                deferred.run();
            }
        }
        deferredTasks.invalidate(targetId);
    }

    private void doNotifyCallerTarget(IRemoteCallerInfo callerInfo) {
        String callerId = callerInfo.id();
        DebugTarget caller = debugTargets.get(callerId);
        if (caller != null) {
            caller.onCalleeTargetStarted(callerInfo);
        } else {
            LOGGER.warn("Caller debug target id={} was not found, but expected to be found. CallerInfo={}", callerInfo.id(), callerInfo);
        }
    }

    private void deferNotifyCallerTarget(IRemoteCallerInfo callerInfo) {
        String callerId = callerInfo.id();
        // Builds on any set already queued for this caller, so several children waiting on the
        // same caller are all notified.
        Set<Runnable> tasksForTarget = deferredTasks.getIfPresent(callerId);
        if (tasksForTarget == null) {
            tasksForTarget = new HashSet<>();
        }
        // Every lambda is a distinct object, so the set never merges two deferrals, even for
        // identical caller info.
        tasksForTarget.add(() -> {
            doNotifyCallerTarget(callerInfo);
        });
        // The set is put back on every deferral, which also restarts the 60-minute write expiry;
        // if the caller never starts within that time, the queued notifications are dropped.
        deferredTasks.put(callerId, tasksForTarget);
    }
}
