/*
 * A token that sign-in handed out, with the kind of authentication it was obtained by.
 */
package com.intel.core;

public class AccessToken {

    public static enum AuthenticationType { THREE_LEGGED }

    private String mToken;
    private AuthenticationType mType;

    public AccessToken(String token, AuthenticationType type) {
        this.mToken = token;
        this.mType = type;
    }

    public String getToken() {
        return mToken;
    }

    public AuthenticationType getType() {
        return mType;
    }
}
