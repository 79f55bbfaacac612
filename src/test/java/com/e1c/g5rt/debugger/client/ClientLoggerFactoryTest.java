/*
 * Checks that the client's shared logger is named DebugClient. It also checks that the pid and
 * logs-file-name system properties hold the JVM's runtime name and a log file name built from it.
 */
package com.e1c.g5rt.debugger.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * J22: the shared logger and the properties a logging configuration reads.
 */
class ClientLoggerFactoryTest {

    @Test
    void loggerIsNamedDebugClientAndItsPropertiesAreSet() {
        // Calling getLogger first makes sure ClientLoggerFactory is loaded before the properties
        // are read.
        assertEquals("DebugClient", ClientLoggerFactory.getLogger().getName());

        String processName = ManagementFactory.getRuntimeMXBean().getName();
        assertEquals(processName, System.getProperty("pid"));
        String fileName = System.getProperty("logs-file-name");
        // The expected form is dap_, then digits shaped dddd-dd-dd--dd-dd, then an underscore,
        // then the runtime name taken literally. Pattern.quote stops characters such as "." from
        // acting as regex syntax.
        assertTrue(fileName.matches("dap_\\d{4}-\\d{2}-\\d{2}--\\d{2}-\\d{2}_" + Pattern.quote(processName)), fileName);
    }
}
