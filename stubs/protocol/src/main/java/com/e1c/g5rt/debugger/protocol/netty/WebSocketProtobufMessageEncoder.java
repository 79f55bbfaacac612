package com.e1c.g5rt.debugger.protocol.netty;

import com.e1c.g5rt.debugger.protocol.Protocol;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;

import java.util.List;

/**
 * Stand-in: writes a message as a binary WebSocket frame in protobuf.
 */
public final class WebSocketProtobufMessageEncoder extends MessageToMessageEncoder<Protocol.Message> {

    @Override
    protected void encode(ChannelHandlerContext context, Protocol.Message message, List<Object> out) {
        out.add(new BinaryWebSocketFrame(Unpooled.wrappedBuffer(message.toByteArray())));
    }
}
