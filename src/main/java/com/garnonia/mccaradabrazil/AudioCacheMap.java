/*
 * In-memory cache index that maps each track URL to a CacheItem, guarded by the map's own lock.
 * Setters create the entry on demand through item(key), readers never create one, and getItem
 * hands out the result of copy() rather than the stored entry. write and read store the whole
 * index in a versioned binary format, and merge folds another map's entries in. Status changes are
 * reported to statusListener outside the lock.
 */
package com.garnonia.mccaradabrazil;

import com.garnonia.mccaradabrazil.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache index: one CacheItem per track URL. AudioCacheService keeps the current map;
 * AudioCacheSaver/Loader/Updater write and read it as a cache file in the app's files.
 */
public class AudioCacheMap {
    /** Told when an entry's cached file is removed. */
    public interface EntryRemovalListener {
        void onEntryRemoved(String key, String filename, boolean success);
    }

    /** Sub-folder of the app's files that holds the cached tracks. */
    static final String DIRECTORY = "audio_cache";
    private static final int VERSION = 1;

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public EntryRemovalListener removalListener;
    public StatusListener statusListener;

    /**
     * Only touched while holding this map's lock.
     */
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(EntryRemovalListener removalListener) {
        this.removalListener = removalListener;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** A copy of the key's entry (an empty one when untracked). */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.state : CacheState.NONE;
    }

    /** Tracks the key from its first status on; the status listener hears each change. */
    public void setStatus(String key, CacheState status) {
        // The listener is read under the lock but called after the lock is released, so a listener
        // that calls back into the map runs without holding it. A repeated status returns early
        // and triggers no call.
        StatusListener listener;
        synchronized (this) {
            CacheItem item = item(key);
            if (item.state == status) {
                return;
            }
            item.state = status;
            listener = statusListener;
        }
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.downloaded;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setFilename(String key, String filename) {
        item(key).fileName = filename;
    }

    /** The directory of the cached files. */
    public String getDirectory() {
        return new File(NetworkUtils.getContext().getFilesDir(), DIRECTORY).getPath();
    }

    /** A new file name in the cache directory for the URL, keeping its extension. */
    public String newFilename(String url) {
        // Example: a URL ending in /song.mp3?x=1 gives song.mp3?x=1, then song.mp3. The dot sits 4
        // from the end, within 5, so the new name is a random UUID plus .mp3. A URL with no slash
        // is taken whole.
        String name = url.substring(url.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        int dot = name.lastIndexOf('.');
        // The extension may be at most 5 characters counting the dot, so name.backup (7 from the
        // dot) gives no extension.
        String extension = ((dot >= 0) && (name.length() - dot <= 5)) ? name.substring(dot) : "";
        return UUID.randomUUID().toString() + extension;
    }

    /**
     * The absolute path of a cached file, given the entry's key or the file name itself
     * ("" for a key without a file).
     */
    public String getLocalPath(String keyOrFilename) {
        String name;
        synchronized (this) {
            CacheItem item = items.get(keyOrFilename);
            // A tracked key takes precedence, and otherwise the argument is used as the file name
            // itself.
            name = (item != null) ? item.fileName : keyOrFilename;
        }
        if ((name == null) || (name.length() == 0)) {
            return "";
        }
        return new File(getDirectory(), name).getPath();
    }

    /** Copies the other map's entries into this one; the other map's entries win. */
    public void merge(AudioCacheMap other) {
        // Entries are copied under the other map's lock and then stored under this one, so the two
        // locks are never held together.
        Map<String, CacheItem> copies = new HashMap<String, CacheItem>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    /** Writes the entries (key, file name, state, downloaded flag, position). */
    public synchronized void write(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        // The header is the format version followed by the entry count, and read checks them in
        // that order.
        data.writeInt(VERSION);
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            // A null file name is stored as empty. After read it comes back as an empty string,
            // which getLocalPath treats as no file.
            data.writeUTF((item.fileName != null) ? item.fileName : "");
            data.writeUTF(item.state.name());
            data.writeBoolean(item.downloaded);
            data.writeInt(item.progress);
        }
        // Flushed but not closed, so the caller owns and closes the stream, as
        // AudioCacheSaver.save does.
        data.flush();
    }

    /** Reads a map written by write; it has no listeners yet. */
    public static AudioCacheMap read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        // Any other version is rejected before entries are read.
        if (data.readInt() != VERSION) {
            throw new IOException("unknown cache file version");
        }
        AudioCacheMap map = new AudioCacheMap(null);
        // A zero or negative count yields an empty map, and data that ends early makes readUTF or
        // readInt throw EOFException.
        for (int count = data.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem();
            String key = data.readUTF();
            item.fileName = data.readUTF();
            // valueOf throws IllegalArgumentException for a state name not in CacheState.
            item.state = CacheState.valueOf(data.readUTF());
            item.downloaded = data.readBoolean();
            item.progress = data.readInt();
            map.items.put(key, item);
        }
        return map;
    }

    /**
     * Returns the key's entry, creating and storing an empty one first. It is not synchronized
     * itself, so callers must already hold the map's lock, as every current caller does.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }
}
