/*
 * Runs playlist work on an IntentService worker thread: onHandleIntent handles load, expand and
 * save requests one at a time. Each outcome is reported to in-process receivers through
 * LocalBroadcastManager, with the status name, file path or playlist id as extras. Every step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static helpers can answer from any Context without a service instance. The last loaded or
 * expanded playlist is kept in a static field, which expand builds on and save writes out.
 * Cancellation is handled on the main thread in onStartCommand, which sets a flag and cancels the
 * active loader and builder.
 */
package com.garnonia.mccaradabrazil;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio365221_PlaylistManager extends IntentService {
    /**
     * Mirrors the value last persisted by setStatus; volatile because onHandleIntent writes it on
     * the worker thread while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader from the most recent load or save, replaced on each call; the main thread may set its
     * state to CANCELLED while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder from the most recent expand, kept so onStartCommand and onDestroy can cancel it
     * mid-build.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a cancel request in onStartCommand; the load branch checks it after loading, the
     * expand branch before building.
     */
    private volatile boolean cancelled;

    /**
     * Static so it outlives a single service instance; it is set after a successful load or expand
     * and read by expand and save.
     */
    static private Playlist currentPlaylist;

    private static final String SETTINGS_FILE = "com.examplevendor.mccaradabrazil.Audio365221.PlaylistManager";
    /**
     * getStatus reads this key back with valueOf, so the stored string must be an enum constant
     * name.
     */
    private static final String STATUS_KEY = "STATUS";

    private static final String ACTION_PREFIX = "com.garnonia.mccaradabrazil.Audio365221.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";	//loads a playlist from a file
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";	//expands the playlist from the resource arrays
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";	//saves the playlist to a file
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";	//cancels the current task

    static final String EXTRA_FILENAME = "com.garnonia.mccaradabrazil.PlaylistManager.extra.FILENAME";	//string
    static final String EXTRA_PLAYLIST_ID = "com.garnonia.mccaradabrazil.PlaylistManager.extra.PLAYLIST_ID";	//string
    static final String EXTRA_STATUS = "com.garnonia.mccaradabrazil.PlaylistManager.extra.STATUS";	//string
    static final String EXTRA_MAX_AGE_MILLISECS = "com.garnonia.mccaradabrazil.PlaylistManager.extra.MAX_AGE_MILLISECS";	//long
    static final String EXTRA_FILES_RES_ID = "com.garnonia.mccaradabrazil.PlaylistManager.extra.FILES_RES_ID";	//int
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.garnonia.mccaradabrazil.PlaylistManager.extra.TRACK_TYPES_RES_ID";	//int
    static final String EXTRA_TITLES_RES_ID = "com.garnonia.mccaradabrazil.PlaylistManager.extra.TITLES_RES_ID";	//int
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garnonia.mccaradabrazil.PlaylistManager.extra.DESCRIPTIONS_RES_ID";	//int
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garnonia.mccaradabrazil.PlaylistManager.extra.SAVE_AFTER_EXPANDING";	//boolean

    /**
     * These are sent only through LocalBroadcastManager, so receivers must register there to get
     * them.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public Audio365221_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio365221_PlaylistManager");
    }

    //a max age of zero accepts a stored playlist of any age
    static Intent createLoadIntent(Context context, String path) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio365221_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, path);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Wraps the playlist in a new loader and writes it to path, then broadcasts PLAYLIST_SAVED
     * with the path. A null playlist, a null or empty path, or an IOException falls through to
     * ERROR_SAVING and an error broadcast. The early return keeps a success from also reporting an
     * error.
     */
    private void savePlaylist(Playlist p, String path) {
        if (p != null && path != null && !"".equals(path)) {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the field so onDestroy sees it; onDestroy does not cancel the loader while
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(p);
            if (loader != null) {
                try {
                    loader.save(this, path);
                    setStatus(PlaylistStatus.SAVED);

                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, path);
                    broadcastManager.sendBroadcast(i);

                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(path, null);
    }

    /**
     * Returns the playlist only when the loader ends neither cancelled nor failed and the stored
     * timestamp is within maxAge. Otherwise it returns null, and status is STALE, NOT_FOUND or
     * ERROR_LOADING. If the loader was cancelled or failed, status stays at the LOADING set by the
     * caller.
     */
    private Playlist loadPlaylist(String path, long maxAge) {
        Playlist res = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so time spent reading the file does not add to the age.
                long loadStart = System.currentTimeMillis();
                loader.load(this, path);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: loadStart 1,000,000 and timestamp 400,000 give an age of 600,000
                    // ms, which is fresh under the one-day default of 86,400,000.
                    long playlistAge = loadStart - loader.timestamp;

                    //if playlist may be too old, check the cache time
                    if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
                        // A negative age means the timestamp lies ahead of the clock, which also
                        // counts as stale. Example: maxAge 86,400,000 and age 90,000,000 give
                        // STALE and a null result.
                        setStatus(PlaylistStatus.STALE);

                    } else {
                        res = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller sets currentPlaylist and sends
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(res);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return res;
    }

    /**
     * commit writes synchronously on the worker thread, so a getStatus call from another component
     * sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    //convenience - get from anywhere
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        // UNKNOWN when the key was never written; valueOf throws IllegalArgumentException if the
        // stored name matches no constant.
        PlaylistStatus res = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = ctx.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_KEY)) {
            String statusName = settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            res = PlaylistStatus.valueOf(statusName);
        }

        return res;
    }

    //convenience - get from anywhere
    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus checkedStatus = getStatus(ctx);
        return checkedStatus == PlaylistStatus.EXPANDING;
    }

    //convenience - get from anywhere
    static boolean isBusyLoading(ContextWrapper ctx) {
        PlaylistStatus checkedStatus = getStatus(ctx);
        // EXPANDING counts as busy loading here and as busy saving below.
        return checkedStatus == PlaylistStatus.LOADING
                || checkedStatus == PlaylistStatus.EXPANDING;
    }

    //convenience - get from anywhere
    static boolean isBusySaving(ContextWrapper ctx) {
        PlaylistStatus checkedStatus = getStatus(ctx);
        return checkedStatus == PlaylistStatus.SAVING
            || checkedStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets callers supply the playlist that a later expand or save request works on.
     */
    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained before any intent is handled; every send in this class goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks an active load cancelled on shutdown, but not while status is SAVING. A builder
        // that is running or pending is cancelled as well.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Playlist result = null;
            Intent i = new Intent();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String path = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day, 86,400,000 ms, when the extra is absent; createLoadIntent
                // always sends 0 instead.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);

                if (path != null && !"".equals(path)) {
                    result = loadPlaylist(path, maxAge);
                    // Checked after loadPlaylist returns. Any of the three signals overrides the
                    // status it set with CANCELLED_LOADING, including a builder cancelled during
                    // an earlier expand.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(path, null);
                    } else if (result == null) {
                        // Carries the status name so receivers can tell STALE from NOT_FOUND or
                        // ERROR_LOADING.
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, path);
                        broadcastManager.sendBroadcast(i);
                    } else {
                        if (result != null) {
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast, so a receiver calling getCurrentPlaylist
                            // gets this playlist.
                            currentPlaylist = result;
                            i.putExtra(EXTRA_FILENAME, path);
                            i.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                } else {
                    // A null or empty path is rejected without touching the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(path, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static field; expanding needs a playlist already loaded or set,
                // or it ends in ERROR_EXPANDING with no id.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    String playlistId = oldPlaylist.id;
                    // Missing resource ids default to 0, which getStringArray cannot resolve and
                    // reports with Resources.NotFoundException, so callers supply all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set,
                    // savePlaylist later rejects it and reports ERROR_SAVING.
                    boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist res = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Assigned to the field before building so a cancel request can reach
                            // it during addTracks or build.
                            expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The builder starts from the old playlist's tracks before
                                // addTracks receives the resource arrays.
                                expander.files = oldPlaylist.files;
                                expander.titles = oldPlaylist.titles;
                                expander.descriptions = oldPlaylist.descriptions;
                                expander.trackTypes = oldPlaylist.trackTypes;
                                // The old playlist's folder becomes the builder's path.
                                expander.path = oldPlaylist.folder;
                                res = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled builder takes precedence over any result it produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (res != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the old playlist, read before currentPlaylist is
                        // replaced below.
                        AudioService.onPlaylistExpanded(oldPlaylist);
                        if (res != null) {
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = res;
                            i.putExtra(EXTRA_PLAYLIST_ID, res.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        // Runs on the same worker thread after the EXPANDED broadcast, so status
                        // moves on to SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(res, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String path = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static field holds; a null playlist ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, path);
            }
            //ACTION_CANCEL is handled in onStartCommand
        }
    }

    /**
     * The status name is always attached; the filename and id are added only when non-null, and
     * callers pass a file path as playlistName.
     */
    private void broadcastError(String playlistName, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (playlistName != null) {
            i.putExtra(EXTRA_FILENAME, playlistName);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    // The loader stays assigned after its load or save ends, so this marks
                    // whichever loader was used last.
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null && expander != null) {
                    expander.cancel();
                }

                // Stopping triggers onDestroy, which repeats the loader and builder cancellation.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
