/*
 * Runs playlist jobs on an IntentService worker thread. LOAD reads a playlist file, EXPAND
 * rebuilds the current playlist with tracks drawn from string-array resources, and SAVE writes the
 * current playlist to a file. The current playlist is held in a static field, so a LOAD or
 * setLoadedPlaylist must come first, or EXPAND and SAVE have nothing to work on. Each step records
 * its PlaylistStatus both in memory and in private SharedPreferences, where the static isLoading,
 * isSaving and isExpanding helpers read it. Results go out as local broadcasts, and a CANCEL
 * intent is caught in onStartCommand to stop the loader and builder while a job runs.
 */
package com.garnonia.mccaradabrazil;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio365224_PlaylistManager extends IntentService {
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread, which is why it is
     * volatile.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written by setStatus. broadcastError and the not-loaded
     * broadcast report it, and onDestroy checks it so that a save in progress is left alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Latest loader, replaced on every load or save, so that onStartCommand and onDestroy can mark
     * it CANCELLED.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder for the current expansion, kept in a field so that a CANCEL or onDestroy can stop
     * it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static, so the playlist outlives this service instance. EXPAND and SAVE read it, and LOAD
     * and EXPAND replace it.
     */
    private static Playlist loadedPlaylist;

    public Audio365224_PlaylistManager() {
        super("Audio365224_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a max age of 0. That turns off the staleness check in
     * loadPlaylist, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.garnonia.mccaradabrazil.Audio365224.PlaylistManager.action.LOAD",
                null, context, Audio365224_PlaylistManager.class);
        intent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.FILENAME",
                filename);
        intent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return intent;
    }

    /**
     * Returns the parsed playlist only when the load was neither cancelled nor failed and passed
     * the age check. Every other path returns null: it sets NOT_FOUND, ERROR_LOADING or STALE, or
     * it leaves the caller's LOADING status in place after a cancel or failure.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so the age is measured from when the request
                // began rather than from after a slow read.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    // nothing to return
                } else {
                    // Example: with the 86,400,000 ms default and a file stamped 90,000,000 ms
                    // before now, diff exceeds the limit and the result is STALE. A negative diff
                    // means the stored timestamp is later than now.
                    long diff = now - loader.timestamp;
                    if (maxAgeMillis > 0 &&
                            (diff < 0 || diff > maxAgeMillis)) {
                        // saved in the future or too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent stores the playlist in
                        // loadedPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status saved by setStatus, so code outside the worker thread can poll progress.
     * With no saved value it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.example.mccaradabrazil.Audio365224.PlaylistManager", ContextWrapper.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.garnonia.mccaradabrazil.Audio365224.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE will use, without going through
     * LOAD.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename is reported at once as ERROR_SAVING. Otherwise
     * the method marks SAVING and writes through a fresh loader. It then broadcasts PLAYLIST_SAVED
     * with the filename, or ERROR_SAVING if the write throws IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction("com.garnonia.mccaradabrazil.Audio365224.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.FILENAME",
                        filename);

                broadcaster.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Writes the status to the volatile field and to SharedPreferences. commit() is synchronous,
     * so the value is stored before the job continues and the static readers see it straight away.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.example.mccaradabrazil.Audio365224.PlaylistManager", ContextWrapper.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends ERROR carrying the current status name. The filename and playlist id extras are added
     * only when non-null, so receivers must treat them as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.garnonia.mccaradabrazil.Audio365224.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            intent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * An EXPANDING status counts as loading here, and isSaving below counts it as saving too.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once the service context exists. Every broadcast from this service goes through
        // it, so the broadcasts stay inside the app process.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Otherwise a loader still flagged as loading or
        // saving is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        // Any running or pending expansion is cancelled, whatever the status.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread one intent at a time, so LOAD, EXPAND and SAVE
        // jobs never overlap.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.garnonia.mccaradabrazil.Audio365224.PlaylistManager.action.LOAD".equals(
                    action)) {
                setStatus(PlaylistStatus.LOADING);
                // load the playlist from the supplied filename
                String filename = intent.getStringExtra(
                        "com.garnonia.mccaradabrazil.PlaylistManager.extra.FILENAME");
                // Without the extra, the age limit defaults to 24*3600*1000 = 86,400,000 ms, which
                // is one day.
                long maxAgeMillis = intent.getLongExtra(
                        "com.garnonia.mccaradabrazil.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*3600*1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load returns. A CANCEL that arrived
                    // mid-load therefore yields CANCELLED_LOADING, even if a playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction(
                                    "com.garnonia.mccaradabrazil.Audio365224.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so a receiver reacting to
                            // PLAYLIST_LOADED finds the playlist through getLoadedPlaylist.
                            loadedPlaylist = playlist;
                            intent2.putExtra(
                                    "com.garnonia.mccaradabrazil.PlaylistManager.extra.FILENAME", filename);
                            intent2.putExtra(
                                    "com.garnonia.mccaradabrazil.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcaster.sendBroadcast(intent2);
                        }
                    } else {
                        // The status extra tells receivers why nothing loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING left unchanged after a failed load.
                        Intent intent2 = new Intent();
                        intent2.setAction(
                                "com.garnonia.mccaradabrazil.Audio365224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra(
                                "com.garnonia.mccaradabrazil.PlaylistManager.extra.STATUS", status.name());
                        intent2.putExtra(
                                "com.garnonia.mccaradabrazil.PlaylistManager.extra.FILENAME", filename);

                        broadcaster.sendBroadcast(intent2);
                    }
                }
            } else if ("com.garnonia.mccaradabrazil.Audio365224.PlaylistManager.action.EXPAND"
                    .equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist base = loadedPlaylist;
                if (base != null) {
                    String baseId = base.id;
                    Playlist result = null;
                    // Each of the four resource IDs defaults to 0 when its extra is absent, and
                    // each is passed to getStringArray.
                    int filesResId = intent.getIntExtra(
                            "com.garnonia.mccaradabrazil.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                            "com.garnonia.mccaradabrazil.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.garnonia.mccaradabrazil.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.garnonia.mccaradabrazil.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String playlistFilename = intent.getStringExtra(
                            "com.garnonia.mccaradabrazil.PlaylistManager.extra.FILENAME");
                    // A null filename also passes the empty-string test. Saving then depends on
                    // savePlaylist to reject it and report ERROR_SAVING.
                    boolean saveWhenDone = (!"".equals(playlistFilename) &&
                            intent.getBooleanExtra(
                                    "com.garnonia.mccaradabrazil.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base.id);
                    } else {
                        if (base != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The builder starts from the base playlist's id and name and
                                // copies its description, source, author, extras and folder, so
                                // only the track list differs in the result.
                                expander = new Playlist.PlaylistBuilder(base.id,
                                        base.name);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    expander.description = base.description;
                                    expander.source = base.source;
                                    expander.author = base.author;
                                    expander.extras = base.extras;
                                    expander.path = base.folder;
                                    result = expander.addTracks(files, titles, descriptions,
                                            trackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancel during building takes precedence over any result that was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(base);
                        if (result != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction(
                                    "com.garnonia.mccaradabrazil.Audio365224.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the base as the current one, so a
                            // later SAVE writes the expanded version.
                            loadedPlaylist = result;
                            intent2.putExtra(
                                    "com.garnonia.mccaradabrazil.PlaylistManager.extra.PLAYLIST_ID", result.id);

                            broadcaster.sendBroadcast(intent2);
                        }
                        // The save runs within this same job, so the stored status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveWhenDone) {
                            savePlaylist(result, playlistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, baseId);
                    }
                } else {
                    // nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no loaded playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    broadcastError(null, null);
                }
            } else if ("com.garnonia.mccaradabrazil.Audio365224.PlaylistManager.action.SAVE"
                    .equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever loadedPlaylist holds at the moment this intent is handled,
                // which may be an expanded playlist.
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(
                        "com.garnonia.mccaradabrazil.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.garnonia.mccaradabrazil.Audio365224.PlaylistManager.action.CANCEL".equals(
                    action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // CANCEL is handled here on the main thread as soon as it arrives. onHandleIntent
            // would only reach it after the current job finished. It flags the service, the loader
            // and the builder, then stops the service.
            if ("com.garnonia.mccaradabrazil.Audio365224.PlaylistManager.action.CANCEL"
                    .equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still passed on to IntentService for queueing.
        return super.onStartCommand(intent, flags, startId);
    }
}
