/*
 * A REST call answered with an error: the HTTP code and the server's message.
 */
package com.intel.exception;

public class RestException extends Exception {
    private static final long serialVersionUID = 8216839105562405913L;

    private int mCode;

    public RestException(int code, String message) {
        super(message);
        this.mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
