package com.garnonia.mccaradabrazil;

import android.net.Uri;

/** Builds the data of the intents that hand a page's links to other apps. */
public class IntentFactory {
    /**
     * The link as the intent's data, its scheme in lower case as intent filters expect. The key
     * is a constant the callers pass (5432, 5418, 5383); the link does not depend on it.
     */
    public static Uri buildUri(Uri uri, int key) {
        return uri.normalizeScheme();
    }

    /** The link that another app opens for uri; a link without a scheme can't be handed on. */
    public static Uri toExternalUri(Uri uri) {
        // A relative link such as "page.html" has no scheme and throws IllegalArgumentException
        // instead of yielding an intent that no app would accept.
        if (uri.getScheme() == null) {
            throw new IllegalArgumentException("no scheme: " + uri);
        }
        return uri.normalizeScheme();
    }
}
