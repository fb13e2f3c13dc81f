package com.garnonia.mccaradabrazil;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/** Reads the tags of a bundled audio file through its AssetFileDescriptor, which it closes. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final DialogCallback callback;

    public AssetInfoTask(DialogCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException unreadable) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
                // the retriever is gone either way
            }
            try {
                files[0].close();
            } catch (IOException ignored) {
                // the descriptor is gone either way
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
