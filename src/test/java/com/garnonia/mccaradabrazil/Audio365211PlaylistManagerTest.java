/*
 * Drives the playlist manager service end to end under Robolectric: each request is started as a
 * service command, and the test polls the local broadcasts it sends until the expected action
 * arrives. expandIntent seeds an empty loaded playlist and names the resource arrays to expand it
 * from; loadIntent reads the saved file back. The loaded playlist is static, so setUp clears it
 * before each test, and getStatus gives the manager's last status.
 */
package com.garnonia.mccaradabrazil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.garnonia.stubs.StubServer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** LOAD, EXPAND and SAVE through the real Audio365211_PlaylistManager, and its error statuses. */
@RunWith(RobolectricTestRunner.class)
public class Audio365211PlaylistManagerTest {
    private static final String FILE = "Audio365211_playlist.json";
    private static final String ID = "com.garnonia.mccaradabrazil.Audio365211";
    /**
     * Copy-on-write, so run iterates a snapshot while the receiver keeps appending.
     */
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    private Application app;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {Audio365211_PlaylistManager.ACTION_PLAYLIST_LOADED,
                Audio365211_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED, Audio365211_PlaylistManager.ACTION_PLAYLIST_EXPANDED,
                Audio365211_PlaylistManager.ACTION_PLAYLIST_SAVED, Audio365211_PlaylistManager.ACTION_PLAYLIST_ERROR}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The loaded playlist is static and outlives a test, so each test starts with none.
        Audio365211_PlaylistManager.setLoadedPlaylist(null);
    }

    /** Runs one request through the service and returns the broadcast with the given action. */
    private Intent run(Intent request, String expectedAction) throws InterruptedException {
        // Cleared first, so a broadcast left from an earlier request cannot satisfy this one.
        broadcasts.clear();
        Robolectric.buildService(Audio365211_PlaylistManager.class, request).create().startCommand(0, 1);
        // Polls for up to 10 seconds, idling the main looper each round so pending local
        // broadcasts are delivered, then sleeping 10 ms; the first broadcast with the expected
        // action wins, and on timeout the error lists everything received.
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : broadcasts) {
                if (intent.getAction().equals(expectedAction)) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + expectedAction + " in " + broadcasts);
    }

    private Intent expandIntent(int filesRes) {
        // The loaded playlist is seeded empty with the asset folder and owner id; passing a
        // different files array lets a test force an expansion error.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = "Audio365211/playlist_831983_245788_365211";
        builder.ownerClassName = ID;
        Audio365211_PlaylistManager.setLoadedPlaylist(builder.build());
        return new Intent(Audio365211_PlaylistManager.ACTION_EXPAND_PLAYLIST, null, app, Audio365211_PlaylistManager.class)
                .putExtra(Audio365211_PlaylistManager.EXTRA_FILES_RES_ID, filesRes)
                .putExtra(Audio365211_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio365211_track_titles)
                .putExtra(Audio365211_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio365211_track_descriptions)
                .putExtra(Audio365211_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio365211_track_types)
                .putExtra(Audio365211_PlaylistManager.EXTRA_FILENAME, FILE)
                .putExtra(Audio365211_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    private Intent loadIntent(long maxAge) {
        // maxAge bounds how old the saved file may be for the load to succeed.
        return Audio365211_PlaylistManager.createLoadIntent(app, FILE)
                .putExtra(Audio365211_PlaylistManager.EXTRA_MAX_LOAD_AGE_MILLISECS, maxAge);
    }

    private PlaylistStatus status(Intent broadcast) {
        // The status extra holds an enum constant's name; valueOf throws if the extra is absent or
        // names no constant.
        return PlaylistStatus.valueOf(broadcast.getStringExtra(Audio365211_PlaylistManager.EXTRA_STATUS));
    }

    @Test
    public void expandSavesAndLoadReadsItBack() throws Exception {
        // Expanding with save-after-expanding ends in SAVED, with five tracks built from the
        // arrays; track 3 points at the local stub server.
        run(expandIntent(R.array.Audio365211_track_files), Audio365211_PlaylistManager.ACTION_PLAYLIST_SAVED);
        Playlist expanded = Audio365211_PlaylistManager.getLoadedPlaylist();
        assertEquals(5, expanded.size());
        assertEquals("http://localhost:8931/Audio365211/playlist_tone_1.wav", expanded.getUri(3));
        assertEquals("Playlist tone G", expanded.getItem(4).title);
        assertEquals(PlaylistStatus.SAVED, Audio365211_PlaylistManager.getStatus(app));

        // Clearing the static playlist means the playlist checked after the load can only come
        // from the saved file.
        Audio365211_PlaylistManager.setLoadedPlaylist(null);
        Intent loaded = run(loadIntent(86_400_000L), Audio365211_PlaylistManager.ACTION_PLAYLIST_LOADED);
        Playlist playlist = Audio365211_PlaylistManager.getLoadedPlaylist();
        assertEquals(ID, loaded.getStringExtra(Audio365211_PlaylistManager.EXTRA_PLAYLIST_ID));
        // The reloaded playlist matches the expanded one in order and content, and keeps its
        // folder and the live-stream type of track 2.
        assertTrue(playlist.hasSameOrder(expanded) && playlist.isSamePlaylist(expanded));
        assertEquals("Audio365211/playlist_831983_245788_365211", playlist.folder);
        assertTrue(playlist.getItem(2).type.isLiveStream());
        assertEquals(PlaylistStatus.FRESH, Audio365211_PlaylistManager.getStatus(app));

        run(new Intent(Audio365211_PlaylistManager.ACTION_SAVE_PLAYLIST, null, app, Audio365211_PlaylistManager.class)
                .putExtra(Audio365211_PlaylistManager.EXTRA_FILENAME, FILE), Audio365211_PlaylistManager.ACTION_PLAYLIST_SAVED);
    }

    @Test
    public void loadReportsMissingAndStaleFiles() throws Exception {
        // Nothing has been saved yet in this test, so the load finds no file.
        assertEquals(PlaylistStatus.NOT_FOUND,
                status(run(loadIntent(0L), Audio365211_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED)));

        run(expandIntent(R.array.Audio365211_track_files), Audio365211_PlaylistManager.ACTION_PLAYLIST_SAVED);
        // Waits 20 ms so the file just saved is older than the 1 ms maximum age, which the load
        // reports as STALE.
        Thread.sleep(20);
        assertEquals(PlaylistStatus.STALE,
                status(run(loadIntent(1L), Audio365211_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED)));
    }

    @Test
    public void expandReportsAPlaylistThatCannotBeFetched() throws Exception {
        // The titles as track files: the remote playlist's entry is then no URL that can be fetched.
        Intent error = run(expandIntent(R.array.Audio365211_track_titles), Audio365211_PlaylistManager.ACTION_PLAYLIST_ERROR);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status(error));
        // A failed expansion leaves the loaded playlist with no tracks.
        assertEquals(0, Audio365211_PlaylistManager.getLoadedPlaylist().size());
    }
}
