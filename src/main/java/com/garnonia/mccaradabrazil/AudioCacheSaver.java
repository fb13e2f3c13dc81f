/*
 * IntentService that saves one registered cache map. It goes foreground, looks up the map under
 * the requested file name, overwrites the file of that name with the map's bytes, broadcasts the
 * outcome locally and leaves the foreground state. save and startForeground are static and are
 * reused by AudioCacheUpdater.
 */
package com.garnonia.mccaradabrazil;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to that file in
 * the app's files, and reports AudioCacheSaver.broadcast.SAVED, CANCELLED (no such map) or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.garnonia.mccaradabrazil.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called first because Android requires a service started with startForegroundService to
        // call startForeground soon after starting.
        startForeground(this);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Stays CANCELLED when getCacheMap returns null, and then nothing is written.
        String result = "CANCELLED";
        if (map != null) {
            try {
                save(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent report = new Intent("com.garnonia.mccaradabrazil.AudioCacheSaver.broadcast." + result);
        report.addCategory(Intent.CATEGORY_DEFAULT);
        report.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(report);
        // Passing true also removes the notification.
        stopForeground(true);
    }

    static void save(Service service, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any existing file of that name, and the stream is closed even when
        // write throws.
        OutputStream out = service.openFileOutput(filename, MODE_PRIVATE);
        try {
            map.write(out);
        } finally {
            out.close();
        }
    }

    /** The foreground notification of a cache file job started with startForegroundService. */
    static void startForeground(Service service) {
        Notification notification =
            new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .build();
        // Both services that call this use the same notification id.
        service.startForeground(R.id.audio_cache_file_notification, notification);
    }
}
