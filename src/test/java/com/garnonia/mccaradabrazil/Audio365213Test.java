/*
 * Runs the shared AudioScreenTest checks against the Audio365213 screen, with its title, its track
 * titles and a playlist file name.
 */
package com.garnonia.mccaradabrazil;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio365213Test extends AudioScreenTest {
    public Audio365213Test() {
        super(Audio365213.class, R.string.Audio365213_activity_title, R.array.Audio365213_track_titles,
                "Audio365213_playlist.json");
    }

    @Override
    int expectedTrackCount() {
        // Five tracks are expected, as for every screen here that names a playlist file.
        return 5;
    }

    @Override
    int filesId() {
        return R.array.Audio365213_track_files;
    }

    @Override
    String assetFolder() {
        return "Audio365213/playlist_831983_245788_365213";
    }
}
