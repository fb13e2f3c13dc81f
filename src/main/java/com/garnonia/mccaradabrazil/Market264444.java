/*
 * Opens the store link held in the Market264444_sublink resource, choosing the store branch by
 * what IntentUtils reports, trying an app URI with a web URL as fallback.
 */
package com.garnonia.mccaradabrazil;

import android.content.Context;
import android.widget.Toast;

public class Market264444 {
    public Market264444() {
        super();
    }

    public void runIntent(Context context) {
        String gPlayUrl = context.getApplicationContext().getResources().getString(R.string.Market264444_sublink);
        if(IntentUtils.isAmazonStore()) {
            String packageName = IntentUtils.extractPackageName(gPlayUrl);
            // An empty extracted package name means no store link can be built, so only a toast is
            // shown.
            if (packageName.length() > 0) {
                String amzUrl = "amzn://apps/" + packageName;
                String webUrl = "http://www.amazon.com/gp/mas/dl/" + packageName;
                IntentUtils.openWithFallback(context, amzUrl, webUrl);
                return;
            }

            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
        else if (IntentUtils.isNativeStore()) {
            String nativeUrl = IntentUtils.getNativeStoreUrl(context, gPlayUrl);
            // Nothing happens when no native store URL is available.
            if (nativeUrl != null && !nativeUrl.equals("")) {
                IntentUtils.openWithFallback(context, nativeUrl, nativeUrl);
            }
        }
        else {
            String marketUrl = "market://" + gPlayUrl;
            String webUrl = null;
            // The web prefix depends on how the sublink starts: "details?id=a.b" keeps http and
            // the apps path, "dev?" switches to https, and other sublinks use the store root.
            if (gPlayUrl.startsWith("details?") || gPlayUrl.startsWith("developer?")) {
                webUrl = "http://play.google.com/store/apps/" + gPlayUrl;
            }
            else if (gPlayUrl.startsWith("dev?")) {
                webUrl = "https://play.google.com/store/apps/" + gPlayUrl;
            }
            else {
                webUrl = "http://play.google.com/store/" + gPlayUrl;
            }

            IntentUtils.openWithFallback(context, marketUrl, webUrl);
        }
    }
}
