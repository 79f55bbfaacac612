package com.e1c.g5rt.core.debug;

/**
 * Stand-in: the target that called another one, and the name of its {@link DebugState}.
 */
public interface IRemoteCallerInfo {
    String id();
    String debugState();
}
