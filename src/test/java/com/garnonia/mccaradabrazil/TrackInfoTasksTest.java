/*
 * Each test runs one AsyncTask and waits on it with finish(), which blocks for the background
 * result and then idles the main looper so the listener is called on this thread. Both listeners
 * append to the same calls list: a ShoutcastInfo or a "url code" string from HtmlFetchTask, and a
 * TrackInfo or null from the tag tasks. The order and number of entries therefore show exactly
 * which callbacks ran. The stream tests use the stub server's live endpoint, and the tag tests
 * register fake metadata with ShadowMediaMetadataRetriever under the DataSource the task will
 * open.
 */
package com.garnonia.mccaradabrazil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.garnonia.stubs.StubServer;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The stream-status fetch against the stub server, and the tag tasks through MediaMetadataRetriever. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private static final String STREAM = "http://localhost:" + StubServer.PORT + "/stream";
    /**
     * A WAV on the stub server, used as the DataSource key that the tag tests register metadata
     * under.
     */
    private static final String REMOTE_FILE = "http://localhost:" + StubServer.PORT + "/stream.wav";

    private final List<Object> calls = new ArrayList<>();
    private final HtmlFetchTask.DownloadListener2 statusListener = new HtmlFetchTask.DownloadListener2() {
        @Override
        public void onResult(ShoutcastInfo info) {
            calls.add(info);
        }

        @Override
        public void onError(String url, int code) {
            calls.add(url + " " + code);
        }
    };
    /**
     * A method reference, so every dialog callback result, null included, is appended unchanged.
     */
    private final DialogCallback tagListener = calls::add;

    /** Waits for the task's work, then runs its callback on the main thread. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get waits for doInBackground, but the result callback is posted to the main looper and
        // runs only when that looper is idled; the 30-second limit turns a hang into a
        // TimeoutException.
        task.get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamStatusCountsTheConnectedListener() throws Exception {
        StubServer.start();
        // An open connection with one byte read makes the stub count a listener while the status
        // is fetched; the stream stays open until the task has finished.
        HttpURLConnection listener = (HttpURLConnection) new URL(STREAM).openConnection();
        try (InputStream audio = listener.getInputStream()) {
            audio.read();
            finish(new HtmlFetchTask(statusListener).execute(STREAM));
        }
        ShoutcastInfo info = (ShoutcastInfo) calls.get(0);
        assertEquals(1, calls.size());
        // Exactly one callback, onResult, with status 1 for an online stream; the 32 listener
        // slots, the 128 bitrate and the title stream.wav are what the stub reports.
        assertEquals(1, info.status);
        assertTrue(info.currentListeners >= 1 && info.uniqueListeners >= 1);
        assertTrue(info.peakListeners >= info.currentListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(128, info.bitrate);
        assertEquals("stream.wav", info.getTitle());
    }

    @Test
    public void offlineStreamReportsStatusZero() throws Exception {
        StubServer.start();
        // Restored in finally because the stub server's state is static and outlives this test.
        StubServer.setStreamOnline(false);
        try {
            finish(new HtmlFetchTask(statusListener).execute(STREAM));
        } finally {
            StubServer.setStreamOnline(true);
        }
        ShoutcastInfo info = (ShoutcastInfo) calls.get(0);
        // An offline stream still goes to onResult, with status 0 and an empty title instead of an
        // error.
        assertEquals(0, info.status);
        assertEquals("", info.getTitle());
    }

    @Test
    public void unreachableServerReportsTheUrlThenNull() throws Exception {
        int closedPort;
        // Binding port 0 picks a free port, and closing the socket leaves a port nothing listens
        // on, so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String url = "http://localhost:" + closedPort + "/stream";
        finish(new HtmlFetchTask(statusListener).execute(url));
        // A refused connection reports the URL with code -1 through onError, then null through
        // onResult, in that order.
        assertEquals(Arrays.asList(url + " -1", null), calls);
    }

    @Test
    public void assetTagsAreReadThroughItsDescriptor() throws Exception {
        File file = new File("stubs/files/stream.wav");
        // The descriptor covers the whole file from offset 0; the metadata key below is built from
        // the same descriptor, offset and length, and must match what the task passes to the
        // retriever.
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, file.length());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Carada");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Brazil");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        finish(new AssetInfoTask(tagListener).execute(asset));
        TrackInfo info = (TrackInfo) calls.get(0);
        // Title, artist, album and year are copied into TrackInfo's fields in that order.
        assertEquals(Arrays.asList("Tone", "Carada", "Brazil", "2019"),
                Arrays.asList(info.title, info.artist, info.album, info.year));
    }

    @Test
    public void remoteTagsAreReadFromItsUrl() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE_FILE),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Carada");
        finish(new HttpInfoTask(tagListener).execute(REMOTE_FILE));
        TrackInfo info = (TrackInfo) calls.get(0);
        assertEquals("Carada", info.artist);
        // A key with no registered metadata comes back as a null field.
        assertNull(info.title);
    }

    @Test
    public void unreadableTagsGiveNull() throws Exception {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(REMOTE_FILE),
                new IllegalArgumentException("not audio"));
        finish(new HttpInfoTask(tagListener).execute(REMOTE_FILE));
        // When the retriever throws for the source, the task passes a single null to the callback.
        assertEquals(Arrays.asList((Object) null), calls);
    }
}
