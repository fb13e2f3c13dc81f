/*
 * IntentService that turns a cache file name into a loaded AudioCacheMap. Each intent is handled
 * in turn on the service's worker thread, and the map is handed to AudioCacheService only when
 * reading succeeds. A local broadcast always reports the outcome, carrying back the file name and
 * the caller's MERGE_AND_DELETE flag.
 */
package com.garnonia.mccaradabrazil;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's files, registers its map with
 * AudioCacheService.putCacheMap and reports AudioCacheLoader.broadcast.LOADED, FILE_NOT_FOUND or
 * ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.garnonia.mccaradabrazil.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.garnonia.mccaradabrazil.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        // A null name and a missing file both give FILE_NOT_FOUND, and the null name is still
        // echoed in the report.
        if ((filename == null) || !getFileStreamPath(filename).exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.putCacheMap(filename, load(openFileInput(filename)));
                result = "LOADED";
            } catch (IOException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        Intent report = new Intent("com.garnonia.mccaradabrazil.AudioCacheLoader.broadcast." + result);
        report.addCategory(Intent.CATEGORY_DEFAULT);
        report.putExtra(EXTRA_FILENAME, filename);
        // Defaults to false when the request did not set it.
        report.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(report);
    }

    /** Reads a cache map and closes the stream. */
    static AudioCacheMap load(InputStream in) throws IOException {
        try {
            return AudioCacheMap.read(new BufferedInputStream(in));
        } finally {
            in.close();
        }
    }
}
