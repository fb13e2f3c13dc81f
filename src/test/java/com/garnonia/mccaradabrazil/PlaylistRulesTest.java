/*
 * Builds small playlists directly through PlaylistBuilder. It checks the index rules of next,
 * previous and shuffle for each repeat mode, then how the builder handles a remote playlist entry
 * served by the stub server. The remote test starts the stub server itself, because nothing else
 * in this class does.
 */
package com.garnonia.mccaradabrazil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import com.garnonia.mccaradabrazil.Playlist.AdvanceReason;
import com.garnonia.mccaradabrazil.Playlist.RepeatMode;
import com.garnonia.stubs.StubServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist rules that playback and the playlist manager rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    private static Playlist threeTracks(RepeatMode repeatMode) {
        // Three asset tracks a, b and c titled A, B and C, with an empty third array; the repeat
        // mode is set on the builder before build, so the playlist is created with it.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
        builder.repeatMode = repeatMode;
        return builder.addTracks(new String[] {"a.wav", "b.wav", "c.wav"}, new String[] {"A", "B", "C"},
                new String[0], new String[] {"asset", "asset", "asset"}).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist off = threeTracks(RepeatMode.OFF);
        off.setCurrentIndex(2);
        // With OFF, next from the last index returns false and stays at 2, and previous from index
        // 0 returns false.
        assertFalse(off.next(AdvanceReason.COMPLETED));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        assertFalse(off.previous());

        Playlist all = threeTracks(RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: next goes from 2 to 0 and previous from 0 to 2.
        assertTrue(all.next(AdvanceReason.MANUAL));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());

        Playlist one = threeTracks(RepeatMode.ONE_TRACK);
        // ONE_TRACK keeps the current index only when the advance is COMPLETED; a MANUAL advance
        // still moves on, from 0 to 1.
        assertTrue(one.next(AdvanceReason.COMPLETED));
        assertEquals(0, one.getCurrentIndex());
        assertTrue(one.next(AdvanceReason.MANUAL));
        assertEquals(1, one.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackCurrent() {
        Playlist playlist = threeTracks(RepeatMode.OFF);
        playlist.setCurrentIndex(1);
        // Repeated ten times because the shuffle order is random; the current item must stay B
        // after every shuffle.
        for (int i = 0; i < 10; i++) {
            playlist.shuffle();
            assertEquals("B", playlist.getCurrentItem().title);
        }
    }

    @Test
    public void remotePlaylistMakesTheListExpandableAndFailedFetchFailsTheBuild() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(Playlist.isExpandable(app, R.array.Audio365211_track_types, R.array.Audio365211_track_files));

        StubServer.start();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
        // A playlist-type entry whose URL is under the stub's error/ path must make build return
        // null instead of a partial playlist.
        builder.addTracks(new String[] {"http://localhost:8931/error/list.m3u"}, new String[] {"List"},
                new String[] {""}, new String[] {"playlist"});
        assertNull(builder.build());
    }
}
