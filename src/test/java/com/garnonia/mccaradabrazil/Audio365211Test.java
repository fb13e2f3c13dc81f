/*
 * Runs the shared AudioScreenTest checks against the Audio365211 screen, with its title, its track
 * titles and a playlist file name.
 */
package com.garnonia.mccaradabrazil;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio365211Test extends AudioScreenTest {
    public Audio365211Test() {
        super(Audio365211.class, R.string.Audio365211_activity_title, R.array.Audio365211_track_titles,
                "Audio365211_playlist.json");
    }

    @Override
    int expectedTrackCount() {
        return 5;
    }

    @Override
    int filesId() {
        return R.array.Audio365211_track_files;
    }

    @Override
    String assetFolder() {
        // The same asset folder the playlist manager test seeds for Audio365211.
        return "Audio365211/playlist_831983_245788_365211";
    }
}
