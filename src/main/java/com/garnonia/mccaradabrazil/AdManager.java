package com.garnonia.mccaradabrazil;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad service, which is not rebuilt: no ad is loaded or shown, and the
 * banner layouts stay empty.
 */
public class AdManager {
    /** Would load a banner into layout. */
    public static void showBanner(Activity activity, LinearLayout layout) {
    }

    /** Would load an ad into layout at the given position. */
    public static void loadAd(Activity activity, LinearLayout layout, AdConfig.AdPosition position) {
    }

    /** Would reset the ad state when a screen is restarted. */
    public static void reset() {
    }
}
