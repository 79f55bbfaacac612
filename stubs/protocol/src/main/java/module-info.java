/**
 * Stand-in for the debugger protocol module that the debugger client requires.
 */
module com.e1c.g5rt.debugger.protocol {
    requires transitive com.google.protobuf;
    requires transitive io.netty.buffer;
    requires transitive io.netty.codec;
    requires transitive io.netty.codec.http;
    requires transitive io.netty.transport;
    requires com.google.protobuf.util;

    exports com.e1c.g5rt.debugger.protocol;
    exports com.e1c.g5rt.debugger.protocol.netty;
}
