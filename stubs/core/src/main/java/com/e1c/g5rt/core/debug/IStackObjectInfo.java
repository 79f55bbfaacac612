package com.e1c.g5rt.core.debug;

/**
 * Stand-in: a value seen by the debugger.
 */
public interface IStackObjectInfo {
    String getName();
    String getValue();
}
