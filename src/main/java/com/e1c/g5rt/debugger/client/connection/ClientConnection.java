package com.e1c.g5rt.debugger.client.connection;

import com.e1c.g5rt.debugger.client.ClientLoggerFactory;
import com.e1c.g5rt.debugger.client.IConnection;
import com.e1c.g5rt.debugger.client.IConnectionEventsConsumer;
import com.e1c.g5rt.debugger.client.MessageFormat;
import com.e1c.g5rt.debugger.protocol.Protocol;
import com.e1c.g5rt.utils.common.G5Preconditions;
import com.google.common.base.Preconditions;

import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpHeaders;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

import org.slf4j.Logger;

/**
 * Wraps one transport for a single connect; the URL and headers are derived from the constructor
 * arguments when connect is called.
 */
public final class ClientConnection implements IConnection, AutoCloseable {

    private static final Logger LOGGER = ClientLoggerFactory.getLogger();

    private final ITransport transport;
    private final Object syncObj;
    private final MessageFormat messageFormat;
    private final String sessionId;

    private final URI uri;
    private final String debugToken;
    private final int protocolVersion;
    private final int timeout;
    private final String locale;

    private DefaultHttpHeaders headers = null;

    /**
     * Flag that allows to check if we already connected.
     */
    private boolean isConnected;

    /**
     * Initialize Client Connection.
     *
     * @param transport
     *            Transport protocol
     * @param syncObj
     *            Synchronization object to use as monitor
     * @param messageFormat
     *            Message format to use to exchange the messages (json/protobuf)
     * @param sessionId
     *            Id of the session
     * @param uri
     *            Uri to connect to
     * @param debugToken
     *            Authorization token
     * @param timeout
     *            Connection timeout for WebSocket connection
     */
    public ClientConnection(
            final ITransport transport,
            final Object syncObj,
            final MessageFormat messageFormat,
            final String sessionId,
            final URI uri,
            final String debugToken,
            final int timeout
    ) {
        // Delegates with protocol version 22; the next constructor then adds locale ru-RU.
        this(
                transport,
                syncObj,
                messageFormat,
                sessionId,
                uri,
                debugToken,
                timeout,
                22
        );
    }

    /**
     * Initialize Client Connection.
     *
     * @param transport
     *            Transport protocol
     * @param syncObj
     *            Synchronization object to use as monitor
     * @param messageFormat
     *            Message format to use to exchange the messages (json/protobuf)
     * @param sessionId
     *            Id of the session
     * @param uri
     *            Uri to connect to
     * @param debugToken
     *            Authorization token
     * @param timeout
     *            Connection timeout for WebSocket connection
     * @param protocolVersion
     *            Protocol version of the client
     */
    public ClientConnection(
            final ITransport transport,
            final Object syncObj,
            final MessageFormat messageFormat,
            final String sessionId,
            final URI uri,
            final String debugToken,
            final int timeout,
            final int protocolVersion
    ) {
        // Delegates with locale ru-RU, which is sent as the Accept-Language header.
        this(
                transport,
                syncObj,
                messageFormat,
                sessionId,
                uri,
                debugToken,
                timeout,
                protocolVersion,
                "ru-RU"
        );
    }

    /**
     * Initialize Client Connection.
     *
     * @param transport
     *            Transport protocol
     * @param syncObj
     *            Synchronization object to use as monitor
     * @param messageFormat
     *            Message format to use to exchange the messages (json/protobuf)
     * @param sessionId
     *            Id of the session
     * @param uri
     *            Uri to connect to
     * @param debugToken
     *            Authorization token
     * @param timeout
     *            Connection timeout for WebSocket connection
     * @param protocolVersion
     *            Protocol version of the client
     * @param locale
     *            Available language for the server
     */
    public ClientConnection(
            final ITransport transport,
            final Object syncObj,
            final MessageFormat messageFormat,
            final String sessionId,
            final URI uri,
            final String debugToken,
            final int timeout,
            final int protocolVersion,
            final String locale
    ) {
        // Only these three are checked. messageFormat, uri and debugToken must also be non-null by
        // the time connect runs, because buildUrl and buildHeaders dereference them.
        G5Preconditions.checkArgumentNotNull(transport, "transport can't be null");
        G5Preconditions.checkArgumentNotNull(syncObj, "sync object can't be null");
        G5Preconditions.checkArgumentNotNull(sessionId, "sessionId can't be null");

        this.transport = transport;
        this.syncObj = syncObj;
        this.messageFormat = messageFormat;
        this.sessionId = sessionId;
        this.uri = uri;
        this.debugToken = debugToken;
        this.timeout = timeout;
        this.protocolVersion = protocolVersion;
        this.locale = locale;
    }

    /**
     * The query of uri is replaced, not merged. For example, a JSON format gives a query of
     * type=debugclient&format=json, while scheme, authority, path and fragment are kept.
     */
    private URI buildUrl() {
        String query = "type=debugclient" + "&format=" + messageFormat.toString().toLowerCase();
        try {
            return new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), query, uri.getFragment());
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Cached after the first call, so the pipeline and the transport receive the same header
     * instance.
     */
    private HttpHeaders buildHeaders() {
        if (headers != null) { // building headers once
            return headers;
        }

        final HashMap<String, String> result = new HashMap<>();

        result.put("X-Debug-SessionId", sessionId);
        result.put("X-Debug-Version", String.valueOf(protocolVersion));
        result.put(HttpHeaders.Names.ACCEPT_LANGUAGE, locale);

        // An empty token means no Authorization header is sent; a null token throws here.
        if (!debugToken.isEmpty()) {
            LOGGER.debug("Got authorization token from IDE.");
            LOGGER.debug("The debug server will receive authorization token in header ''{}''.",
                    HttpHeaders.Names.AUTHORIZATION);
            result.put(HttpHeaders.Names.AUTHORIZATION, debugToken);
        } else {
            LOGGER.debug("No authorization token provided by IDE. The debug server will not" +
                    " receive it.");
        }

        DefaultHttpHeaders headers = new DefaultHttpHeaders();
        result.forEach(headers::add);
        this.headers = headers;
        return headers;
    }

    private PipelineInitializer buildPipeline(
            IConnectionEventsConsumer connectionEventsConsumer
    ) {
        return new PipelineInitializer(
                syncObj,
                messageFormat,
                connectionEventsConsumer,
                buildUrl(),
                buildHeaders()
        );
    }

    @Override
    public void send(final Protocol.Message message) {
        // Before connect, a NettyTransport throws NotYetConnectedException here.
        transport.getChannel().writeAndFlush(message);
    }

    @Override
    public void close() {
        LOGGER.trace("Closing client transport to the debug server");
        // For netty transports this shuts down the event loop group and returns after a short
        // bounded wait.
        transport.close();
    }

    @Override
    public void connect(final IConnectionEventsConsumer connectionEventsConsumer) {
        // Prevent multiple connection in own context
        Preconditions.checkState(!isConnected, "You can't connect for the second time");

        // buildUrl runs twice, once inside buildPipeline and once here, and gives equal URIs both
        // times.
        transport.connect(buildPipeline(connectionEventsConsumer), buildUrl(), buildHeaders(), timeout);
        // Set only after transport.connect returns. If connect throws, the flag stays false and
        // connect may be called again.
        isConnected = true;
    }
}
