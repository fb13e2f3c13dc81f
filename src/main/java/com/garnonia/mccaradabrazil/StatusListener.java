package com.garnonia.mccaradabrazil;

import com.garnonia.mccaradabrazil.CacheItem.CacheState;

/** Told of each status change of an audio cache entry. */
public interface StatusListener {
    /** key: the entry's key (the track URL). */
    void onStatusChanged(String key, CacheState status);
}
