/*
 * registerAll walks two trees, the package's assets and the stub server's file folder. It reads
 * each file's WAV header with wavDuration and passes the result to register, which records it with
 * ShadowMediaPlayer under the DataSource a player would be given. Assets are keyed by their
 * descriptor offset, and stub files by the URL formed from STUB_URL and their relative path. Files
 * that are not WAV give -1 and are left unregistered.
 */
package com.garnonia.mccaradabrazil;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import com.garnonia.stubs.StubServer;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Test helper (tests and the launcher): tells Robolectric's MediaPlayer shadow the media facts a
 * device's player reads from the media itself. Every WAV asset (by its place in the package) and
 * every WAV file the stub server serves (by its URL) gets the duration in its header; the stub's
 * live stream never ends. Call it after the application is created.
 */
final class MediaFacts {
    /**
     * The base URL of the stub server, with a trailing slash so relative file paths can be
     * appended directly.
     */
    static final String STUB_URL = "http://localhost:" + StubServer.PORT + "/";

    private MediaFacts() {}

    static void registerAll(Context context) throws IOException {
        // An asset is opened as a descriptor of the package file at the asset's offset; a new
        // descriptor object each time, so the offset is what names the media.
        DataSource.setFileDescriptorTransform((fd, offset) -> "package@" + offset);
        // Starts at the asset root, which is named by the empty path.
        registerAssets(context.getAssets(), "");
        // The folder defaults to stubs/files relative to the working directory, and the
        // stubs.files property can override it.
        registerStubFiles(new File(System.getProperty("stubs.files", "stubs/files")), "");
        // The live stream gets Integer.MAX_VALUE ms as its duration, so playback never reaches an
        // end.
        register(DataSource.toDataSource(STUB_URL + "stream"), Integer.MAX_VALUE);
    }

    private static void registerStubFiles(File dir, String urlPath) throws IOException {
        // listFiles returns null for a missing or unreadable folder; that case is treated as
        // empty, so nothing is registered.
        File[] files = dir.listFiles();
        for (File file : files != null ? files : new File[0]) {
            if (file.isDirectory()) {
                // Subfolders extend the URL path, e.g. stubs/files/error/x.wav is registered as
                // STUB_URL + "error/x.wav".
                registerStubFiles(file, urlPath + file.getName() + "/");
            } else {
                try (InputStream in = new FileInputStream(file)) {
                    register(DataSource.toDataSource(STUB_URL + urlPath + file.getName()), wavDuration(in));
                }
            }
        }
    }

    private static void registerAssets(AssetManager assets, String dir) throws IOException {
        for (String name : assets.list(dir)) {
            String path = dir.isEmpty() ? name : dir + "/" + name;
            String[] children = assets.list(path);
            // A path that has children is a folder and is recursed into; list gives an empty array
            // for a plain file.
            if (children != null && children.length > 0) {
                registerAssets(assets, path);
                continue;
            }
            // The key uses the same descriptor, offset and length that a player passes, and the
            // transform above turns it into package@offset.
            try (AssetFileDescriptor afd = assets.openFd(path); InputStream in = afd.createInputStream()) {
                register(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                        wavDuration(in));
            } catch (IOException compressedOrFolder) {
                // not playable from a descriptor: a player could not open it either
            }
        }
    }

    private static void register(DataSource source, int durationMillis) {
        // A negative duration means the header could not be read, and such media are left out;
        // MediaInfo gets no preparation delay.
        if (durationMillis >= 0) {
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
        }
    }

    /** The duration in ms of a PCM WAV stream (the "data" chunk over the byte rate), or -1. */
    static int wavDuration(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[12];
        // A RIFF header is the tag RIFF, a 4-byte size and the form type WAVE; anything else is
        // not a WAV.
        if (data.read(header) != 12 || !new String(header, 0, 4, "US-ASCII").equals("RIFF")
                || !new String(header, 8, 4, "US-ASCII").equals("WAVE")) {
            return -1;
        }
        long byteRate = 0;
        byte[] id = new byte[4];
        while (data.read(id) == 4) {
            // Chunk sizes are little-endian while DataInputStream reads big-endian, so the int is
            // byte-reversed and then masked to an unsigned value.
            long size = Integer.reverseBytes(data.readInt()) & 0xffffffffL;
            String chunk = new String(id, "US-ASCII");
            if (chunk.equals("fmt ")) {
                // In a fmt chunk the byte rate comes after format, channels and sample rate, 8
                // bytes in; the remaining size - 12 bytes are then skipped.
                data.skipBytes(8);
                byteRate = Integer.reverseBytes(data.readInt()) & 0xffffffffL;
                data.skipBytes((int) size - 12);
            } else if (chunk.equals("data")) {
                // The duration is data bytes × 1000 / byte rate, e.g. 88200 bytes at 44100 bytes/s
                // give 2000 ms; a data chunk that comes before any fmt chunk gives -1.
                return byteRate > 0 ? (int) (size * 1000 / byteRate) : -1;
            } else {
                data.skipBytes((int) size);
            }
        }
        // Reaching the end of the stream without a data chunk also gives -1.
        return -1;
    }
}
