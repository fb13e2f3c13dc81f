package com.garnonia.mccaradabrazil;

import android.widget.Toast;

/**
 * Failure path that closes dialog 3 and shows a long toast instead of dialog 2.
 */
final class Audio365216_NoTrackInfo implements Runnable {
    final Audio365216 activity;

    Audio365216_NoTrackInfo(final Audio365216 audioActivity) {
        activity = audioActivity;
    }

    @Override
    public void run() {
        activity.removeDialog(3);

        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
