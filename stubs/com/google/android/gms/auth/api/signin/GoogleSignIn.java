// Stand-in for Google Sign-In: the sign-in result intent carries the chosen account as extras ("email", optional "photoUrl").
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {
    }

    /**
     * The activity argument is ignored here, while Play services builds the client for that
     * activity.
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra("email");
        if (email == null) return Task.forException(new ApiException(SIGN_IN_CANCELLED, "Sign in cancelled"));
        String photoUrl = data.getStringExtra("photoUrl");
        return Task.forResult(new GoogleSignInAccount(email,
                photoUrl == null ? null : Uri.parse(photoUrl)));
    }
}
