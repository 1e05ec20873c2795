// Stand-in for Firebase Auth: keeps the accounts in this process (email/password, provider credentials, custom tokens, anonymous).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    public interface IdTokenListener {
        void onIdTokenChanged(FirebaseAuth auth);
    }

    private static final FirebaseAuth instance = new FirebaseAuth();

    private final Map<String, FirebaseUser> usersByEmail = new HashMap<>();
    // "providerId:provider's user id" (custom tokens: "custom:token") -> user
    private final Map<String, FirebaseUser> usersByProvider = new HashMap<>();
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile FirebaseUser currentUser;
    // signs the ID tokens (Google's signing keys stand for it): new in each process
    private final byte[] tokenKey = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public String getUid() {
        FirebaseUser user = currentUser;
        return user == null ? null : user.getUid();
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        listener.onAuthStateChanged(this);
    }

    // The stand-in's ID tokens don't expire: they change only with the user
    public void addIdTokenListener(IdTokenListener listener) {
        addAuthStateListener(listener::onIdTokenChanged);
    }

    // The server's check of an ID token (the Admin SDK's verifyIdToken(token).getUid()): the user it names, or null
    public String verifyIdToken(String idToken) {
        // The token is the uid, a dot and an HMAC of the uid under this process's key, unlike
        // Firebase's signed JWTs; a token with no dot or an empty uid gives null.
        int dot = idToken.lastIndexOf('.');
        String uid = dot < 0 ? "" : idToken.substring(0, dot);
        boolean valid = dot > 0 && MessageDigest.isEqual(idToken(uid).getBytes(StandardCharsets.UTF_8), idToken.getBytes(StandardCharsets.UTF_8));
        return valid ? uid : null;
    }

    // An ID token: the uid and its signature
    String idToken(String uid) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(tokenKey, "HmacSHA256"));
            return uid + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(uid.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Any email string and any password are accepted, where Firebase rejects badly formed emails
     * and passwords under six characters; errors here are plain Exceptions, not
     * FirebaseAuthException subclasses.
     */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        FirebaseUser user;
        synchronized (this) {
            String key = email.toLowerCase(Locale.ROOT);
            if (usersByEmail.containsKey(key))
                return Task.forException(emailInUse());
            user = new FirebaseUser(newUid(), email, false, false);
            user.password = password;
            user.providerData.add(new UserInfo(email, "password"));
            usersByEmail.put(key, user);
        }
        return signIn(user, true);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user;
        synchronized (this) {
            user = usersByEmail.get(email.toLowerCase(Locale.ROOT));
        }
        if (user == null) return Task.forException(noSuchUser());
        if (!user.password.equals(password))
            return Task.forException(new Exception("The password is invalid or the user does not have a password."));
        return signIn(user, false);
    }

    /**
     * No email is sent; the call only checks that an account exists for the address.
     */
    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        if (!usersByEmail.containsKey(email.toLowerCase(Locale.ROOT))) return Task.forException(noSuchUser());
        return Task.forResult(null);
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        FirebaseUser user;
        boolean isNew;
        synchronized (this) {
            user = usersByProvider.get(credential.key());
            isNew = user == null;
            if (isNew) {
                user = new FirebaseUser(newUid(), null, true, false);
                user.providerData.add(new UserInfo(credential.providerUid(), credential.providerId));
                usersByProvider.put(credential.key(), user);
            }
        }
        return signIn(user, isNew);
    }

    // A custom token names the user it signs in: the token is that user's uid.
    public Task<AuthResult> signInWithCustomToken(String token) {
        FirebaseUser user;
        boolean isNew;
        synchronized (this) {
            user = usersByProvider.get("custom:" + token);
            isNew = user == null;
            if (isNew) {
                user = new FirebaseUser(token, null, true, false);
                usersByProvider.put("custom:" + token, user);
            }
        }
        return signIn(user, isNew);
    }

    public Task<AuthResult> signInAnonymously() {
        // Each call makes a new user, even when an anonymous user is already signed in, whereas
        // Firebase returns that signed-in anonymous user.
        return signIn(new FirebaseUser(newUid(), null, false, true), true);
    }

    public void signOut() {
        currentUser = null;
        notifyListeners();
    }

    synchronized Task<AuthResult> link(FirebaseUser user, AuthCredential credential) {
        boolean email = credential.password != null;
        FirebaseUser owner = email ? usersByEmail.get(credential.providerUid().toLowerCase(Locale.ROOT)) : usersByProvider.get(credential.key());
        if (owner != null && owner != user)
            return Task.forException(email ? emailInUse() : new Exception("This credential is already associated with a different user account."));
        for (UserInfo info : user.providerData) {
            if (info.getProviderId().equals(credential.providerId))
                return Task.forException(new Exception("User has already been linked to the given provider."));
        }
        if (email) {
            user.email = credential.providerUid();
            user.password = credential.password;
            usersByEmail.put(user.email.toLowerCase(Locale.ROOT), user);
        }
        user.providerData.add(new UserInfo(credential.providerUid(), credential.providerId));
        user.anonymous = false;
        usersByProvider.put(credential.key(), user);
        return Task.forResult(new AuthResult(new AdditionalUserInfo(true)));
    }

    private Task<AuthResult> signIn(FirebaseUser user, boolean isNew) {
        currentUser = user;
        notifyListeners();
        return Task.forResult(new AuthResult(new AdditionalUserInfo(isNew)));
    }

    /**
     * Listeners run on the calling thread; Firebase calls them on the main thread.
     */
    private void notifyListeners() {
        for (AuthStateListener listener : listeners) listener.onAuthStateChanged(this);
    }

    private static String newUid() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 28);
    }

    private static Exception emailInUse() {
        return new Exception("The email address is already in use by another account.");
    }

    private static Exception noSuchUser() {
        return new Exception("There is no user record corresponding to this identifier. The user may have been deleted.");
    }
}
