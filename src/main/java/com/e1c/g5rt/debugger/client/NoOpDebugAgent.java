/*
 * Null-object debug agent kept as one shared instance behind a private constructor. Each method
 * logs its own name at debug level, then returns a neutral value: an empty string for ids, a new
 * empty list of targets, or the server agent type.
 */
package com.e1c.g5rt.debugger.client;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Null-object implementation of debug agents, that provides generic values to any operations.
 */
final class NoOpDebugAgent implements IDebugAgent {

	public static final NoOpDebugAgent INSTANCE = new NoOpDebugAgent();
	private static final Logger LOGGER = ClientLoggerFactory.getLogger();

	private NoOpDebugAgent() {
	}

	@Override
	public String id() {
		logNoOpMethodCall("id");
		return "";
	}

	@Override
	public List<String> getDebugTargetIds() {
		logNoOpMethodCall("getDebugTargetIds");
		// A new list is made on each call, so a caller that adds to it changes nothing another
		// caller sees.
		return new ArrayList<>();
	}

	@Override
	public DebugAgentType agentType() {
		logNoOpMethodCall("agentType");
		return DebugAgentType.SERVER;
	}

	@Override
	public String sessionId() {
		logNoOpMethodCall("sessionId");
		return "";
	}

	/**
	 * The SLF4J placeholder form means the message text is only built when debug logging is
	 * enabled.
	 */
	private void logNoOpMethodCall(String methodName) {
		LOGGER.debug("Calling {}() on NoOpDebugAgent", methodName);
	}
}
