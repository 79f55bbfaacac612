package com.e1c.g5rt.debugger.client.connection;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.HttpHeaders;

import java.net.URI;

/**
 * Network transport abstraction.
 */
public interface ITransport {
    /**
     * Gets netty channel of this transport.
     * @return channel
     * @throws NotYetConnectedException when transport has not yet connected.
     */
    Channel getChannel();

    /**
     * Connects to endpoint by given URI, port and headers.
     * @param pipeline to use during connection setup
     * @param uri defines endpoint
     * @param headers to use while connecting
     * @param timeout for connection setup
     */
    void connect(PipelineInitializer pipeline, URI uri, HttpHeaders headers, int timeout);

    /**
     * Closes this transport.
     */
    void close();
}
