/**
 * Stand-in for the common utilities module that the debugger client requires.
 */
module com.e1c.g5rt.utils.common {
    exports com.e1c.g5rt.utils.common;
}
