// Stand-in for Google Sign-In's GoogleSignInAccount: the chosen account and its id token.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {
    private final String email;
    private final Uri photoUrl;

    GoogleSignInAccount(String email, Uri photoUrl) {
        this.email = email;
        this.photoUrl = photoUrl;
    }

    public String getIdToken() {
        return "google-id-token:" + email;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }
}
