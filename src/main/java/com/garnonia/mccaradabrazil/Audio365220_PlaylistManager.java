/*
 * Runs playlist work on the IntentService worker thread. A load request reads a saved playlist
 * through a PlaylistLoader and accepts it only if it is recent enough. An expand request rebuilds
 * the current playlist with tracks from four string array resources, and a save request writes the
 * current playlist to a file. Expand and save act only on the static playlist left by an earlier
 * load, expand or setLoadedPlaylist call. Each step records its status in a volatile field and in
 * shared preferences, which the static query methods read, and reports results through local
 * broadcasts; a cancel request is handled in onStartCommand.
 */
package com.garnonia.mccaradabrazil;

import static com.garnonia.mccaradabrazil.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>Manager service to handle loading, expanding and saving the playlist.</p>
 * <p>The service loads the playlist, expands it from string array resources,
 * and either saves it to files or keeps it as an object in memory, depending on how it is called.
 * Results are reported through local broadcasts.
 * </p>
 * <p>May supply the name of the saved file as well as the resource IDs on which the expanded
 * playlist will be based.  During expanding, the service sets its own status to EXPANDING.
 * When expansion is complete, the status is set to EXPANDED.
 * If supplied with a file name to save the expanded playlist, the manager saves the expanded playlist to files
 * and sets its status to SAVING while in process. After the files have been written, the service
 * sets the status to SAVED.
 * </p>
 */
public class Audio365220_PlaylistManager extends IntentService {

    /**
     * Shared prefix of every action name and, through broadcastPrefix, of every broadcast name;
     * getActionPrefix exposes it.
     */
    private static final String actionPrefix = "com.garnonia.mccaradabrazil.Audio365220.PlaylistManager.";

    /**
     * Private shared preferences file holding the persisted status under the key STATUS; setStatus
     * writes it and getStatus reads it, so the status outlives this service instance.
     */
    private static final String PREFS_NAME = "com.example.mccaradabrazil.Audio365220.PlaylistManager";

    /**
     * Built by createLoadIntent and handled in onHandleIntent through loadPlaylist.
     */
    static final String ACTION_LOAD = actionPrefix + "action.LOAD";
    // Keep a copy of current instance status in memory as well as in shared prefs.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Carries the playlist file name in load, expand and save requests, and is echoed back in the
     * saved, loaded, not-loaded and error broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.garnonia.mccaradabrazil.PlaylistManager.extra.FILENAME";
    // Optional maximum age of the cached playlist in milliseconds; defaults to 24 hours.
    // A value of zero or less accepts a cached playlist of any age.
    private final static String EXTRA_MAX_AGE_MILLISECS = "com.garnonia.mccaradabrazil.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Equals 24 × 60 × 60 × 1000; onHandleIntent uses it only when a load intent has no max-age
     * extra, which never happens for intents from createLoadIntent because it sets zero.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;

    /**
     * Set in onCreate; every broadcast goes through it, so nothing may broadcast before onCreate
     * has run.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Broadcast names are the action prefix plus "broadcast.", so the saved broadcast ends in
     * broadcast.PLAYLIST_SAVED.
     */
    private static final String broadcastPrefix = actionPrefix + "broadcast.";

    /**
     * Sent by savePlaylist after a successful write, with the file name.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = broadcastPrefix + "PLAYLIST_SAVED";

    /**
     * Sent after an accepted load, with the file name and the playlist id.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = broadcastPrefix + "PLAYLIST_LOADED";

    /**
     * Sent when loading ended without cancellation but gave no playlist; carries the current
     * status, such as STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the loader reported
     * failure.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = broadcastPrefix + "PLAYLIST_NOT_LOADED";

    /**
     * Sent for each failure or cancellation; always carries the status and, when known, the file
     * name and playlist id.
     */
    private static final String BROADCAST_ERROR = broadcastPrefix + "ERROR";

    /**
     * Rebuilds the current static playlist with tracks from the four resource arrays.
     */
    private static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";

    // ID of the string array resource containing the file names.
    private static final String EXTRA_FILES_RES_ID = "com.garnonia.mccaradabrazil.PlaylistManager.extra.FILES_RES_ID";
    // ID of the string array resource containing the track titles.
    private static final String EXTRA_TITLES_RES_ID = "com.garnonia.mccaradabrazil.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * ID of the string array resource containing the track descriptions, passed to addTracks as
     * the third array.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garnonia.mccaradabrazil.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * ID of the string array resource containing the track types, passed to addTracks as the
     * fourth array.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.garnonia.mccaradabrazil.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Boolean, indicates whether the playlist should be saved after expanding.
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garnonia.mccaradabrazil.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Writes whatever playlist the static field holds to the file named in the extra.
     */
    private static final String ACTION_SAVE = actionPrefix + "action.SAVE";
    /**
     * Intercepted in onStartCommand on the calling thread, so it takes effect while a queued
     * request is still running.
     */
    private static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";
    /**
     * Set by a cancel request and never cleared, so for the rest of this instance's life later
     * load and expand requests end as cancelled; volatile because the main thread writes it and
     * the worker reads it.
     */
    private volatile boolean cancelled;

    /**
     * Holds a PlaylistStatus name in not-loaded and error broadcasts.
     */
    private static final String EXTRA_STATUS = "com.garnonia.mccaradabrazil.PlaylistManager.extra.STATUS";

    /**
     * The string names the worker thread that IntentService creates.
     */
    public Audio365220_PlaylistManager() {
        super("Audio365220_PlaylistManager");
    }
    /**
     * Most recent loader, replaced by each load or save; volatile because onStartCommand and
     * onDestroy cancel it from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * A max age of zero disables the age check in loadPlaylist, so any cached playlist is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio365220_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the playlist only if the loader finished and the data is young enough; every other
     * path returns null, with a status explaining why, except a cancelled or failed loader, which
     * keeps the LOADING status set by the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading so the age is measured from the start of the request, not
                // from after the read.
                long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) return null; // Loading was cancelled or did not complete.

                // Reject the cached playlist if it is older than the allowed age.
                long age = startTime - loader.timestamp;
                // Example: with a max age of 86,400,000, a playlist stamped 25 hours before
                // startTime has age 90,000,000 and becomes STALE; a negative age, from a timestamp
                // later than startTime, is rejected too.
                if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {

                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told only about accepted playlists.
                    AudioService.onPlaylistLoaded(playlist);

                } else {
                    // playlist is still null here, so a stale playlist is discarded and null is
                    // returned.
                    setStatus(PlaylistStatus.STALE);
                }
                return playlist;

            } catch (FileNotFoundException e) {
                // A missing file gets its own status, so the not-loaded broadcast can tell it
                // apart from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Reads the persisted status, which may come from an earlier instance, and returns UNKNOWN
     * when none is stored; valueOf throws IllegalArgumentException if the stored text matches no
     * constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    public static String getActionPrefix() {
        return actionPrefix;
    }

    /**
     * Static, so it survives the service stopping between requests while the process lives; load
     * and expand store their results here, and expand and save read it.
     */
    private static Playlist loadedPlaylist;

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }


    /**
     * Writes through a new loader and broadcasts success; a null playlist, a null or empty file
     * name, or an IOException all end in ERROR_SAVING and an error broadcast with the file name.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Returning here skips the error path below, which both the failed precondition
                // and a caught IOException fall through to.
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * Updates the field first, then persists with commit, which writes synchronously, so getStatus
     * callers see the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Takes the status from the field, so callers must set the failure status before calling it.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcastIntent);

        return;
    }


    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks read shared preferences, not the field, so any component can use them without a
     * service instance; they reflect the last status written, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == LOADING || status == EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == SAVING || status == EXPANDING);
    }

    /**
     * Carries the playlist id in loaded, expanded and error broadcasts.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.garnonia.mccaradabrazil.PlaylistManager.extra.PLAYLIST_ID";
    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained once so the worker thread can send broadcasts later.
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {
        // Cancels an unfinished load or save on teardown, except while the status is SAVING, when
        // the loader is left running.
        if (status != SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // A running or pending expansion is cancelled as well.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Resources resources;
        boolean saveAfterExpanding;
        int filesResId;
        int titlesResId;
        int descriptionsResId;
        int trackTypesResId;
        Playlist expandedPlaylist = null;
        String filename;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before validation, so isLoadingOrExpanding is true from the start of
                // the request.
                setStatus(LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A missing or empty file name fails at once with ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);

                    broadcastError(filename, null);
                    return;
                }

                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                // A result counts only if no cancel request arrived and neither the loader nor a
                // builder left from an earlier request reports cancellation; otherwise
                // CANCELLED_LOADING is broadcast as an error even if a playlist was read.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if (loadedPlaylist != null) {

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting, so a receiver that reacts by reading
                        // getLoadedPlaylist or starting an expand finds it.
                        Audio365220_PlaylistManager.setLoadedPlaylist(loadedPlaylist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);

                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                } else {
                    setStatus(CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                return;

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);

                // Without a static playlist, the else branch reports ERROR_EXPANDING with neither
                // file name nor id.
                Playlist loadedPlaylist = Audio365220_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {

                    String playlistId = loadedPlaylist.id;

                    // Missing IDs default to 0, which getStringArray cannot resolve, so all four
                    // resource extras must be supplied.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a file name that is not empty; a null name passes
                    // this test and is then rejected in savePlaylist with ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived earlier stops the request here, before any resource is
                    // read.
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                    } else if (loadedPlaylist != null && (resources = getResources()) != null) {

                        // A new builder for each request, seeded with the loaded playlist's id and
                        // name and then with its other metadata below.
                        expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);

                        if (expander != null) {
                            String[] expandedFiles = resources.getStringArray(filesResId);
                            String[] expandedTitles = resources.getStringArray(titlesResId);
                            String[] expandedDescriptions = resources.getStringArray(descriptionsResId);
                            String[] expandedTrackTypes = resources.getStringArray(trackTypesResId);

                            expander.baseUrl = loadedPlaylist.baseUrl;
                            expander.description = loadedPlaylist.description;
                            expander.artist = loadedPlaylist.artist;
                            expander.imageUrl = loadedPlaylist.imageUrl;
                            expander.path = loadedPlaylist.folder;
                            // Expand the playlist from the resource arrays.
                            expandedPlaylist = expander.addTracks(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes).build();
                        }
                    }

                    // Checked after building because a cancel from onStartCommand may arrive while
                    // the builder runs; the result is then discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(EXPANDED);
                        // Notifies AudioService, then replaces the static playlist with the
                        // expanded one before broadcasting its id.
                        AudioService.onPlaylistExpanded(loadedPlaylist);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio365220_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);

                        // Receivers see the expanded broadcast first, followed later by a saved or
                        // error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);

                        }
                    } else {
                        setStatus(ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }

                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;

            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist, which saves whatever the
                // static field holds.
                setStatus(SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist loadedPlaylist = getLoadedPlaylist();

                savePlaylist(loadedPlaylist, filename);
                return;

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled on the main thread because the worker may still be busy with the request being
        // cancelled; the flag and the cancel calls reach it through volatile fields, and stopSelf
        // asks the service to stop.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // Every intent, cancel included, still goes to the superclass and is queued, so a cancel
        // also reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sent after a successful expansion, with the expanded playlist's id.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = broadcastPrefix + "PLAYLIST_EXPANDED";
    /**
     * Most recent builder, left set between requests, which is why the load path also checks it;
     * volatile so main-thread cancel calls see the one the worker created.
     */
    private volatile Playlist.PlaylistBuilder expander;
}
