/*
 * Runs the shared AudioScreenTest checks against the Audio365212 screen with its title and track
 * titles, passing null for the playlist file name.
 */
package com.garnonia.mccaradabrazil;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio365212Test extends AudioScreenTest {
    public Audio365212Test() {
        super(Audio365212.class, R.string.Audio365212_activity_title, R.array.Audio365212_track_titles, null);
    }

    @Override
    int expectedTrackCount() {
        // Three tracks are expected, against five for the screens here that name a file.
        return 3;
    }

    @Override
    int filesId() {
        return R.array.Audio365212_track_files;
    }

    @Override
    String assetFolder() {
        return "Audio365212/playlist_831983_245788_365212";
    }
}
