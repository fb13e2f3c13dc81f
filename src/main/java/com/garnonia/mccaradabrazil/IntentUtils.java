/*
 * Static helpers that turn links into intents and start them. View links go through startView,
 * which reports whether any app took the intent; openWithFallback and openUrl show a toast when
 * none does. sms links and the app's own screen links are built into intents by hand.
 */
package com.garnonia.mccaradabrazil;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/** Opens links in other apps. This is the Google Play build of the app. */
public class IntentUtils {
    /**
     * Always false here, so callers always use the Play paths.
     */
    public static boolean isAmazonStore() {
        return false;
    }

    public static boolean isNativeStore() {
        return false;
    }

    /** The value of the link's id= parameter, or "" when it has none. */
    public static String extractPackageName(String link) {
        // Prefixing a dummy base lets Uri parse a bare relative link for its query; for example
        // "details?id=a.b" gives "a.b".
        String id = Uri.parse("http://x/" + link).getQueryParameter("id");
        return id == null ? "" : id;
    }

    /** The store link of this build's own store for a Play sublink. */
    public static String getNativeStoreUrl(Context context, String sublink) {
        return "market://" + sublink;
    }

    /** Opens url, or fallbackUrl when no app opens url; a toast when neither opens. */
    public static void openWithFallback(Context context, String url, String fallbackUrl) {
        // The fallback is tried only when the first URL finds no app, and the toast shows only if
        // both fail.
        if (!startView(context, url) && !startView(context, fallbackUrl)) {
            Toast.makeText(context, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        }
    }

    /** Opens url in an app that views it; a toast when none does. */
    public static void openUrl(Context context, String url) {
        if (!startView(context, url)) {
            Toast.makeText(context, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A message to the recipients of an sms: or smsto: link (scheme), with the text of its
     * body= parameter, if any, filled in.
     */
    public static Intent createSmsIntent(Uri uri, String scheme) {
        // The encoded part is split so that a "%3F" inside a number is not taken as the query
        // start. For "sms:+123?body=hi" this gives recipients "+123" and query "body=hi".
        String[] parts = uri.getEncodedSchemeSpecificPart().split("\\?", 2);
        // Only the recipient part is decoded, after the split, and rebuilt under the caller's
        // scheme.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, Uri.decode(parts[0]), null));
        if (parts.length > 1) {
            // The query is parsed as a relative URI, and getQueryParameter decodes the body text,
            // so "body=a%20b" gives "a b".
            String body = Uri.parse("?" + parts[1]).getQueryParameter("body");
            if (body != null) {
                intent.putExtra("sms_body", body);
            }
        }
        return intent;
    }

    /**
     * Opens the screen of an andromo://Screen/page link: the app's activity named by the host,
     * given the path as the page to show. False when the app has no such screen.
     */
    public static boolean openInternalLink(Activity activity, Uri uri) {
        String screen = uri.getHost();
        if (screen == null || screen.isEmpty()) {
            return false;
        }
        // The class name is the app's package name plus the host, so host "Screen" names
        // "<package>.Screen".
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + screen);
        String page = uri.getPath();
        if (page != null && !page.isEmpty()) {
            intent.putExtra("com.garnonia.mccaradabrazil.NAVIGATION_PAGE", page);
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            // A host that names no activity in the app ends here rather than throwing.
            return false;
        }
    }

    private static boolean startView(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // startActivity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or Android
        // throws instead of starting the app.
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
