package com.e1c.g5rt.debugger.server;

import com.e1c.g5rt.debugger.protocol.Protocol;
import com.e1c.g5rt.debugger.protocol.netty.WebSocketJsonMessageDecoder;
import com.e1c.g5rt.debugger.protocol.netty.WebSocketJsonMessageEncoder;
import com.e1c.g5rt.debugger.protocol.netty.WebSocketProtobufMessageDecoder;
import com.e1c.g5rt.debugger.protocol.netty.WebSocketProtobufMessageEncoder;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.local.LocalAddress;
import io.netty.channel.local.LocalServerChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

/**
 * Stand-in for the debug server. It accepts one debug client at a time over WebSocket, on a loopback
 * port that the system picks and on an in-VM netty {@link LocalAddress}, with TLS when it is given a key
 * and certificate. It plays no agent: its caller sends what agents would send and takes what the client
 * sent.
 */
public final class DebugServerStandIn implements AutoCloseable {

    private static final int MAX_FRAME_SIZE = 2 * 1024 * 1024;

    private final String token;
    private final SslContext sslContext;
    private final EventLoopGroup group = new NioEventLoopGroup(2);
    private final Channel socketServer;
    private final Channel localServer;
    private final BlockingQueue<Protocol.Message> received = new LinkedBlockingQueue<>();

    private volatile Channel client;
    private volatile HttpHeaders lastHandshakeHeaders;
    private volatile String lastHandshakeUri;

    /**
     * A server without TLS.
     *
     * @param token the Authorization header a client must send; empty to accept any
     */
    public DebugServerStandIn(String token) {
        this(token, null);
    }

    /**
     * A server with TLS under the WebSocket.
     */
    public DebugServerStandIn(String token, PrivateKey key, X509Certificate certificate) throws SSLException {
        this(token, SslContextBuilder.forServer(key, certificate).build());
    }

    private DebugServerStandIn(String token, SslContext sslContext) {
        this.token = token;
        this.sslContext = sslContext;
        ChannelInitializer<Channel> clientChannelInitializer = new ChannelInitializer<>() {
            @Override
            protected void initChannel(Channel channel) {
                initClientChannel(channel);
            }
        };
        this.socketServer = new ServerBootstrap().group(group)
            .channel(NioServerSocketChannel.class)
            .childHandler(clientChannelInitializer)
            .bind("127.0.0.1", 0).syncUninterruptibly().channel();
        this.localServer = new ServerBootstrap().group(group)
            .channel(LocalServerChannel.class)
            .childHandler(clientChannelInitializer)
            .bind(new LocalAddress("debug-server-" + UUID.randomUUID())).syncUninterruptibly().channel();
    }

    /**
     * The address to connect to with a web transport: ws:// or, with TLS, wss://.
     */
    public URI uri() {
        int port = ((InetSocketAddress) socketServer.localAddress()).getPort();
        return URI.create((sslContext != null ? "wss" : "ws") + "://127.0.0.1:" + port + "/debugger");
    }

    /**
     * The address to connect to with a local transport.
     */
    public String localAddress() {
        return ((LocalAddress) localServer.localAddress()).id();
    }

    public HttpHeaders lastHandshakeHeaders() {
        return lastHandshakeHeaders;
    }

    public String lastHandshakeUri() {
        return lastHandshakeUri;
    }

    /**
     * Sends a message to the connected client, as an agent or the server itself would.
     */
    public void send(Protocol.Message message) {
        client.writeAndFlush(message).syncUninterruptibly();
    }

    /**
     * The next message the client sent, or null when none comes within the timeout.
     */
    public Protocol.Message takeMessage(long timeout, TimeUnit unit) throws InterruptedException {
        return received.poll(timeout, unit);
    }

    /**
     * Drops the connection of the client, as a server going away does.
     */
    public void dropClient() {
        client.close().syncUninterruptibly();
    }

    @Override
    public void close() {
        socketServer.close().syncUninterruptibly();
        localServer.close().syncUninterruptibly();
        group.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
    }

    private void initClientChannel(Channel channel) {
        if (sslContext != null) {
            channel.pipeline().addLast(sslContext.newHandler(channel.alloc()));
        }
        channel.pipeline().addLast(
            new HttpServerCodec(),
            new HttpObjectAggregator(MAX_FRAME_SIZE),
            new HandshakeGate(),
            new WebSocketServerProtocolHandler("/", null, false, MAX_FRAME_SIZE, false, true));
    }

    /**
     * Checks the handshake request, keeps its headers and puts the codec that its format asks for
     * behind the WebSocket handler.
     */
    private final class HandshakeGate extends SimpleChannelInboundHandler<FullHttpRequest> {

        @Override
        protected void channelRead0(ChannelHandlerContext context, FullHttpRequest request) {
            lastHandshakeHeaders = request.headers().copy();
            lastHandshakeUri = request.uri();
            if (!token.isEmpty() && !token.equals(request.headers().get(HttpHeaderNames.AUTHORIZATION))) {
                reject(context, HttpResponseStatus.UNAUTHORIZED, "The debug token is not valid.");
                return;
            }
            QueryStringDecoder query = new QueryStringDecoder(request.uri());
            if (!List.of("debugclient").equals(query.parameters().get("type"))) {
                reject(context, HttpResponseStatus.BAD_REQUEST, "Unknown type of client.");
                return;
            }
            List<String> format = query.parameters().getOrDefault("format", List.of());
            ChannelHandler encoder;
            ChannelHandler decoder;
            if (format.equals(List.of("json"))) {
                encoder = new WebSocketJsonMessageEncoder();
                decoder = new WebSocketJsonMessageDecoder();
            } else if (format.equals(List.of("protobuf"))) {
                encoder = new WebSocketProtobufMessageEncoder();
                decoder = new WebSocketProtobufMessageDecoder();
            } else {
                reject(context, HttpResponseStatus.BAD_REQUEST, "Unknown message format.");
                return;
            }
            context.pipeline().addLast(encoder, decoder, new MessageCollector());
            client = context.channel();
            context.fireChannelRead(request.retain());
        }

        private void reject(ChannelHandlerContext context, HttpResponseStatus status, String text) {
            FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status,
                Unpooled.copiedBuffer(text, StandardCharsets.UTF_8));
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/plain; charset=UTF-8");
            response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
            context.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
        }
    }

    private final class MessageCollector extends SimpleChannelInboundHandler<Protocol.Message> {

        @Override
        protected void channelRead0(ChannelHandlerContext context, Protocol.Message message) {
            received.add(message);
        }
    }
}
