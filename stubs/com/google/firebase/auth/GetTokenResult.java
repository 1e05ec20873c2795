// Stand-in for Firebase Auth's GetTokenResult: the user's ID token, signed by the FirebaseAuth stand-in.
package com.google.firebase.auth;

public class GetTokenResult {
    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
