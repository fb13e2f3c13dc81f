/*
 * Runnable for a failed lookup that needs only the activity, which also serves as the Toast's
 * Context.
 */
package com.garnonia.mccaradabrazil;

import android.widget.Toast;

// reports that the track info could not be loaded
final class Audio365224_NoTrackInfo implements Runnable {
  final Audio365224 activity;

  Audio365224_NoTrackInfo(Audio365224 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    // Dialog 3 is removed before the message, so it does not stay open after the failure.
    activity.removeDialog(3);
    // The long toast uses the unable_to_get_track_info string resource.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
