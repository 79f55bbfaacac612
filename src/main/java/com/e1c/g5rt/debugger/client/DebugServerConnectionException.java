/*
 * Wraps a failure to reach the debug server in a DebuggerException whose localized message is
 * built from either the cause's message or a given reason.
 */
package com.e1c.g5rt.debugger.client;

import com.e1c.g5rt.debugger.protocol.DebuggerException;

public final class DebugServerConnectionException extends DebuggerException {

    public DebugServerConnectionException(Throwable cause) {
        super(IMessageList.Messages.connection_to_debug_server_error_occurred(cause.getMessage()), cause);
    }

    public DebugServerConnectionException(String localizedReason) {
        super(IMessageList.Messages.connection_to_debug_server_error_occurred(localizedReason));
    }

}
