// Stand-in for the Facebook SDK's AccessToken: the token string of a login. The current token is the
// Facebook account signed in on the device (set by a login, cleared by LoginManager.logOut).
package com.facebook;

public final class AccessToken {
    private static AccessToken current;
    private final String token;

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
