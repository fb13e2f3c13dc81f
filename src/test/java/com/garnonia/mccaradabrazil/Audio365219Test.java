/*
 * Runs the shared AudioScreenTest checks against the Audio365219 screen, with its title, its track
 * titles and a playlist file name.
 */
package com.garnonia.mccaradabrazil;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio365219Test extends AudioScreenTest {
    public Audio365219Test() {
        super(Audio365219.class, R.string.Audio365219_activity_title, R.array.Audio365219_track_titles,
                "Audio365219_playlist.json");
    }

    @Override
    int expectedTrackCount() {
        // Five tracks are expected, as for every screen here that names a playlist file.
        return 5;
    }

    @Override
    int filesId() {
        return R.array.Audio365219_track_files;
    }

    @Override
    String assetFolder() {
        return "Audio365219/playlist_831983_245788_365219";
    }
}
