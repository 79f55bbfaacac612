package com.e1c.g5rt.core.debug;

/**
 * Stand-in: why a debug target stopped; None while it runs.
 */
public enum Reason {
    None,
    Step,
    Pause,
    Breakpoint,
    Exception,
    Entry,
    BreakpointException,
    FunctionBreakpoint
}
