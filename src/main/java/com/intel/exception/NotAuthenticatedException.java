/*
 * Thrown when a request needs a token that Auth does not hold.
 */
package com.intel.exception;

public class NotAuthenticatedException extends Exception {
    private static final long serialVersionUID = -2040391478271745412L;

    public NotAuthenticatedException(String message) { super(message); }
}
