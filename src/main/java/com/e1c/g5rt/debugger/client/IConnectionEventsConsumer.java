/*
 * Callbacks an IConnection delivers: connect, disconnect, each received message, and any error.
 */
package com.e1c.g5rt.debugger.client;

import com.e1c.g5rt.debugger.protocol.Protocol;

public interface IConnectionEventsConsumer {
    void onConnect();
    void onDisconnect();
    void onMessageReceive(Protocol.Message message);
    void onException(Throwable cause);
}
