/*
 * Checked exception declared by the enable and disable provider calls, carrying an optional
 * message and no cause.
 */
package com.intel.context.error;

/**
 * An StateProviderException exception occurs when an error occurs while enabling or
 * disabling a StateProvider
 */
public class StateProviderException extends Exception {
    private static final long serialVersionUID = -6973689755011871473L;

    public StateProviderException() { super(); }
    public StateProviderException(String message) { super(message); }
}
