package com.altarel.rpplayer.http.core;

/**
 * Holds the values of the cloud requests' Authorization header: the Basic credential that sign-in
 * and sign-up send, and the signed-in user's token.
 */
public class Authorization {

    public enum AuthorizationType {
        Basic,
        Bearer
    }

    private static final Authorization mInstance = new Authorization();

    /**
     * Volatile, so a value set on one thread is seen by whichever thread builds the next request.
     */
    private volatile String mAuthorization;
    private volatile String mAuthorizationToken;

    private Authorization() {
    }

    public static Authorization getInstance() {
        return mInstance;
    }

    /**
     * Replaces the credential sent while no user is signed in, e.g. Basic with base64(email:password).
     */
    public void setAuthorization(AuthorizationType type, String credentials) {
        mAuthorization = headerValue(type, credentials);
    }

    /**
     * The header value for requests made while no user is signed in, e.g. "Basic &lt;base64&gt;".
     */
    public String getAuthorization() {
        return mAuthorization;
    }

    public void setAuthorizationToken(String userToken) {
        mAuthorizationToken = headerValue(AuthorizationType.Bearer, userToken);
    }

    /**
     * The header value for the signed-in user's requests: "Bearer &lt;user token&gt;".
     */
    public String getAuthorizationToken() {
        return mAuthorizationToken;
    }

    public void removeAll() {
        mAuthorization = null;
        mAuthorizationToken = null;
    }

    private static String headerValue(AuthorizationType type, String value) {
        // Null or empty gives null, never a bare "Bearer ". For example, (Bearer, "abc") gives
        // "Bearer abc". The constant's name is the header scheme, so its spelling matters.
        return value == null || value.isEmpty() ? null : type.name() + " " + value;
    }
}
