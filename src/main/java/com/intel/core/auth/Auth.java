/*
 * Holds the access token and turns it into the Authorization header of each request. Sign-in
 * itself is a service this client does not hold: whatever signs the user in hands the token over
 * through setAccessToken.
 */
package com.intel.core.auth;

import com.intel.core.AccessToken;
import com.intel.exception.NotAuthenticatedException;

public class Auth {

    private AccessToken mAccessToken = null;

    public synchronized void setAccessToken(AccessToken accessToken) {
        this.mAccessToken = accessToken;
    }

    /**
     * The Authorization header value for the token held of the given type.
     */
    public synchronized String getAuthorization(AccessToken.AuthenticationType type) throws NotAuthenticatedException {
        if (mAccessToken == null || mAccessToken.getType() != type) {
            throw new NotAuthenticatedException("No " + type + " access token");
        }
        return "Bearer " + mAccessToken.getToken();
    }
}
