/*
 * Covers the connection life cycle against DebugServerStandIn. It checks the handshake URI and
 * headers, traffic in each MessageFormat, an in-VM transport and TLS host checks. It also covers
 * three failure cases: nothing listening, a silent peer and a wrong token. Finally it covers
 * detach and a dropped link. Some failures surface as a thrown DebugServerConnectionException from
 * connect, others as an onConnectionError event, and each test asserts the path its case takes.
 */
package com.e1c.g5rt.debugger.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5.i18n.G5I18nActionTemplate;
import com.e1c.g5rt.debugger.client.connection.LocalTransport;
import com.e1c.g5rt.debugger.client.connection.WebTransport;
import com.e1c.g5rt.debugger.protocol.DebuggerException;
import com.e1c.g5rt.debugger.protocol.Protocol;
import com.e1c.g5rt.debugger.server.DebugServerStandIn;

import io.netty.handler.codec.http.HttpHeaders;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * J1-J6: connecting to the stand-in debug server, message formats, failures, detach and disconnect.
 */
class ConnectionTest {

    /**
     * Proves traffic in both directions. An outbound SetFunctionBreakpoints reaches the server
     * even with no agent attached, and an inbound SessionClosed becomes onSessionShutdown.
     */
    private static void exchangeOneMessageEachWay(ClientSession session) throws InterruptedException {
        session.client.setFunctionBreakpoints(new String[] { "Main" });
        assertEquals(List.of("Main"), session.sent().getSetFunctionBreakpoints().getPatternList());

        session.receive("server", Protocol.Message.newBuilder().setSessionClosed(Protocol.SessionClosed.getDefaultInstance()));
        session.ide.next("onSessionShutdown");
    }

    @Test
    void connectsOverWebSocketWithTheHandshakeHeaders() throws InterruptedException {
        // The server demands "secret" and the client sends the same token, so the handshake
        // succeeds.
        try (ClientSession session = ClientSession.attached("secret", MessageFormat.JSON)) {
            assertTrue(session.client.isAttached());

            // The message format appears in the query, for example format=json here and
            // format=protobuf for the in-VM case below.
            assertEquals("/debugger?type=debugclient&format=json", session.server.lastHandshakeUri());
            HttpHeaders headers = session.server.lastHandshakeHeaders();
            assertEquals("session-1", headers.get("X-Debug-SessionId"));
            assertEquals("22", headers.get("X-Debug-Version"));
            // The test expects ru-RU even though the agents manager was created with
            // Locale.ENGLISH.
            assertEquals("ru-RU", headers.get("Accept-Language"));
            // The token goes out unchanged as the Authorization header.
            assertEquals("secret", headers.get("Authorization"));
        }
    }

    @ParameterizedTest
    @EnumSource(MessageFormat.class)
    void messagesGoBothWaysInEachFormat(MessageFormat format) throws InterruptedException {
        try (ClientSession session = ClientSession.attached("", format)) {
            exchangeOneMessageEachWay(session);
        }
    }

    @Test
    void connectsInsideTheVirtualMachine() throws InterruptedException {
        // LocalTransport reaches the server through server.localAddress(), so the URI below has no
        // port. Only its path shows up in the handshake.
        DebugServerStandIn server = new DebugServerStandIn("");
        URI uri = URI.create("ws://localhost/debugger");
        try (ClientSession session = new ClientSession(server, new LocalTransport(server.localAddress()), uri,
            MessageFormat.PROTOBUF, "")) {
            session.connect();
            session.ide.next("onAttached");
            assertEquals("/debugger?type=debugclient&format=protobuf", server.lastHandshakeUri());
            exchangeOneMessageEachWay(session);
        }
    }

    @ParameterizedTest
    @ValueSource(strings = { "ip:127.0.0.1,dns:localhost", "dns:other.example" })
    void connectsOverTlsOnlyToTheHostTheCertificateNames(String names, @TempDir Path directory) throws Exception {
        // keytool writes a self-signed RSA key pair whose subject alternative names come from the
        // parameter. The test fails unless keytool exits with 0 within 60 s.
        String keyStore = directory.resolve("server.p12").toString();
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
            "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
            "-dname", "CN=localhost", "-ext", "san=" + names,
            "-storetype", "PKCS12", "-keystore", keyStore, "-storepass", "changeit").inheritIO().start();
        assertTrue(keytool.waitFor(60, TimeUnit.SECONDS) && keytool.exitValue() == 0);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream stream = new FileInputStream(keyStore)) {
            store.load(stream, "changeit".toCharArray());
        }
        PrivateKey key = (PrivateKey) store.getKey("server", "changeit".toCharArray());
        X509Certificate certificate = (X509Certificate) store.getCertificate("server");

        // These properties point the default trust store at the generated key store, so the client
        // accepts the self-signed certificate. The finally block clears them again.
        System.setProperty("javax.net.ssl.trustStore", keyStore);
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        DebugServerStandIn server = new DebugServerStandIn("", key, certificate);
        try (ClientSession session = new ClientSession(server, new WebTransport(), server.uri(), MessageFormat.JSON, "")) {
            assertEquals("wss://127.0.0.1", server.uri().toString().substring(0, 15));
            session.connect();
            if (names.contains("127.0.0.1")) {
                session.ide.next("onAttached");
                exchangeOneMessageEachWay(session);
            } else {
                session.ide.next("onConnectionError");
                assertFalse(session.client.isAttached());
            }
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            System.clearProperty("javax.net.ssl.trustStoreType");
        }
    }

    @Test
    void connectingToNothingGivesTheLocalizedError() throws Exception {
        int freePort;
        // Binding port 0 picks a free port, and closing the socket right away leaves nothing
        // listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        DebugServerStandIn server = new DebugServerStandIn("");
        URI nowhere = URI.create("ws://127.0.0.1:" + freePort + "/debugger");
        try (ClientSession session = new ClientSession(server, new WebTransport(), nowhere, MessageFormat.JSON, "")) {
            // A lambda cannot assign a local variable, so the one-element array carries the
            // exception out of executeWithLocale.
            DebugServerConnectionException[] error = new DebugServerConnectionException[1];
            // Here connect throws at once rather than reporting through the IDE. The message is
            // read under the English locale.
            G5I18nActionTemplate.executeWithLocale(Locale.ENGLISH,
                () -> error[0] = assertThrows(DebugServerConnectionException.class, session::connect));
            assertTrue(error[0].getMessage().startsWith("Error occurred on connection with the debugger on the server ("),
                error[0].getMessage());
            assertFalse(session.client.isAttached());
        }
    }

    @Test
    void silentServerGivesAConnectionErrorOnHandshakeTimeout() throws Exception {
        DebugServerStandIn server = new DebugServerStandIn("");
        // The socket accepts TCP connections with a backlog of 1 but never answers the WebSocket
        // handshake. connect therefore returns normally, and the failure arrives later as an
        // onConnectionError carrying a DebugServerConnectionException.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            ClientSession session = new ClientSession(server, new WebTransport(),
                URI.create("ws://127.0.0.1:" + silent.getLocalPort() + "/debugger"), MessageFormat.JSON, "")) {
            session.connect();
            assertInstanceOf(DebugServerConnectionException.class, session.ide.next("onConnectionError").argument(0));
            assertFalse(session.client.isAttached());
        }
    }

    @Test
    void wrongTokenIsReportedAndEmptyTokenIsNotSent() throws InterruptedException {
        DebugServerStandIn server = new DebugServerStandIn("secret");
        try (ClientSession session = new ClientSession(server, new WebTransport(), server.uri(), MessageFormat.JSON, "wrong")) {
            session.connect();
            // The rejected handshake reaches the IDE as a DebuggerException whose message contains
            // the HTTP status 401.
            Object error = session.ide.next("onConnectionError").argument(0);
            assertInstanceOf(DebuggerException.class, error);
            assertTrue(((DebuggerException) error).getMessage().contains("401"), ((DebuggerException) error).getMessage());
            assertFalse(session.client.isAttached());
        }

        // ClientSession.attached() uses an empty token, and the server then sees no Authorization
        // header at all.
        try (ClientSession session = ClientSession.attached()) {
            assertFalse(session.server.lastHandshakeHeaders().contains("Authorization"));
        }
    }

    @Test
    void detachNotifiesOnceAndClosesTheConnection() throws InterruptedException {
        try (ClientSession session = ClientSession.attached()) {
            session.client.detach();
            session.ide.next("onDetached");
            assertFalse(session.client.isAttached());
            // Detaching also closes the transport's channel, which is awaited for up to 5 s.
            assertTrue(session.transport.getChannel().closeFuture().await(5, TimeUnit.SECONDS));

            // A second detach raises nothing; poll waits 300 ms and gets null.
            session.client.detach();
            assertNull(session.ide.poll());
        }
    }

    @Test
    void serverDroppingTheLinkGivesDisconnect() throws InterruptedException {
        try (ClientSession session = ClientSession.attached()) {
            // A link closed by the server side becomes onDisconnect and leaves the client
            // detached.
            session.server.dropClient();
            session.ide.next("onDisconnect");
            assertFalse(session.client.isAttached());
        }
    }
}
