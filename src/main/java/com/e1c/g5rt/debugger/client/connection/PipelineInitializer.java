/*
 * Builds the Netty handler chain for a debugger WebSocket client: optional TLS, HTTP codec and
 * aggregation, handshake error reporting, the WebSocket protocol handler, a JSON or protobuf
 * message codec and finally MessageHandler. The constructor fixes the target URI, handshake
 * headers and whether TLS is used; initChannel then installs the chain on each new channel
 * pipeline, with both event handlers sharing the sync object and events consumer.
 */
package com.e1c.g5rt.debugger.client.connection;

import com.e1c.g5rt.debugger.client.IConnectionEventsConsumer;
import com.e1c.g5rt.debugger.client.MessageFormat;
import com.e1c.g5rt.debugger.protocol.netty.WebSocketJsonMessageDecoder;
import com.e1c.g5rt.debugger.protocol.netty.WebSocketJsonMessageEncoder;
import com.e1c.g5rt.debugger.protocol.netty.WebSocketProtobufMessageDecoder;
import com.e1c.g5rt.debugger.protocol.netty.WebSocketProtobufMessageEncoder;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.WebSocketClientProtocolHandler;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslHandler;

import java.net.URI;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;

/**
 * Class for initializing common shared netty pipeline for both local and web transports.
 */
public class PipelineInitializer {

    private final Object syncObj;
    private final MessageFormat messageFormat;
    private final IConnectionEventsConsumer connectionEventsHandler;
    private final ChannelHandler handler;
    private final boolean isSecureConnection;
    private final URI uri;

    public PipelineInitializer(Object syncObj,
                               MessageFormat messageFormat,
                               IConnectionEventsConsumer connectionEventsHandler,
                               URI uri,
                               HttpHeaders headers) {
        this.syncObj = syncObj;
        this.messageFormat = messageFormat;
        this.connectionEventsHandler = connectionEventsHandler;
        this.uri = uri;
        // The WebSocket handler is built once here, with version 13, no subprotocol, extensions
        // disabled, the given handshake headers and a 2 MiB (2097152 bytes) maximum frame payload;
        // every initChannel call adds this same instance.
        this.handler = new WebSocketClientProtocolHandler(uri, WebSocketVersion.V13, null,
                false, headers, 2 * 1024 * 1024);
        String unstrippedUrl = uri.toString();
        if (unstrippedUrl != null && unstrippedUrl.length() > 3) {
            this.isSecureConnection = unstrippedUrl.substring(0, 3).equalsIgnoreCase("wss");
        } else {
            this.isSecureConnection = false;
        }
    }

    public void initChannel(ChannelPipeline p) {
        if (isSecureConnection) {
            try {
                // A fresh client SSL context is built for every channel, using default client
                // settings; the server's certificate must name the host of the URI.
                final SslContext sslCtx = SslContextBuilder.forClient()
                        .endpointIdentificationAlgorithm("HTTPS").build();
                SSLEngine sslEngine = sslCtx.newEngine(p.channel().alloc(), uri.getHost(), uri.getPort());
                // Added first so incoming bytes are decrypted before the HTTP codec sees them and
                // outgoing bytes are encrypted last.
                p.addFirst(new SslHandler(sslEngine));
            } catch (SSLException e) {
                throw new RuntimeException(e);
            }
        }

        p.addLast(new HttpClientCodec());
        p.addLast(new HttpObjectAggregator(2 * 1024 * 1024));
        // Placed after the aggregator so it receives whole HTTP responses, and before the
        // WebSocket handler so a failed handshake status is reported before that handler processes
        // it.
        p.addLast(new HttpErrorsHandler(syncObj, connectionEventsHandler));
        p.addLast(handler);

        switch (messageFormat) {
            case PROTOBUF:
                p.addLast(new WebSocketProtobufMessageEncoder());
                p.addLast(new WebSocketProtobufMessageDecoder());
                break;

            case JSON:
                p.addLast(new WebSocketJsonMessageEncoder());
                p.addLast(new WebSocketJsonMessageDecoder());
                break;

            default:
        }

        p.addLast(new MessageHandler(syncObj, connectionEventsHandler));
    }
}
