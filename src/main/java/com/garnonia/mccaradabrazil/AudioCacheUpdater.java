/*
 * IntentService that records one finished download in a cache index. It validates the request,
 * picks the registered map or loads or creates one, writes the entry and saves the file, then
 * echoes the whole request in a local broadcast.
 */
package com.garnonia.mccaradabrazil;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.garnonia.mccaradabrazil.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file itself) and saves that file. Reports
 * AudioCacheUpdater.broadcast.SAVED, CANCELLED or ERROR with the request's extras (KEY, PATH,
 * AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.garnonia.mccaradabrazil.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.startForeground(this);
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        String result = "CANCELLED";
        // A wrong action or a missing extra leaves the result CANCELLED, and an empty file name
        // also counts as missing.
        if ((PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())
            && (filename != null) && (filename.length() > 0) && (key != null) && (path != null)) {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    // A map loaded or created here is saved but not registered with
                    // AudioCacheService.
                    map = getFileStreamPath(filename).exists()
                        ? AudioCacheLoader.load(openFileInput(filename)) : new AudioCacheMap(null);
                }
                // Only the last path segment is kept: a PATH ending in audio_cache/abc.mp3 stores
                // abc.mp3, which getLocalPath joins with the cache directory again.
                map.setFilename(key, new File(path).getName());
                map.setDownloaded(key, true);
                // Status is set last, so a status listener on a registered map finds the file name
                // and downloaded flag already in place.
                map.setStatus(key, CacheState.DOWNLOADED);
                AudioCacheSaver.save(this, filename, map);
                result = "SAVED";
            } catch (IOException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        Intent report = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        report.addCategory(Intent.CATEGORY_DEFAULT);
        report.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(report);
        stopForeground(true);
    }
}
