/*
 * Sits at the end of the client pipeline and turns channel events into calls on the connection
 * events consumer: decoded protocol messages, handshake completion or timeout, caught exceptions
 * and channel unregistration. Every callback runs under the shared sync object, so consumer calls
 * are serialized with other code locking the same monitor.
 */
package com.e1c.g5rt.debugger.client.connection;

import com.e1c.g5rt.debugger.client.ClientLoggerFactory;
import com.e1c.g5rt.debugger.client.DebugServerConnectionException;
import com.e1c.g5rt.debugger.client.IConnectionEventsConsumer;
import com.e1c.g5rt.debugger.protocol.Protocol;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.websocketx.WebSocketClientProtocolHandler;

import org.slf4j.Logger;

/**
 * Channel handler for received messages.
 */
public final class MessageHandler extends SimpleChannelInboundHandler<Protocol.Message> {

    private static final Logger LOGGER = ClientLoggerFactory.getLogger();

    private final Object syncObj;
    private final IConnectionEventsConsumer connectionEventsHandler;

    // number of issued handshakes, more than one suggests handshake problems
    private int issueCount = 0;

    /**
     * Initializes this channel handler with sync object.
     * @param syncObj is used to synchronize with
     */
    public MessageHandler(
            final Object syncObj,
            final IConnectionEventsConsumer connectionEventsHandler
    ) {
        this.syncObj = syncObj;
        this.connectionEventsHandler = connectionEventsHandler;
    }

    /**
     * The disconnect is reported to the consumer, but the unregistration event is not passed
     * further along the pipeline.
     */
    @Override
    public void channelUnregistered(final ChannelHandlerContext context) {
        synchronized (syncObj) {
            connectionEventsHandler.onDisconnect();
        }
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        synchronized (syncObj) {
            if (evt.equals(WebSocketClientProtocolHandler.ClientHandshakeStateEvent.HANDSHAKE_COMPLETE)) {
                connectionEventsHandler.onConnect();
            } else if (evt.equals(WebSocketClientProtocolHandler.ClientHandshakeStateEvent.HANDSHAKE_TIMEOUT)) {
                //FIXME pass some more concrete exception for distinguishing in GUI
                connectionEventsHandler.onException(new DebugServerConnectionException(evt.toString()));
            } else if (evt.equals(WebSocketClientProtocolHandler.ClientHandshakeStateEvent.HANDSHAKE_ISSUED)) {
                issueCount++;
            }

            // Checked on every user event, so once a second HANDSHAKE_ISSUED has been counted
            // (issueCount 2), the warning is logged again for each later event, including
            // HANDSHAKE_COMPLETE.
            if (issueCount > 1) {
                LOGGER.warn("suggesting WebSocket handshake problems");
                //TODO do something better when handshake problems occur
            }
            super.userEventTriggered(ctx, evt);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        synchronized (syncObj) {
            // Each caught exception goes to the consumer first and is then passed on through the
            // default behaviour of the base adapter.
            connectionEventsHandler.onException(cause);
            super.exceptionCaught(ctx, cause);
        }
    }

    @Override
    protected void channelRead0(
            final ChannelHandlerContext context,
            final Protocol.Message message
    ) {
        synchronized (syncObj) {
            // A failure inside the consumer is logged and reported through onException instead of
            // being thrown into the pipeline, so one bad message does not reach Netty's exception
            // path.
            try {
                connectionEventsHandler.onMessageReceive(message);
            } catch (Exception e) {
                LOGGER.error("Exception occurred during handling message={}", message);
                connectionEventsHandler.onException(e);
            }
        }
    }
}
