// Stand-in for Firebase Auth's AuthCredential: a provider's token; the provider's user id is the part after its last ':'.
package com.google.firebase.auth;

public class AuthCredential {
    final String providerId;
    private final String token;
    String password; // email credentials only

    AuthCredential(String providerId, String token) {
        this.providerId = providerId;
        this.token = token;
    }

    String providerUid() {
        return token.substring(token.lastIndexOf(':') + 1);
    }

    String key() {
        return providerId + ":" + providerUid();
    }
}
