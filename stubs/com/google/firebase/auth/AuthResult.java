// Stand-in for Firebase Auth's AuthResult.
package com.google.firebase.auth;

/**
 * Carries only the additional info; Firebase's AuthResult also gives the signed-in user and the
 * credential.
 */
public class AuthResult {
    private final AdditionalUserInfo additionalUserInfo;

    AuthResult(AdditionalUserInfo additionalUserInfo) {
        this.additionalUserInfo = additionalUserInfo;
    }

    public AdditionalUserInfo getAdditionalUserInfo() {
        return additionalUserInfo;
    }
}
