/*
 * Runs the shared AudioScreenTest checks against the Audio365224 screen, with its title, its track
 * titles and a playlist file name.
 */
package com.garnonia.mccaradabrazil;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio365224Test extends AudioScreenTest {
    public Audio365224Test() {
        super(Audio365224.class, R.string.Audio365224_activity_title, R.array.Audio365224_track_titles,
                "Audio365224_playlist.json");
    }

    @Override
    int expectedTrackCount() {
        // Five tracks are expected, as for every screen here that names a playlist file.
        return 5;
    }

    @Override
    int filesId() {
        return R.array.Audio365224_track_files;
    }

    @Override
    String assetFolder() {
        return "Audio365224/playlist_831983_245788_365224";
    }
}
