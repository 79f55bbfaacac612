/*
 * Runs one complete debugging session in a single process, with no real agent or IDE.
 * DebugServerStandIn listens, a ClientConnection carries the DebugClient's traffic to it, and
 * PrintingEventConsumer takes the IDE's place. The main thread alternates between two kinds of
 * step. Either the server sends an agent or target message and the thread blocks in await until
 * the client raises the matching event, or the thread reads what the client sent back with
 * takeFromClient. Each await must name the very next event the client raises, so moving a step
 * changes which names must be awaited.
 */
package com.e1c.g5rt.debugger.example;

import com.e1c.g5rt.core.debug.BreakpointInfo;
import com.e1c.g5rt.debugger.client.DebugClient;
import com.e1c.g5rt.debugger.client.IDebugTarget;
import com.e1c.g5rt.debugger.client.MessageFormat;
import com.e1c.g5rt.debugger.client.StackFrameInfo;
import com.e1c.g5rt.debugger.client.connection.ClientConnection;
import com.e1c.g5rt.debugger.client.connection.WebTransport;
import com.e1c.g5rt.debugger.protocol.Protocol;
import com.e1c.g5rt.debugger.server.DebugServerStandIn;
import com.google.protobuf.TextFormat;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Wires the debugger client to the stand-in debug server as an IDE would, sets a breakpoint, and plays
 * one agent through the server: the agent attaches, its target stops at the breakpoint with a
 * two-frame stack, resumes, exits and detaches.
 */
public final class Example {

    /**
     * Target messages are sent with TARGET_ID as their sender, while DebugTargetStarted names
     * AGENT_ID; that is how the target is tied to its agent. MODULE_ID is the module of the
     * breakpoint and of every frame.
     */
    private static final String AGENT_ID = "agent-1";
    private static final String TARGET_ID = "target-1";
    private static final String MODULE_ID = "module-1";

    public static void main(String[] args) throws InterruptedException {
        // Try-with-resources closes the server last, after connection.close() at the end of the
        // block.
        try (DebugServerStandIn server = new DebugServerStandIn("")) {
            PrintingEventConsumer ide = new PrintingEventConsumer();
            ClientConnection connection = new ClientConnection(new WebTransport(), new Object(), MessageFormat.JSON,
                "example-session", server.uri(), "", 10);
            DebugClient client = new DebugClient(ide, DebugClient.createAgentsManager(connection, Locale.ENGLISH));
            System.out.println("connecting to " + server.uri());
            // connect only starts the link; onAttached must be awaited before the client is asked
            // for anything.
            connection.connect(client);
            ide.await("onAttached");

            // The breakpoint is set before any agent exists. The client still answers with
            // onSetBreakpointsResponse and keeps the breakpoint for agents that attach later.
            client.setBreakpoints(1, MODULE_ID, new BreakpointInfo[] { new BreakpointInfo(MODULE_ID, 12, "", "", 0, 0) });
            ide.await("onSetBreakpointsResponse");

            server.send(fromAgent(AGENT_ID).setDebugAgentAttached(Protocol.DebugAgentAttached.newBuilder()
                .setAgentId(AGENT_ID).setType(Protocol.DebugAgentType.Server)).build());
            // When an agent attaches, the client first sends it the stored settings (here the
            // SetBreakpoints for MODULE_ID) and only then sends Start. Messages are therefore
            // drained and printed until the START payload appears.
            Protocol.Message sent;
            do {
                sent = takeFromClient(server);
            } while (sent.getPayloadCase() != Protocol.Message.PayloadCase.START);
            ide.await("onDebugAgentAttached");

            server.send(fromAgent(TARGET_ID).setDebugTargetStarted(
                Protocol.DebugTargetStarted.newBuilder().setAgentId(AGENT_ID)).build());
            ide.await("onDebugTargetStarted");
            server.send(fromAgent(TARGET_ID).setDebugTargetStopped(Protocol.DebugTargetStopped.newBuilder()
                .setReason(Protocol.DebugTargetStopped.Reason.Breakpoint)
                .setCallStack(Protocol.CallStack.newBuilder()
                    .addFrame(frame("Print", 12))
                    .addFrame(frame("Main", 3)))).build());
            ide.await("onDebugTargetStopped");

            // The target is looked up by the sender id its DebugTargetStarted message carried.
            IDebugTarget target = client.getDebugTarget(TARGET_ID);
            for (StackFrameInfo frame : target.getFrames()) {
                System.out.println("  frame " + frame.getId() + ": " + frame.getModuleName() + "." + frame.getMethod()
                    + ", line " + frame.getLineNumber());
            }
            // resume only sends a Resume command, which takeFromClient consumes. The target counts
            // as running only once the server's DebugTargetResumed arrives below.
            target.resume();
            takeFromClient(server);

            server.send(fromAgent(TARGET_ID).setDebugTargetResumed(Protocol.DebugTargetResumed.getDefaultInstance()).build());
            ide.await("onDebugTargetResumed");
            server.send(fromAgent(TARGET_ID).setDebugTargetExited(Protocol.DebugTargetExited.getDefaultInstance()).build());
            ide.await("onDebugTargetExited");
            server.send(fromAgent(AGENT_ID).setDebugAgentDetached(
                Protocol.DebugAgentDetached.newBuilder().setAgentId(AGENT_ID)).build());
            ide.await("onDebugAgentDetached");

            // detach raises onDetached. The connection is closed after that, and the server is
            // closed when the try block ends.
            client.detach();
            ide.await("onDetached");
            connection.close();
        }
    }

    /**
     * Every message in this example comes from the agent or target side, so only the sender id is
     * preset.
     */
    private static Protocol.Message.Builder fromAgent(String senderId) {
        return Protocol.Message.newBuilder().setSenderId(senderId);
    }

    /**
     * Every frame is in MODULE_ID of CommonModule Example; only the method name and line vary.
     */
    private static Protocol.StackFrame.Builder frame(String method, int line) {
        return Protocol.StackFrame.newBuilder()
            .setDebugModuleId(MODULE_ID)
            .setModuleName(Protocol.QName.newBuilder().setNamespace("CommonModule").setName("Example"))
            .setMethod(method)
            .setLineNumber(line);
    }

    /**
     * Waits at most 10 s and throws instead of returning null, so a client that stays silent stops
     * the run. Each message is printed with its payload case and TextFormat's one-line form.
     */
    private static Protocol.Message takeFromClient(DebugServerStandIn server) throws InterruptedException {
        Protocol.Message message = server.takeMessage(10, TimeUnit.SECONDS);
        if (message == null) {
            throw new IllegalStateException("the client sent nothing");
        }
        System.out.println("agent <- " + message.getPayloadCase() + " " + TextFormat.shortDebugString(message));
        return message;
    }

    private Example() {
    }
}
