package com.e1c.g5rt.debugger.protocol.netty;

import com.e1c.g5rt.debugger.protocol.Protocol;

import io.netty.buffer.ByteBufInputStream;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;

import java.io.IOException;
import java.util.List;

/**
 * Stand-in: reads a message from a binary WebSocket frame in protobuf.
 */
public final class WebSocketProtobufMessageDecoder extends MessageToMessageDecoder<BinaryWebSocketFrame> {

    @Override
    protected void decode(ChannelHandlerContext context, BinaryWebSocketFrame frame, List<Object> out)
        throws IOException {
        try (ByteBufInputStream stream = new ByteBufInputStream(frame.content())) {
            out.add(Protocol.Message.parseFrom(stream));
        }
    }
}
