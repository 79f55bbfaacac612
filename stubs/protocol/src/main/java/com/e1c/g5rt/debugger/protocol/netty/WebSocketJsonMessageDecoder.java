package com.e1c.g5rt.debugger.protocol.netty;

import com.e1c.g5rt.debugger.protocol.Protocol;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.util.List;

/**
 * Stand-in: reads a message from a text WebSocket frame in JSON; unknown fields are skipped.
 */
public final class WebSocketJsonMessageDecoder extends MessageToMessageDecoder<TextWebSocketFrame> {

    @Override
    protected void decode(ChannelHandlerContext context, TextWebSocketFrame frame, List<Object> out)
        throws InvalidProtocolBufferException {
        Protocol.Message.Builder builder = Protocol.Message.newBuilder();
        JsonFormat.parser().ignoringUnknownFields().merge(frame.text(), builder);
        out.add(builder.build());
    }
}
