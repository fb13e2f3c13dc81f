/*
 * Reads the metadata of a remote audio file in the background and hands the resulting TrackInfo,
 * or null, to a DialogCallback. A MediaMetadataRetriever is opened on the URL, TrackInfo.read
 * pulls the tags from it, and the retriever is always released afterwards.
 */
package com.garnonia.mccaradabrazil;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote audio file from its URL. */
public class HttpInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final DialogCallback callback;

    public HttpInfoTask(DialogCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Passes an empty header map, so no extra HTTP headers go with the request.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (RuntimeException unreadable) {
            return null;
        } finally {
            try {
                // Runs after both the return and the null path, so the native retriever is freed
                // once per task.
                retriever.release();
            } catch (IOException ignored) {
                // the retriever is gone either way
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
