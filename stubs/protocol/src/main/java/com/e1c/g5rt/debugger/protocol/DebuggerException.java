package com.e1c.g5rt.debugger.protocol;

/**
 * Stand-in: an error of the debugger.
 */
public class DebuggerException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DebuggerException(String message) {
        super(message);
    }

    public DebuggerException(String message, Throwable cause) {
        super(message, cause);
    }
}
