/*
 * An error of the cloud services client: a code that decides how callers recover, and a
 * description.
 */
package com.intel.common;

public class Error {

    public static enum Code { INTERNAL_ERROR, INVALID_PARAMETER, NO_TOKEN, INVALID_METHOD_SEQUENCES, SERVICE_UNAVAILABLE }

    private Code mCode;
    private String mDescription;

    public Error(Code code, String description) {
        this.mCode = code;
        this.mDescription = description;
    }

    public Code getCode() {
        return mCode;
    }

    public String getDescription() {
        return mDescription;
    }
}
