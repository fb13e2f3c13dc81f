/*
 * Runs playlist load, expand and save requests on an IntentService worker thread, keeps the
 * outcome as a status persisted in SharedPreferences, and announces results through local
 * broadcasts. onHandleIntent dispatches on the intent action. Loads go through loadPlaylist, which
 * rejects playlists older than a maximum age. Expands rebuild the shared currentPlaylist from
 * string-array resources with a PlaylistBuilder and can then chain into savePlaylist. A cancel
 * intent is acted on in onStartCommand on the main thread, which sets the cancelled flag and
 * cancels the loader and expander the worker thread may be using; that is why those fields are
 * volatile. Static helpers read the stored status, so other components can check progress without
 * binding.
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

public class Audio365213_PlaylistManager extends IntentService {
    // Actions
    final private static String ACTION_PREFIX = "com.garnonia.mccaradabrazil.Audio365213.PlaylistManager.";

    /**
     * Every broadcast action shares this prefix, which keeps them apart from the request actions
     * that start the service.
     */
    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    // Name of the SharedPreferences file holding the status
    private static final String PREFS_NAME = "com.example.mccaradabrazil.Audio365213.PlaylistManager";

    private static final String EXTRA_PREFIX = "com.garnonia.mccaradabrazil.PlaylistManager.extra.";

    /**
     * Package-private so createLoadIntent and other classes in the package can build load
     * requests.
     */
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    protected static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";

    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    public static final String ACTION_PLAYLIST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

    // SharedPreferences key
    protected static final String STATUS = "STATUS";

    /**
     * A value of zero or less turns off the staleness check in loadPlaylist; when the extra is
     * absent, onHandleIntent falls back to 24 hours.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /**
     * Only honoured when EXTRA_FILENAME is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    // The current Playlist; static to allow sharing between different instances of this
    // PlaylistManager.
    private static Playlist currentPlaylist = null;

    // The current Playlist-loading status.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy, on the
     * main thread, read it and write its state to cancel.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Only ever set to true, in onStartCommand, and the shown code never clears it, so later
     * requests handled by the same instance still see the cancel.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audio365213_PlaylistManager() {
        // The name passed to super names the IntentService worker thread.
        super(Audio365213_PlaylistManager.class.getSimpleName());
    }

    static Intent createLoadIntent(final Context context, final String fileName) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio365213_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, fileName);
        // A maximum age of 0 disables the staleness check, so a playlist loaded through this
        // intent is accepted whatever its age.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return i;
    }

    /**
     * Tries to load the playlist stored at fileName.
     *
     * @param fileName the name of the file to load.
     * @return the loaded Playlist or null if it is stale or could not be loaded.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMilliSecs) {
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before the load starts, so the age is measured from the moment
                // of the request and not after a slow read.
                final long loadTime = System.currentTimeMillis();

                loader.load(this, fileName);

                // Returns without changing the status, so it stays LOADING as set by
                // onHandleIntent.
                if (loader.isCancelled() || loader.isFailed()) {
                    return null;
                }

                // Example: with timestamp 1,000, loadTime 90,000,000 and a 24-hour maximum of
                // 86,400,000, the age is 89,999,000, which exceeds the maximum, so the result is
                // STALE; a timestamp later than loadTime gives a negative age and is also treated
                // as stale.
                final long playlistAgeMilliSecs = loadTime - loader.timestamp;
                if (maxAgeMilliSecs > 0
                          && (playlistAgeMilliSecs < 0 || playlistAgeMilliSecs > maxAgeMilliSecs))
                {
                    setStatus(PlaylistStatus.STALE);

                    return null;
                }

                // Construct the Playlist.
                final Playlist playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService hears of the playlist before onHandleIntent checks for cancellation
                // and publishes it as currentPlaylist.
                AudioService.onPlaylistLoaded(playlist);

                return playlist;
            } catch (FileNotFoundException fnfe) {
                // A missing file becomes NOT_FOUND, which onHandleIntent reports through
                // PLAYLIST_NOT_LOADED rather than through the error broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Retrieves the last save status from SharedPreferences. This may not be the Playlist Manager's
     * current status.
     *
     * @return the last saved PlaylistStatus.
     */
    static PlaylistStatus getStoredStatus(final ContextWrapper context) {
        // Falls back to UNKNOWN when nothing has been stored yet.
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs =
                  context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            // Enum.valueOf throws IllegalArgumentException if the stored text is not the name of a
            // PlaylistStatus constant.
            ps = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return ps;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the given playlist to fileName.
     *
     * @param fileName
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        // A null playlist, or a null or empty file name, skips the save and falls through to the
        // ERROR_SAVING path below.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces any loader left from a load, so a cancel arriving now targets the save,
            // although onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                final Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(broadcast);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Reached both for invalid arguments and when save throws IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The status is held in the field for this instance and written with commit, which writes
     * synchronously, so the static getters see the new value once this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs =
                  this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS takes the current status, so callers set the failure status first, and each
     * call site does.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        // Reads the persisted status, not the instance field, so it works from any Context without
        // a reference to the service.
        return getStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = getStoredStatus(context);
        // EXPANDING counts as loading as well.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = getStoredStatus(context);
        // EXPANDING counts as saving even when the expand request asked for no save afterwards.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so no request can be handled before onCreate
        // has run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Note: IntentService handles stopping itself after onHandleIntent completes

        // The loader is not cancelled while the Playlist is being saved.
        if (status != PlaylistStatus.SAVING) {
            // The loader is cancelled by writing its state directly; this is skipped while SAVING
            // so a save in progress can finish.
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService calls this on a single worker thread, one queued intent at a time.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 24 * 3600 * 1000 is 86,400,000 ms, well within int range before
                // widening to long.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                           24 * 3600 * 1000);

                // A null or empty file name skips loading and ends in ERROR_LOADING with an error
                // broadcast.
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist newPlaylist = loadPlaylist(fileName, maxAgeMilliSecs);

                    // Checked after loadPlaylist returns, so a cancel that arrives during loading
                    // overrides even a successful load, and the loaded playlist never becomes
                    // currentPlaylist.
                    if (cancelled || loader != null && loader.isCancelled()
                              || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }
                    if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on a successful, uncancelled load.
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                               newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        return;
                    } else {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here may be STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
                        // when the loader failed, so receivers can tell these cases apart.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcast);
                        return;
                    }
                }
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // currentPlaylist is shared, so work on a local reference to it
                final Playlist oldPlaylist = currentPlaylist;

                // Stays null unless the build below runs, and null leads to ERROR_EXPANDING.
                Playlist newPlaylist = null;

                if (oldPlaylist != null) {
                    // Captured so the cancel and error broadcasts after the build can name the
                    // playlist.
                    final String newPlaylistId = oldPlaylist.id;

                    // The four resource ids come from the request; each one is read as a string
                    // array below.
                    final int filesId =
                              intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId =
                              intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId =
                              intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId =
                              intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String newFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name turns off the save even when the flag is set.
                    final boolean saveAfter = !"".equals(newFileName)
                              && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    } else if (oldPlaylist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            // Create a PlaylistBuilder to build the expanded Playlist.
                            expander = new Playlist.PlaylistBuilder(oldPlaylist.id,
                                                                        oldPlaylist.name);

                            if (expander != null) {
                                // Read up-to-date info
                                final String[] newFiles = resources.getStringArray(filesId);
                                final String[] newTitles = resources.getStringArray(titlesId);
                                final String[] newDescriptions =
                                          resources.getStringArray(descriptionsId);
                                final String[] newTrackTypes =
                                          resources.getStringArray(trackTypesId);

                                // Carry over the data of the previous Playlist
                                expander.trackInfo = oldPlaylist.trackInfo;
                                expander.trackState = oldPlaylist.trackState;
                                expander.trackExtras = oldPlaylist.trackExtras;
                                expander.trackOptions = oldPlaylist.trackOptions;
                                expander.path = oldPlaylist.folder;

                                // Now build a new Playlist with these parameters
                                newPlaylist =
                                          expander.addTracks(newFiles, newTitles, newDescriptions,
                                                                         newTrackTypes)
                                                    .build();
                            }
                        }
                    }

                    // Detects a cancel delivered through onStartCommand while the builder was
                    // running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, newPlaylistId);
                        return;
                    }

                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the previous playlist, before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(oldPlaylist);

                        if (newPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist get the expanded one.
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                               newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        if (saveAfter) {
                            // The save runs on the same worker thread, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(newPlaylist, newFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, newPlaylistId);
                    }
                    return;
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; setting it here makes the status visible
                // before the save arguments are checked.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread for every start request, so a cancel takes effect even while the
     * worker thread is busy with an earlier intent.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service triggers onDestroy, which cancels again any loader or
                // expander that is still active.
                this.stopSelf();
            }
        }
        // super queues the intent for onHandleIntent; this includes the cancel intent itself.
        return super.onStartCommand(intent, flags, startId);
    }
}
