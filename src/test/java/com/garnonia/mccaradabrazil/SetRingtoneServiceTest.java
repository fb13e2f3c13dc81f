/*
 * Tests SetRingtoneService by calling onHandleIntent on the test thread, then idling the main
 * looper so the toasts and local broadcasts the service posted are delivered. Before each test,
 * listen() registers a receiver for the service's two result actions and records every action in
 * results, so a test can check which one came first. One test copies a bundled WAV and expects the
 * system default to point at an identical copy. The other asks for a track the stub server fails
 * to deliver and expects an error with no default set.
 */
package com.garnonia.mccaradabrazil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import com.garnonia.stubs.StubServer;
import com.google.common.io.ByteStreams;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The prefix shared by the service's action and extra names, e.g. P + "ERROR" is the failure
     * broadcast.
     */
    private static final String P = "com.garnonia.mccaradabrazil.SetRingtoneService.";

    /**
     * Each test gets a fresh application, so receivers and ringtone defaults do not carry over
     * between tests.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
    }

    /** Starts the service with the extras a screen sends (its work runs here, not on a worker thread) */
    private void setAs(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", "Audio365211/playlist_831983_245788_365211")
                .putExtra(P + "RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void setsBundledTrackAsNotificationSound() throws Exception {
        // AUDIO_FOLDER and the item's file name together locate the asset, here
        // Audio365211/playlist_831983_245788_365211/bundled_tone.wav, which the test reads back
        // below.
        setAs(new AudioItem("bundled_tone.wav", "Bundled tone", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_NOTIFICATION);

        // The default notification sound must be a URI whose content matches the asset byte for
        // byte.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        try (InputStream copy = app.getContentResolver().openInputStream(sound);
                InputStream track = app.getAssets().open("Audio365211/playlist_831983_245788_365211/bundled_tone.wav")) {
            assertArrayEquals(ByteStreams.toByteArray(track), ByteStreams.toByteArray(copy));
        }
        assertEquals(P + "RINGTONE_SET", results.get(0));
        assertEquals("Sound set: Bundled tone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reportsTrackTheServerCannotDeliver() throws Exception {
        // The track is under the stub server's error/ path, so fetching it fails.
        StubServer.start();
        setAs(new AudioItem(MediaFacts.STUB_URL + "error/remote_tone.wav", "Remote tone", "", AudioItem.TrackType.FILE),
                RingtoneManager.TYPE_RINGTONE);

        // On failure the ERROR action comes first, the ringtone default stays null and the toast
        // names the track by its title.
        assertEquals(P + "ERROR", results.get(0));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals("Unable to set the sound: Remote tone", ShadowToast.getTextOfLatestToast());
    }
}
