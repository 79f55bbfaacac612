package com.e1c.g5rt.debugger.protocol;

import io.netty.handler.codec.http.FullHttpResponse;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in: turns an HTTP error answer of the debug server into an exception.
 */
public final class ErrorResponseUtils {

    /**
     * The exception's message holds the status and the text of the body.
     */
    public static DebuggerException responseToException(FullHttpResponse response) {
        String body = response.content().toString(StandardCharsets.UTF_8);
        return new DebuggerException(response.status() + (body.isEmpty() ? "" : ": " + body));
    }

    private ErrorResponseUtils() {
    }
}
