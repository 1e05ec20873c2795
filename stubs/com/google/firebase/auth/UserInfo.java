// Stand-in for Firebase Auth's UserInfo: one provider's id for a user.
package com.google.firebase.auth;

public class UserInfo {
    private final String uid;
    private final String providerId;

    UserInfo(String uid, String providerId) {
        this.uid = uid;
        this.providerId = providerId;
    }

    public String getUid() {
        return uid;
    }

    public String getProviderId() {
        return providerId;
    }
}
