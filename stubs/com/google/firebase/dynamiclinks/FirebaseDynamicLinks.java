// Stand-in for Firebase Dynamic Links (com.google.firebase.dynamiclinks): builds links and resolves the short ones made in this process.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseDynamicLinks {

    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();
    /** short link -> the deep link it was made for */
    private static final Map<String, Uri> SHORT_LINKS = new HashMap<>();

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }

    /**
     * The link the intent opens: for a short link made here, the deep link it was made for; for
     * any other link, the link itself. The result is null when the intent carries no link.
     */
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data == null) {
            return Tasks.forResult(null);
        }
        Uri link;
        synchronized (SHORT_LINKS) {
            link = SHORT_LINKS.get(data.toString());
        }
        return Tasks.forResult(new PendingDynamicLinkData(link != null ? link : data));
    }

    static void remember(Uri shortLink, Uri deepLink) {
        synchronized (SHORT_LINKS) {
            SHORT_LINKS.put(shortLink.toString(), deepLink);
        }
    }
}
