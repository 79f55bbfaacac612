/*
 * Transport to the debug server: connect with a consumer for its events, send messages, and close.
 */
package com.e1c.g5rt.debugger.client;

import com.e1c.g5rt.debugger.protocol.Protocol;

public interface IConnection {
    void connect(IConnectionEventsConsumer eventsConsumer);
    void send(Protocol.Message message);
    void close();
}
