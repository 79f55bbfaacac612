/*
 * Where an evaluation request comes from; the message builder maps it to the protocol enum.
 */
package com.e1c.g5rt.debugger.client;

public enum EvaluateContext {
    UNSPECIFIED,
    WATCH,
    HOVER
}
