/**
 * Stand-in for the localization module that the debugger client requires.
 */
module com.e1c.g5i18n {
    exports com.e1c.g5.i18n;
}
