/*
 * Builds the DebugClient logger once through LoggerConfigurator and hands that same instance to
 * every caller; the class cannot be instantiated.
 */
package com.e1c.g5rt.debugger.client;

import com.e1c.g5rt.debugger.client.logging.LoggerConfigurator;

import org.slf4j.Logger;

public final class ClientLoggerFactory {

    private static final String DEBUG_CLIENT_LOGGER_NAME = "DebugClient";
    private static final Logger LOGGER = LoggerConfigurator.getConfiguredLogger(DEBUG_CLIENT_LOGGER_NAME);

    public static Logger getLogger() {
        return LOGGER;
    }

    private ClientLoggerFactory() {
    }

}
