/*
 * Adapts PipelineInitializer to Netty's channel setup for TCP SocketChannel connections, so each
 * new socket channel receives the same handler chain used by local connections.
 */
package com.e1c.g5rt.debugger.client.connection;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;

final class WebChannelInitializer extends ChannelInitializer<SocketChannel> {

    private final PipelineInitializer initializer;

    WebChannelInitializer(PipelineInitializer initializer) {
        this.initializer = initializer;
    }

    @Override
    protected void initChannel(SocketChannel channel) {
        initializer.initChannel(channel.pipeline());
    }
}
