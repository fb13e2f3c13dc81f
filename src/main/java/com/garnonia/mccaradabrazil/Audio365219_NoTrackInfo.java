package com.garnonia.mccaradabrazil;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure in a toast; 1 is Toast.LENGTH_LONG.
 */
final class Audio365219_NoTrackInfo
    implements Runnable
{

    final Audio365219 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    Audio365219_NoTrackInfo(Audio365219 audio365219_1)
    {
        outer = audio365219_1;
    }
}
