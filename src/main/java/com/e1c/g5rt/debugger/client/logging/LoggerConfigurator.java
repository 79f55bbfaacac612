/*
 * Sets two system properties before fetching an SLF4J logger: a log file name and the runtime
 * name. The name joins the "dap" prefix, the current time to the minute and the runtime name, each
 * separated by underscores.
 */
package com.e1c.g5rt.debugger.client.logging;

import java.lang.management.ManagementFactory;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets up logging properties.
 */
public final class LoggerConfigurator {

    private static final String FILE_PREFIX = "dap";
    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd--HH-mm";
    /**
     * SimpleDateFormat is not thread-safe, so the shared instance is only used inside the
     * synchronized getLogFileName.
     */
    private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat(DATE_TIME_PATTERN);
    private static final String LOG_FILE_NAME_FORMAT = "{0}_{1}_{2}";

    public static Logger getConfiguredLogger(final String loggerName) {
        System.setProperty("logs-file-name", getLogFileName());
        System.setProperty("pid", getProcessId());
        return LoggerFactory.getLogger(loggerName);
    }

    private static synchronized String getLogFileName(){
        final String dateTime = SIMPLE_DATE_FORMAT.format(new Date());
        // The runtime name is not guaranteed to be only a numeric process id.
        final String processId = ManagementFactory.getRuntimeMXBean().getName();
        return MessageFormat.format(LOG_FILE_NAME_FORMAT, FILE_PREFIX, dateTime, processId);
    }

    private static String getProcessId(){
        return ManagementFactory.getRuntimeMXBean().getName();
    }

}
