/*
 * Checks AudioService alone, without a screen. setUp builds a three-track playlist (bundled asset,
 * remote tone, remote playlist tone), creates the service with a START intent, reaches the
 * instance through its binder and records every STATE_CHANGED and ERROR local broadcast. Tests
 * send intents through startCommand, idle or advance the main looper, then read the service's
 * state and the last broadcast state.
 */
package com.garnonia.mccaradabrazil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.garnonia.mccaradabrazil.";
    private static final String SCREEN = "com.garnonia.mccaradabrazil.Audio365211";
    private static final String FOLDER = "Audio365211/playlist_831983_245788_365211";
    private static final String TONE = MediaFacts.STUB_URL + "Audio365211/remote_tone.wav";
    /**
     * The length the tests expect of each tone; playToEnd waits 50 ms past it.
     */
    private static final int TONE_MILLIS = 300;

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Kept in arrival order; lastState scans from the end for the latest one with a STATE extra,
     * skipping broadcasts without it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        MediaFacts.registerAll(app);
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Index 0 is an asset, 1 and 2 are files under the stub URL; the tests use 2 as the last
        // track.
        playlist = playlist(new String[] { "bundled_tone.wav", TONE, MediaFacts.STUB_URL + "Audio365211/playlist_tone_1.wav" },
                new String[] { "asset", "file", "file" });
        // as a screen does in onStart and onServiceConnected
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // The binder's reference gives the object the controller created, so calls here and
        // intents sent through the controller reach one service.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceReference.get();
        service.setPlaylist(playlist);
        // Retries start at zero so the failure test sees exactly one; autoplay is off so nothing
        // plays until a test sends an intent.
        service.retryCount = 0;
        service.setAutoPlay(false);
    }

    private static Playlist playlist(String[] files, String[] types) {
        // The same "Track i" array is passed twice in addTracks, so "Track 0" is what the service
        // reports as now playing.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(SCREEN, "Audio365211");
        builder.path = FOLDER;
        String[] titles = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Track " + i;
        }
        return builder.addTracks(files, titles, titles, types).build();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, service.getClass());
        // A negative index leaves out the extra, for actions that need no track.
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        controller.withIntent(intent).startCommand(0, 1);
        // Idling runs the work the command posted, so state is settled before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void playToEnd() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TONE_MILLIS + 50));
    }

    private String lastState() {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).hasExtra(P + "extra.STATE")) {
                return broadcasts.get(i).getStringExtra(P + "extra.STATE");
            }
        }
        return null;
    }

    @Test
    public void playsAssetWithNotificationThatReopensTheScreen() {
        send(service.getPlayAction(), 0);

        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Playing", lastState());
        assertEquals(TONE_MILLIS, service.getDuration());
        assertEquals("Track 0", service.getNowPlayingText());
        assertFalse(service.isStreaming());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SCREEN, screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pausesResumesAndStops() {
        // Track 1 is the remote tone, which the service reports as streaming once it plays again.
        send(service.getPlayAction(), 1);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        assertEquals("Paused", lastState());

        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());

        // Stopping must also take the service out of the foreground and stop it.
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertEquals("Stopped", lastState());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void movesToNextAndPreviousTrack() {
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());

        send(service.getPreviousAction(), -1);
        assertSame(playlist.getItem(0), service.getCurrentItem());
    }

    @Test
    public void endOfTrackFollowsRepeatAndShuffleModes() {
        // Index 2 is the last track; with repeat off its end stops playback, while repeat all
        // wraps to index 0.
        send(service.getPlayAction(), 2);
        playToEnd();
        assertTrue("repeat off stops after the last track", service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        playToEnd();
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        playToEnd();
        assertSame("repeat all wraps", playlist.getItem(0), service.getCurrentItem());

        // shuffle reorders the list; the service follows the new order
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // The next track is read after shuffling, from the current index plus one, wrapped: with
        // three tracks and current 2, that is item 0.
        AudioItem next = playlist.getItem((playlist.getCurrentIndex() + 1) % playlist.size());
        playToEnd();
        assertSame(next, service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void trackThatFailsToPlayReportsTheError() {
        // A missing asset fails on its first attempt; the service counts one retry, stops and
        // reports "Unable to play" with the title.
        service.setPlaylist(playlist(new String[] { "missing.wav" }, new String[] { "asset" }));
        send(service.getPlayAction(), 0);

        assertTrue(service.isStopped());
        assertEquals(1, service.retryCount);
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(P + "broadcast.ERROR", error.getAction());
        assertEquals("Unable to play Track 0", error.getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void playAfterDownloadLoadsTheScreensPlaylistFirst() {
        // With no playlist, PLAY carries the playlist id and a pending intent to load it; the
        // service must start that load service first and play index 1 once onPlaylistLoaded hands
        // over the playlist.
        service.setPlaylist(null);
        Intent load = Audio365211_PlaylistManager.createLoadIntent(app, "Audio365211_playlist.json");
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", SCREEN)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        controller.withIntent(play).startCommand(0, 1);
        assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());

        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(playlist, service.getPlaylist());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }
}
