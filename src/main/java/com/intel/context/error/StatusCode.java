/*
 * Outcome codes for service operations; NO_ERROR means success, and GENERIC_ERROR covers failures
 * that match no more specific code.
 */
package com.intel.context.error;

public enum StatusCode {

    // No error...
    NO_ERROR,

    // There is an error with the Platform Intelligence Service
    SERVICE_START_ERROR,

    // Identity token is missing
    SERVICE_SECURITY_ERROR,

    // Platform Intelligence Service already registered for another application
    SERVICE_BOUND_ERROR,

    TOKEN_ERROR,

    SERVICE_UNAVAILABLE_ERROR,

    GENERIC_SERVICE_ERROR,

    // Unexpected generic error
    GENERIC_ERROR

}
