// Stand-in for Firebase Dynamic Links: builds links from their parts and reads the link an intent carries; short links are kept in this process.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;
import com.google.android.gms.tasks.Task;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks instance = new FirebaseDynamicLinks();

    // short link -> long link
    final Map<String, String> shortLinks = new ConcurrentHashMap<>();

    public static FirebaseDynamicLinks getInstance() {
        return instance;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder(this);
    }

    // The intent's data is a short link made here, a long link (its "link" parameter is the deep link) or the deep link itself.
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data == null) return Task.forResult(null);
        String longLink = shortLinks.get(data.toString());
        Uri link = longLink != null ? Uri.parse(longLink) : data;
        String deepLink = link.isHierarchical() ? link.getQueryParameter("link") : null;
        return Task.forResult(new PendingDynamicLinkData(deepLink != null ? Uri.parse(deepLink) : link));
    }
}
