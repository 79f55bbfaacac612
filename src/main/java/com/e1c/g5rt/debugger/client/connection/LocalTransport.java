package com.e1c.g5rt.debugger.client.connection;

import com.e1c.g5rt.debugger.client.DebugServerConnectionException;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelOption;
import io.netty.channel.local.LocalAddress;
import io.netty.channel.local.LocalChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.handler.codec.http.HttpHeaders;

import java.net.URI;

/**
 * LocalTransport is implementation of {@link ITransport} that
 * uses {@link LocalChannel} to communicate with a local server.
 */
public class LocalTransport extends NettyTransport implements ITransport {

    private final String address;

    /**
     * Name of the local in-VM address to connect to.
     */
    public LocalTransport(String address) {
        this.address = address;
    }

    /**
     * Connects by given address.
     * @param pipeline to use during connection setup
     * @param uri unused here
     * @param headers unused here
     * @param connectionTimeout seconds for connection setup
     */
    @Override
    public void connect(
            PipelineInitializer pipeline,
            URI uri,
            HttpHeaders headers,
            int connectionTimeout
    ) {
        // uri and headers are ignored here; the handshake still uses the URI and headers held by
        // the pipeline.
        try {
            // Two event loop threads. The group stays assigned even if connect fails, so close
            // still shuts it down.
            group = new NioEventLoopGroup(2);
            Bootstrap bootstrap = new Bootstrap().group(group)
                    .channel(LocalChannel.class)
                    .handler(new LocalChannelInitializer(pipeline))
                    .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, connectionTimeout * 1000);

            channel = bootstrap.connect(new LocalAddress(address)).sync().channel();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt(); // to keep information about interruption
            throw new RuntimeException(e);
        } catch (Exception e) { // to pass root cause
            throw new DebugServerConnectionException(e);
        }
    }
}
