/*
 * Exercises AudioCacheService through its intents and public methods under Robolectric. setUp
 * creates the service, points it at an index file and records every local cache broadcast; send
 * starts commands on it, and await starts any helper services the app launched and idles until a
 * condition holds. Assertions then read the recorded STATUS_CHANGE sequence per URL, the last
 * DOWNLOADED, DELETED, ERROR or SAVED broadcast, the cached files and the saved index. Tracks come
 * from the local stub server.
 */
package com.garnonia.mccaradabrazil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.garnonia.stubs.StubServer;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The cache jobs the screens ask of AudioCacheService, run through the service and its helpers. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Actions, broadcasts and extras are all named by this prefix plus a suffix, for example
     * PREFIX + "AudioCache.action.DOWNLOAD".
     */
    private static final String PREFIX = "com.garnonia.mccaradabrazil.";
    private static final String TRACK_1 = "http://localhost:8931/cache/tone1.wav";
    private static final String TRACK_2 = "http://localhost:8931/cache/tone2.wav";

    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * One controller per started helper service class, keyed by class name, so repeated starts
     * reach the same instance; tearDown destroys them.
     */
    private final Map<String, ServiceController<? extends Service>> started = new HashMap<>();
    /**
     * Shared by send and await, so every start command gets a new, increasing id.
     */
    private int startId;
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        AudioCacheService.putCacheMap("audio_cache.dat", null); // the registry is static: forget the last test's index
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String event : new String[] {"STATUS_CHANGE", "DOWNLOADED", "DELETED", "ERROR", "SAVED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + event);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Created but not started; commands reach it only through send.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // What a screen does once bound; there is no index file yet.
        service.setCacheFile("audio_cache.dat");
        // Waits for the broadcast that setting the cache file produces, then clears it so each
        // test sees only its own.
        await(() -> !broadcasts.isEmpty());
        broadcasts.clear();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        for (ServiceController<? extends Service> helper : started.values()) {
            helper.destroy();
        }
    }

    @Test
    public void downloadCachesTrackSavesIndexAndPlays() throws Exception {
        Intent download = request("DOWNLOAD", TRACK_1);
        // Autoplay with a pending broadcast: once the track is cached it is expected to fire, seen
        // below as the app's first broadcast, test.PLAY.
        download.putExtra(PREFIX + "extra.AUTOPLAY", true);
        download.putExtra(PREFIX + "extra.AUTOPLAY_INTENT",
                PendingIntent.getBroadcast(app, 1, new Intent("test.PLAY"), 0));
        send(download);
        await(() -> last("SAVED") != null);

        assertEquals(list("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(TRACK_1));
        String path = service.getLocalPath(TRACK_1);
        assertEquals(path, last("DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH"));
        // The cached file must equal the stub server's source byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/files/cache/tone1.wav").toPath()),
                Files.readAllBytes(new File(path).toPath()));
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(savedIndex().isDownloaded(TRACK_1));
        // The job ends with the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadOfACachedTrackIsNotFetchedAgainAndEndsTheForeground() throws Exception {
        send(request("DOWNLOAD", TRACK_1));
        await(() -> last("SAVED") != null);
        send(request("DOWNLOAD", TRACK_1));
        // Waits until no started service is left queued, so every helper has been handed its
        // command.
        await(() -> shadowOf(app).peekNextStartedService() == null);

        // The second request adds only READY: the track is not queued or downloaded again, so
        // there is a single DOWNLOADED.
        assertEquals(list("QUEUED", "DOWNLOADING", "DOWNLOADED", "READY"), statuses(TRACK_1));
        assertEquals(1, count("DOWNLOADED"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void secondTrackQueuedBehindFirstIsCachedAndIndexSavedOnce() throws Exception {
        send(request("DOWNLOAD", TRACK_1));
        // A second download is started directly while the first is under way; both tracks must be
        // cached, with only one SAVED broadcast.
        assertTrue(service.startDownload(TRACK_2));
        await(() -> last("SAVED") != null);
        await(() -> statuses(TRACK_2).contains("DOWNLOADED"));

        assertEquals(1, count("SAVED"));
        AudioCacheMap index = savedIndex();
        for (String track : new String[] {TRACK_1, TRACK_2}) {
            assertTrue(new File(service.getLocalPath(track)).isFile());
            assertTrue(index.isDownloaded(track));
        }
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        String stream = "http://localhost:8931/stream"; // never ends on its own
        send(request("DOWNLOAD", stream));
        await(() -> statuses(stream).contains("DOWNLOADING"));
        service.cancelDownload(stream);
        await(() -> statuses(stream).contains("CANCELLED"));

        String path = service.getLocalPath(stream);
        // The partial file is the path plus ".part"; the test waits for it to go, and the final
        // file must not exist either.
        await(() -> !new File(path + ".part").exists());
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(stream));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        send(request("DOWNLOAD", TRACK_1));
        await(() -> statuses(TRACK_1).contains("DOWNLOADED"));
        String path = service.getLocalPath(TRACK_1);
        assertTrue(new File(path).isFile());

        send(request("DELETE", TRACK_1));
        await(() -> last("DELETED") != null);
        assertEquals(TRACK_1, last("DELETED").getStringExtra(PREFIX + "extra.FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(TRACK_1));
        // After a delete the entry stays known, back in state READY, rather than being removed.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(TRACK_1).state);
    }

    @Test
    public void serverErrorEndsInError() throws Exception {
        String broken = "http://localhost:8931/error/tone1.wav";
        send(request("DOWNLOAD", broken));
        await(() -> statuses(broken).contains("ERROR"));

        assertEquals(list("QUEUED", "DOWNLOADING", "ERROR"), statuses(broken));
        // The ERROR broadcast's FILE extra carries text containing the server's 500 status.
        assertTrue(last("ERROR").getStringExtra(PREFIX + "extra.FILE").contains("500"));
        assertFalse(service.isDownloaded(broken));
        assertFalse(new File(service.getLocalPath(broken)).exists());
    }

    private Intent request(String action, String url) {
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(PREFIX + "extra.FROM_URI", url);
        return intent;
    }

    private void send(Intent intent) {
        // Reuses the one service instance, with a fresh start id each time.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * Robolectric only records the services the app starts: this starts each one (one instance per
     * class, as Android would) and idles the main looper, where the local broadcasts arrive, until done.
     */
    private void await(BooleanSupplier done) throws Exception {
        // Gives up after 10 seconds; the assertion fails the test with "timed out".
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> helper = started.get(name);
                if (helper == null) {
                    helper = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                    started.put(name, helper);
                }
                // Each intent, including the one that built the helper, is run as a start command
                // with a fresh id.
                helper.withIntent(intent).startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /**
     * Collects the STATUS extra of each STATUS_CHANGE broadcast whose FILE extra equals url, in
     * arrival order, for example QUEUED, DOWNLOADING, DOWNLOADED.
     */
    private List<String> statuses(String url) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith(".STATUS_CHANGE") && url.equals(intent.getStringExtra(PREFIX + "extra.FILE"))) {
                statuses.add(intent.getStringExtra(PREFIX + "extra.STATUS"));
            }
        }
        return statuses;
    }

    /**
     * The latest broadcast of that event, or null when none has arrived.
     */
    private Intent last(String event) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(PREFIX + "AudioCache.broadcast." + event)) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Counts broadcasts of exactly that event, so a repeated event shows.
     */
    private int count(String event) {
        int count = 0;
        for (Intent intent : broadcasts) {
            count += intent.getAction().equals(PREFIX + "AudioCache.broadcast." + event) ? 1 : 0;
        }
        return count;
    }

    private AudioCacheMap savedIndex() throws Exception {
        // Reads the index file the service wrote into the app's files directory.
        return AudioCacheLoader.load(new FileInputStream(app.getFileStreamPath("audio_cache.dat")));
    }

    private static List<String> list(String... items) {
        return java.util.Arrays.asList(items);
    }
}
