/*
 * Thrown by the context service when a request has no token or the server refuses it.
 */
package com.intel.exception;

public class ContextException extends Exception {
    private static final long serialVersionUID = 3360519464734426231L;

    public ContextException(String message) { super(message); }
    public ContextException(String message, Throwable cause) { super(message, cause); }
}
