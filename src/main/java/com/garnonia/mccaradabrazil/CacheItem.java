/*
 * A mutable record of one cache entry: its state, whether its file is present, the file's name and
 * a saved position. copy() gives an independent snapshot, so changes to the copy never reach the
 * index's entry.
 */
package com.garnonia.mccaradabrazil;

/** One entry of the audio cache index: the state of a track (keyed by its URL) and its cached file. */
public class CacheItem {
    /** Download and playback state of a track, as the cache and the screens show it. */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, STREAMING, PLAYING, PAUSED, STOPPED, ERROR, CANCELLED
    }

    public CacheState state = CacheState.NONE;
    /** True while the cached file stands for the track. */
    public boolean downloaded;
    /** Name of the cached file in the cache directory ("" when none). */
    public String fileName = "";
    /** Playback position (ms) kept for the track. */
    public int progress;

    /** An entry for an untracked key. */
    public static CacheItem empty() {
        // A new instance each call, so callers may change it freely: NONE, not downloaded, no file
        // name, position 0.
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.downloaded = downloaded;
        item.fileName = fileName;
        item.progress = progress;
        return item;
    }
}
