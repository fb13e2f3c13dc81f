/*
 * An IntentService, so requests run one at a time on a worker thread in arrival order. Each
 * download is written to path + ".part" and renamed to the path only when complete. Cancelling
 * works by time: onStartCommand records a URL's cancel time as soon as a CANCEL arrives, and the
 * worker checks it before, during and after each download. When the queued CANCEL itself reaches
 * onHandleIntent, every earlier request has been handled, so its entry is removed.
 */
package com.garnonia.mccaradabrazil;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL at a time into a file for AudioCacheService and reports each step by local
 * broadcast (FileDownloader.broadcast.DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR), each
 * carrying the request's extras. A CANCEL request stops a running or queued download of its URL.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.garnonia.mccaradabrazil.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    /**
     * Minimum time in ms between PROGRESS broadcasts.
     */
    private static final long PROGRESS_INTERVAL = 250;

    /** Cancel times by URL: a download requested at or before its URL's cancel time is cancelled. */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Seen here at once, not after the downloads queued before it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())
                && (intent.getStringExtra(EXTRA_FROM_URI) != null)) {
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        // super queues every intent, the CANCEL too, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String url = intent.getStringExtra(EXTRA_FROM_URI);
        // A request without a timestamp counts as 0, so any recorded cancel of its URL cancels it.
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download queued before this request has been handled.
            if (url != null) {
                // remove(key, value) removes only the cancel this request recorded; a newer one
                // recorded meanwhile stays.
                cancelTimes.remove(url, timestamp);
            }
            return;
        }
        String path = intent.getStringExtra(PREFIX + "extra.TO_PATH");
        if ((url == null) || (path == null)) {
            broadcast("ERROR", intent, "No URL or file to download");
            return;
        }
        if (isCancelled(url, timestamp)) {
            broadcast("CANCELLED", intent, null);
            return;
        }
        File file = new File(path);
        // An existing file is reported as downloaded with no network access unless OVERWRITE is
        // set.
        if (file.exists() && !intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
            broadcast("DOWNLOADED", intent, null);
            return;
        }
        broadcast("DOWNLOADING", intent, null);
        // Writing to a side file means an interrupted download never leaves a partial file at the
        // path.
        File part = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Anything but 200 fails, including redirects the connection did not follow and 206.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            // The content type is lower-cased and prefix-matched, so the list must hold lower-case
            // types; e.g. "text/html" rejects "Text/HTML; charset=utf-8".
            if ((type != null) && (unacceptable != null)) {
                for (String mimeType : unacceptable) {
                    if (type.toLowerCase().startsWith(mimeType)) {
                        throw new IOException("Not a file of an accepted type (" + type + "): " + url);
                    }
                }
            }
            // getContentLength gives -1 when the length is unknown; total is then 0.
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            long reported = System.currentTimeMillis();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    // Checked once per buffer, so a cancel takes effect within one read of up to
                    // 8192 bytes.
                    if (isCancelled(url, timestamp)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // Throttled: with reads every 100 ms, PROGRESS goes out about every third
                    // read.
                    if (System.currentTimeMillis() - reported >= PROGRESS_INTERVAL) {
                        reported = System.currentTimeMillis();
                        broadcastProgress(intent, done, total);
                    }
                }
            } finally {
                // Both streams are closed even when a read or write throws.
                out.close();
                in.close();
            }
            // This check also sees the cancel that broke the loop above; the partial file is
            // removed.
            if (isCancelled(url, timestamp)) {
                part.delete();
                broadcast("CANCELLED", intent, null);
                return;
            }
            // A final PROGRESS with the full byte count goes out before DOWNLOADED.
            broadcastProgress(intent, done, total);
            // The rename can fail while the target exists, so the old file is deleted and the
            // rename tried once more; if that fails too it is reported as an error.
            if (!part.renameTo(file) && !(file.delete() && part.renameTo(file))) {
                throw new IOException("Unable to write " + path);
            }
            broadcast("DOWNLOADED", intent, null);
        } catch (IOException e) {
            // On any IOException the partial file is removed so the next request starts clean.
            part.delete();
            broadcast("ERROR", intent, (e.getMessage() != null) ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static boolean isCancelled(String url, long timestamp) {
        Long cancelTime = cancelTimes.get(url);
        // Example: a cancel time of 1000 cancels requests stamped 1000 or earlier; one stamped
        // 1001 goes ahead.
        return (cancelTime != null) && (timestamp <= cancelTime);
    }

    private void broadcastProgress(Intent request, long done, long total) {
        Intent intent = report("PROGRESS", request);
        intent.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
        intent.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcast(String event, Intent request, String errorMessage) {
        Intent intent = report(event, request);
        if (errorMessage != null) {
            intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private static Intent report(String event, Intent request) {
        // The action is the prefix, "FileDownloader.broadcast." and the event, e.g. ending in
        // "broadcast.ERROR".
        Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // AUDIO_CACHE_FILENAME, FROM_URI, TO_PATH, AUTOPLAY and AUTOPLAY_INTENT go back as they came.
        intent.putExtras(request);
        return intent;
    }
}
