// Stand-in for the Facebook SDK's AccessToken: its token has the form "facebook-token:<user id>".
package com.facebook;

public class AccessToken {
    private final String token;

    public AccessToken(String userId) {
        token = "facebook-token:" + userId;
    }

    public String getToken() {
        return token;
    }
}
