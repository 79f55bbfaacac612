/**
 * Declares the debugger client module: the libraries it reads and the three packages it exports;
 * annotations reach its readers through requires transitive.
 */
module com.e1c.g5rt.debugger.client {
    requires streamsupport;
    requires io.netty.codec.http;
    requires io.netty.transport;
    requires io.netty.handler;
    requires com.google.common;
    requires com.google.protobuf;
    requires org.slf4j;
    requires transitive com.e1c.annotations;
    requires com.e1c.g5rt.core;
    requires com.e1c.g5rt.debugger.protocol;
    requires com.e1c.g5i18n;
    requires java.management;
    requires com.e1c.g5rt.utils.common;

    exports com.e1c.g5rt.debugger.client.connection;
    exports com.e1c.g5rt.debugger.client.logging;
    exports com.e1c.g5rt.debugger.client;

    // Lets the i18n module reach this package, including non-public members, by reflection at run
    // time.
    opens com.e1c.g5rt.debugger.client to com.e1c.g5i18n;
}
