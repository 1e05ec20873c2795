// Stand-in for Firebase Auth's FirebaseUser: one account kept by the FirebaseAuth stand-in.
package com.google.firebase.auth;

import android.net.Uri;
import com.google.android.gms.tasks.Task;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseUser {
    private final String uid;
    String email;
    private final boolean emailVerified;
    boolean anonymous;
    String password;
    final List<UserInfo> providerData = new CopyOnWriteArrayList<>();

    FirebaseUser(String uid, String email, boolean emailVerified, boolean anonymous) {
        this.uid = uid;
        this.email = email;
        this.emailVerified = emailVerified;
        this.anonymous = anonymous;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    // The providers give no profile to the stand-in: there is no display name or photo.
    public String getDisplayName() {
        return null;
    }

    public Uri getPhotoUrl() {
        return null;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public List<? extends UserInfo> getProviderData() {
        return providerData;
    }

    /**
     * forceRefresh is ignored: within one process the same uid always gives the same token.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Task.forResult(new GetTokenResult(FirebaseAuth.getInstance().idToken(uid)));
    }

    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        return FirebaseAuth.getInstance().link(this, credential);
    }
}
