/*
 * Bundles a DebugServerStandIn, a ClientConnection over a chosen transport, a DebugClient and a
 * RecordingEventConsumer, so a test can play the server side. A test pushes messages to the client
 * with receive, reads what the client sent with sent, and reads the IDE's events from ide. close
 * shuts the connection first and then the server.
 */
package com.e1c.g5rt.debugger.client;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.e1c.g5rt.debugger.client.connection.ClientConnection;
import com.e1c.g5rt.debugger.client.connection.ITransport;
import com.e1c.g5rt.debugger.client.connection.WebTransport;
import com.e1c.g5rt.debugger.protocol.Protocol;
import com.e1c.g5rt.debugger.server.DebugServerStandIn;

import java.net.URI;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * A client wired to the stand-in debug server as a caller wires it, with a recording IDE.
 */
final class ClientSession implements AutoCloseable {

    final DebugServerStandIn server;
    final ITransport transport;
    final RecordingEventConsumer ide = new RecordingEventConsumer();
    final ClientConnection connection;
    final DebugClient client;

    /**
     * A web connection in JSON to a new server, attached.
     */
    static ClientSession attached() throws InterruptedException {
        return attached("", MessageFormat.JSON);
    }

    /**
     * A web connection in the given format to a new server that asks for the given token, attached.
     */
    static ClientSession attached(String token, MessageFormat format) throws InterruptedException {
        // Builds, connects and waits for onAttached, so callers always start from an attached
        // client.
        DebugServerStandIn server = new DebugServerStandIn(token);
        ClientSession session = new ClientSession(server, new WebTransport(), server.uri(), format, token);
        session.connect();
        session.ide.next("onAttached");
        return session;
    }

    /**
     * The constructor only builds the session; connecting is left to connect. That lets a test
     * point the session at a failing or silent address and then watch the resulting error.
     */
    ClientSession(DebugServerStandIn server, ITransport transport, URI uri, MessageFormat format, String token) {
        this.server = server;
        this.transport = transport;
        // session-1 is the id that ConnectionTest expects in the X-Debug-SessionId handshake
        // header.
        this.connection = new ClientConnection(transport, new Object(), format, "session-1", uri, token, 5);
        this.client = new DebugClient(ide, DebugClient.createAgentsManager(connection, Locale.ENGLISH));
    }

    void connect() {
        connection.connect(client);
    }

    /**
     * The next message the client sent to the server.
     */
    Protocol.Message sent() throws InterruptedException {
        // Fails the test instead of returning null when nothing arrives within 5 s.
        Protocol.Message message = server.takeMessage(5, TimeUnit.SECONDS);
        assertNotNull(message, "the client sent nothing");
        return message;
    }

    /**
     * The server hands the client a message from the given sender.
     */
    void receive(String senderId, Protocol.Message.Builder message) {
        // The sender id is set here, so callers build only the payload.
        server.send(message.setSenderId(senderId).build());
    }

    @Override
    public void close() {
        connection.close();
        server.close();
    }
}
