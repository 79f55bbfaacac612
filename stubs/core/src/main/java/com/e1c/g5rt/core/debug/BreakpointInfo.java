package com.e1c.g5rt.core.debug;

/**
 * Stand-in: a line breakpoint in a debug module.
 */
public final class BreakpointInfo {

    private final String debugModuleId;
    private final int lineNumber;
    private final String condition;
    private final String logMessage;
    private final int hitCount;
    private final int identifier;

    public BreakpointInfo(String debugModuleId, int lineNumber, String condition, String logMessage, int hitCount,
        int identifier) {
        this.debugModuleId = debugModuleId;
        this.lineNumber = lineNumber;
        this.condition = condition;
        this.logMessage = logMessage;
        this.hitCount = hitCount;
        this.identifier = identifier;
    }

    /**
     * A copy of the breakpoint with the given identifier.
     */
    public static BreakpointInfo cloneWithId(BreakpointInfo breakpoint, int identifier) {
        return new BreakpointInfo(breakpoint.debugModuleId, breakpoint.lineNumber, breakpoint.condition,
            breakpoint.logMessage, breakpoint.hitCount, identifier);
    }

    public String getDebugModuleId() {
        return debugModuleId;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public String getCondition() {
        return condition;
    }

    public String getLogMessage() {
        return logMessage;
    }

    public int getHitCount() {
        return hitCount;
    }

    public int getIdentifier() {
        return identifier;
    }
}
