/*
 * Classifies links by their parsed scheme and rewrites them for dialling or for display.
 */
package com.garnonia.mccaradabrazil;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/** Sorts and formats the links of the app's HTML pages. */
public class UrlUtils {
    /** The scheme of links that open another screen of this app. */
    static final String INTERNAL_SCHEME = "andromo";

    /** Whether uri opens another screen of this app (andromo://Screen/page). */
    public static boolean isInternalLink(Uri uri) {
        return INTERNAL_SCHEME.equals(uri.getScheme());
    }

    /** Whether uri is an http or https link. */
    public static boolean isWebLink(Uri uri) {
        String scheme = uri.getScheme();
        // Web schemes match in any case, so "HTTP" counts; the internal scheme must match exactly.
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /** The tel: link with the number's visual separators (spaces, dashes, brackets) taken out. */
    public static Uri toPhoneUri(Uri uri) {
        // Only the part after "tel:" is stripped: "tel:12-34 56" becomes "tel:123456".
        return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
    }

    /** The link as the user reads it, with its %-escapes decoded. */
    public static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** A web link without its http:// or https:// and its trailing slash. */
    public static String formatForDisplay(String url) {
        String shown = url.replaceFirst("^(?i)https?://", "");
        return shown.endsWith("/") ? shown.substring(0, shown.length() - 1) : shown;
    }
}
