/*
 * Runs the shared AudioScreenTest checks against the Audio365222 screen, with its title, its track
 * titles and a playlist file name.
 */
package com.garnonia.mccaradabrazil;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio365222Test extends AudioScreenTest {
    public Audio365222Test() {
        super(Audio365222.class, R.string.Audio365222_activity_title, R.array.Audio365222_track_titles,
                "Audio365222_playlist.json");
    }

    @Override
    int expectedTrackCount() {
        // Five tracks are expected, as for every screen here that names a playlist file.
        return 5;
    }

    @Override
    int filesId() {
        return R.array.Audio365222_track_files;
    }

    @Override
    String assetFolder() {
        return "Audio365222/playlist_831983_245788_365222";
    }
}
