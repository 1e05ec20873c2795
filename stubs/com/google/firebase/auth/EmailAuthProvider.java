// Stand-in for Firebase Auth's EmailAuthProvider: an email and its password as a credential to link.
package com.google.firebase.auth;

public final class EmailAuthProvider {
    private EmailAuthProvider() {
    }

    public static AuthCredential getCredential(String email, String password) {
        AuthCredential credential = new AuthCredential("password", email);
        credential.password = password;
        return credential;
    }
}
