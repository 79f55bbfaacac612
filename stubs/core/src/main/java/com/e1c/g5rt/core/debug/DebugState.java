package com.e1c.g5rt.core.debug;

/**
 * Stand-in: the state of a debug target.
 */
public enum DebugState {
    DETACHED,
    RUNNING,
    STOPPED
}
