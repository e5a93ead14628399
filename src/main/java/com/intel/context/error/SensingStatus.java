/*
 * Status handed to ServiceCallback.onStatus and ListenerCallback.onStatus: a readable message and
 * the StatusCode that tells the failure apart.
 */
package com.intel.context.error;

public class SensingStatus {

    private String mMessage;
    private StatusCode mCode;

    public SensingStatus(String message, StatusCode code) {
        this.mMessage = message;
        this.mCode = code;
    }

    public String getMessage() {
        return mMessage;
    }

    public StatusCode getCode() {
        return mCode;
    }
}
