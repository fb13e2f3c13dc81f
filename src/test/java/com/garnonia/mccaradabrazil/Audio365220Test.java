/*
 * Runs the shared AudioScreenTest checks against the Audio365220 screen, with its title, its track
 * titles and a playlist file name.
 */
package com.garnonia.mccaradabrazil;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio365220Test extends AudioScreenTest {
    public Audio365220Test() {
        super(Audio365220.class, R.string.Audio365220_activity_title, R.array.Audio365220_track_titles,
                "Audio365220_playlist.json");
    }

    @Override
    int expectedTrackCount() {
        // Five tracks are expected, as for every screen here that names a playlist file.
        return 5;
    }

    @Override
    int filesId() {
        return R.array.Audio365220_track_files;
    }

    @Override
    String assetFolder() {
        return "Audio365220/playlist_831983_245788_365220";
    }
}
