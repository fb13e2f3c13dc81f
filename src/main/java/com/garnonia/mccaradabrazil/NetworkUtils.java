/*
 * Static access to connectivity and storage state for code that holds no Context. init must run
 * first; until then canDownload returns false.
 */
package com.garnonia.mccaradabrazil;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * The device state the audio cache depends on, asked without a Context: the application context
 * is kept from the first component that hands it on (AudioCacheService.onCreate).
 */
public class NetworkUtils {
    private static Context appContext;

    public static void init(Context context) {
        // Only the application context is kept, so the static field does not hold on to a service
        // or activity.
        appContext = context.getApplicationContext();
    }

    static Context getContext() {
        return appContext;
    }

    /** Storage is usable, so a cached file counts as available (external storage is mounted). */
    public static boolean canUseStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** A network is connected, so downloads (QUEUED ones too) may start. */
    public static boolean canDownload() {
        if (appContext == null) {
            // Before init there is no context to ask, so downloads are treated as not allowed.
            return false;
        }
        ConnectivityManager manager =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which counts as no
        // download.
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return (info != null) && info.isConnected();
    }
}
