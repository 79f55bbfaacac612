/*
 * Adapts PipelineInitializer to Netty's channel setup for in-process LocalChannel connections:
 * when Netty initializes a new channel, the shared handler chain is installed on its pipeline.
 */
package com.e1c.g5rt.debugger.client.connection;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.local.LocalChannel;

public final class LocalChannelInitializer extends ChannelInitializer<LocalChannel> {

    private final PipelineInitializer initializer;

    LocalChannelInitializer(PipelineInitializer initializer) {
        this.initializer = initializer;
    }

    @Override
    protected void initChannel(LocalChannel channel) {
        initializer.initChannel(channel.pipeline());
    }
}
