/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.garnonia.mccaradabrazil;

import android.widget.Toast;

final class Audio365220_NoTrackInfo implements Runnable {

    final Audio365220 owner;

    Audio365220_NoTrackInfo(Audio365220 ccainfo)
    {
    	owner = ccainfo;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
