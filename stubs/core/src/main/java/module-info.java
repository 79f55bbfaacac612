/**
 * Stand-in for the runtime core module that the debugger client requires: the debug model types.
 */
module com.e1c.g5rt.core {
    exports com.e1c.g5rt.core.debug;
    exports com.e1c.g5rt.core.lang;
}
