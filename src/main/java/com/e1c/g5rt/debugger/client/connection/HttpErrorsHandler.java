/*
 * Inspects full HTTP responses arriving during the WebSocket handshake and reports any status
 * other than 101 Switching Protocols to the connection events consumer as a DebuggerException,
 * while passing every message on unchanged to the next handler.
 */
package com.e1c.g5rt.debugger.client.connection;

import com.e1c.g5rt.debugger.client.IConnectionEventsConsumer;
import com.e1c.g5rt.debugger.protocol.DebuggerException;
import com.e1c.g5rt.debugger.protocol.ErrorResponseUtils;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;

public final class HttpErrorsHandler extends ChannelInboundHandlerAdapter {

    private final Object syncObj;
    private final IConnectionEventsConsumer connectionEventsHandler;

    public HttpErrorsHandler(
            final Object syncObj,
            final IConnectionEventsConsumer connectionEventsHandler
    ) {
        this.syncObj = syncObj;
        this.connectionEventsHandler = connectionEventsHandler;
    }

    @Override
    public void channelRead(
            final ChannelHandlerContext ctx,
            final Object msg
    ) {
        // The lock is still held while the message is forwarded, so later handlers run inside it;
        // Java monitors are reentrant, so their own locking on the same object does not block.
        synchronized (syncObj) {
            if (msg instanceof FullHttpResponse) {
                processResponse((FullHttpResponse) msg);
            }
            ctx.fireChannelRead(msg);
        }
    }

    private void processResponse(final FullHttpResponse msg) {
        if (msg.status() == HttpResponseStatus.SWITCHING_PROTOCOLS) {
            // successfully switching the protocol, i.e. everything is OK
            return;
        }

        DebuggerException debuggerException = ErrorResponseUtils.responseToException(msg);
        connectionEventsHandler.onException(debuggerException);
    }
}
