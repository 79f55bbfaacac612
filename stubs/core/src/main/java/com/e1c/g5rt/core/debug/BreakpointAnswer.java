package com.e1c.g5rt.core.debug;

/**
 * Stand-in: the state of a breakpoint as the debugger reports it.
 */
public final class BreakpointAnswer {

    public enum Status {
        SUCCESS,
        UNINTENDED,
        UNVERIFIED,
        ERROR
    }

    private final BreakpointInfo breakpoint;
    private final Status status;
    private final String error;

    private BreakpointAnswer(BreakpointInfo breakpoint, Status status, String error) {
        this.breakpoint = breakpoint;
        this.status = status;
        this.error = error;
    }

    public static BreakpointAnswer success(BreakpointInfo breakpoint) {
        return new BreakpointAnswer(breakpoint, Status.SUCCESS, "");
    }

    public static BreakpointAnswer unintended(BreakpointInfo breakpoint) {
        return new BreakpointAnswer(breakpoint, Status.UNINTENDED, "");
    }

    public static BreakpointAnswer unverified(BreakpointInfo breakpoint) {
        return new BreakpointAnswer(breakpoint, Status.UNVERIFIED, "");
    }

    public static BreakpointAnswer error(BreakpointInfo breakpoint, String error) {
        return new BreakpointAnswer(breakpoint, Status.ERROR, error);
    }

    public BreakpointInfo getBreakpoint() {
        return breakpoint;
    }

    public Status getStatus() {
        return status;
    }

    public String getError() {
        return error;
    }
}
