/**
 * Stand-in for the annotations module that the debugger client requires.
 */
module com.e1c.annotations {
    exports com.e1c.annotations;
}
