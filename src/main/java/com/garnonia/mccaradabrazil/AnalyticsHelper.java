package com.garnonia.mccaradabrazil;

import android.content.Context;

/**
 * Stand-in for the app's analytics service, which is not rebuilt: nothing is sent. It only
 * answers the app-name look-ups that the screens use for their share text.
 */
public class AnalyticsHelper {
    /** The string id of the app's name. */
    public static int getAppNameResId(Context context) {
        return R.string.app_name;
    }

    /** The app's name from its string id. */
    public static String getAppName(Context context, int id) {
        return context.getString(id);
    }

    /** The ad state that analytics would report; the stand-in has none. */
    public static int getAdState(Context context) {
        return 0;
    }
}
