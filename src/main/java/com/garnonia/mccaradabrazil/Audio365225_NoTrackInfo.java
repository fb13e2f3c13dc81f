/*
 * Failure runnable that holds only this$0. It closes dialog 3, then shows the
 * unable_to_get_track_info toast with this$0 as the Context.
 */
package com.garnonia.mccaradabrazil;

import android.widget.Toast;

final class Audio365225_NoTrackInfo
implements Runnable {
    final Audio365225 this$0;

    Audio365225_NoTrackInfo(Audio365225 audio365225) {
        this.this$0 = audio365225;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
