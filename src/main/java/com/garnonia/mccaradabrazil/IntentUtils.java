package com.garnonia.mccaradabrazil;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/** Opens links in other apps. This is the Google Play build of the app. */
public class IntentUtils {
    public static boolean isAmazonStore() {
        return false;
    }

    public static boolean isNativeStore() {
        return false;
    }

    /** The value of the link's id= parameter, or "" when it has none. */
    public static String extractPackageName(String link) {
        String id = Uri.parse("http://x/" + link).getQueryParameter("id");
        return id == null ? "" : id;
    }

    /** The store link of this build's own store for a Play sublink. */
    public static String getNativeStoreUrl(Context context, String sublink) {
        return "market://" + sublink;
    }

    /** Opens url, or fallbackUrl when no app opens url; a toast when neither opens. */
    public static void openWithFallback(Context context, String url, String fallbackUrl) {
        if (!startView(context, url) && !startView(context, fallbackUrl)) {
            Toast.makeText(context, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean startView(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
