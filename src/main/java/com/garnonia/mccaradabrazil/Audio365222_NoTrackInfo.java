/*
 * Runnable for the failed lookup path that holds only the activity, whose dialog 3 it closes
 * before a long toast with the unable_to_get_track_info text.
 */
package com.garnonia.mccaradabrazil;

import android.widget.Toast;

final class Audio365222_NoTrackInfo
  implements Runnable
{
  final Audio365222 this$0;

  Audio365222_NoTrackInfo(Audio365222 paramNeoFm)
  {
    this.this$0 = paramNeoFm;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Duration 1 equals Toast.LENGTH_LONG. Dialog 3 is removed first.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
