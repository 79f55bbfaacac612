/*
 * Lets the caller check whether a debugging session is attached and detach from it.
 */
package com.e1c.g5rt.debugger.client;

public interface IDebugClientConnection {

    boolean isAttached();

    /**
     * Closes debugging session.
     */
    void detach();

}
