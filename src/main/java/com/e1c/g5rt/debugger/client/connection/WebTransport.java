/*
 * Opens a TCP connection for the debugger client on a two-thread NIO event loop group, installing
 * the shared pipeline through WebChannelInitializer; the headers argument is not used here, since
 * the pipeline already carries the handshake headers.
 */
package com.e1c.g5rt.debugger.client.connection;

import com.e1c.g5rt.debugger.client.DebugServerConnectionException;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.HttpHeaders;

import java.net.URI;

/**
 * Web transport implementation.
 */
public class WebTransport extends NettyTransport implements ITransport {

    @Override
    public void connect(PipelineInitializer pipeline, URI uri, HttpHeaders headers, int connectionTimeout) {
        group = new NioEventLoopGroup(2);
        // The timeout argument is in seconds and is converted to milliseconds, so 5 becomes a 5000
        // ms connect limit.
        Bootstrap bootstrap = new Bootstrap().group(group)
                .channel(NioSocketChannel.class)
                .handler(new WebChannelInitializer(pipeline))
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, connectionTimeout * 1000);

        // Host and port come from uri. A URI without a port takes its scheme's default port.
        int port = uri.getPort() != -1 ? uri.getPort() : "wss".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
        ChannelFuture connectFuture = bootstrap.connect(uri.getHost(), port);

        try {
            // Blocks until the connect attempt finishes; an interrupt restores the thread's flag
            // before rethrowing, and other failures are wrapped in DebugServerConnectionException.
            this.channel = connectFuture.sync().channel();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt(); // to keep information about interruption
            throw new RuntimeException(e);
        } catch (Exception e) { // to pass root cause
            throw new DebugServerConnectionException(e);
        }
    }
}
