package com.e1c.g5rt.debugger.protocol.netty;

import com.e1c.g5rt.debugger.protocol.Protocol;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.util.List;

/**
 * Stand-in: writes a message as a text WebSocket frame in JSON.
 */
public final class WebSocketJsonMessageEncoder extends MessageToMessageEncoder<Protocol.Message> {

    @Override
    protected void encode(ChannelHandlerContext context, Protocol.Message message, List<Object> out)
        throws InvalidProtocolBufferException {
        out.add(new TextWebSocketFrame(JsonFormat.printer().print(message)));
    }
}
