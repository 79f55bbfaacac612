/*
 * Client-facing debugger API that joins connection and breakpoint operations with target lookup,
 * start options and the client locale.
 */
package com.e1c.g5rt.debugger.client;

import java.util.Collection;
import java.util.Locale;

public interface IDebugClient extends IDebugClientConnection, IDebugClientBreakpoints {

    IDebugTarget getDebugTarget(String id);
    Collection<? extends IDebugTarget> getDebugTargets();
    void setStartOptions(DebuggingStartOptions options);
    Locale locale();

}
