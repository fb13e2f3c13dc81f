/*
 * Interface of the audio cache operations a bound client can call, all keyed by track URL. They
 * cover queueing, cancelling and deleting downloads, switching or merging cache index files, and
 * reading or changing one entry's state, downloaded flag, playback position and local path.
 */
package com.garnonia.mccaradabrazil;

import android.app.PendingIntent;

import com.garnonia.mccaradabrazil.CacheItem.CacheState;

/**
 * What a bound client can ask of the audio cache (AudioCacheService). Keys are track URLs.
 * The one name of each member is recorded in notes/cache-api.md.
 */
public interface AudioCacheControl {
    /** Queues a download of url (unless cached and overwrite is false); autoplayIntent is sent once it is cached. */
    boolean enqueueDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    /** Queues a download of key without playing it. */
    boolean startDownload(String key);

    /** Cancels a queued or running download. */
    void cancelDownload(String key);

    /** Deletes the cached file of a downloaded key. */
    boolean deleteCache(String key);

    /** Selects (loading it if needed) the cache index file that becomes current. */
    void setCacheFile(String filename);

    /** Merges an older cache index file into the current one and deletes it. */
    void mergeAndDelete(String filename);

    boolean hasItem(String key);

    boolean isDownloaded(String key);

    /** The absolute path of a cached file, by key or by the entry's file name. */
    String getLocalPath(String key);

    /** A copy of the key's entry. */
    CacheItem getCacheItem(String key);

    /**
     * Takes the same CacheState enum that AudioCacheMap stores for each entry.
     */
    void setState(String key, CacheState status);

    /** Stores the key's playback position. */
    void setItemProgress(String key, int progress);

    /**
     * The downloaded flag is set separately from the state passed to setState.
     */
    void setItemDownloaded(String key, boolean downloaded);
}
