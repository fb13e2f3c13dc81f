/*
 * Runs the shared AudioScreenTest checks against the Audio365221 screen with its title and track
 * titles, passing null for the playlist file name.
 */
package com.garnonia.mccaradabrazil;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio365221Test extends AudioScreenTest {
    public Audio365221Test() {
        super(Audio365221.class, R.string.Audio365221_activity_title, R.array.Audio365221_track_titles, null);
    }

    @Override
    int expectedTrackCount() {
        // Three tracks are expected, against five for the screens here that name a file.
        return 3;
    }

    @Override
    int filesId() {
        return R.array.Audio365221_track_files;
    }

    @Override
    String assetFolder() {
        return "Audio365221/playlist_831983_245788_365221";
    }
}
