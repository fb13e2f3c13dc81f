/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through LocalBroadcastManager. Callers build intents with the ACTION_
 * and EXTRA_ keys (createLoadIntent for loads) and listen for the BROADCAST_ actions. A successful
 * load or expansion stores its playlist in the static currentPlaylist, and a later expand or save
 * reads it from there, so one of those, or setCurrentPlaylist, must come first. Each step records
 * a PlaylistStatus both in a volatile field and in private SharedPreferences, and the static
 * is-checks read it from there. A cancel arrives through onStartCommand on the main thread and
 * reaches running work through volatile flags and the active loader or builder.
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

public class Audio365216_PlaylistManager extends IntentService {

    /**
     * Intent actions handled by onHandleIntent. ACTION_CANCEL is acted on in onStartCommand
     * instead, so it takes effect while another request is still running.
     */
    public static final String ACTION_PREFIX = "com.garnonia.mccaradabrazil.Audio365216.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    public static final String EXTRA_PREFIX = "com.garnonia.mccaradabrazil.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * When true on an ACTION_EXPAND intent, the expanded playlist is passed straight to
     * savePlaylist with the intent's filename.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Accepted age of a saved playlist, in milliseconds. When the extra is missing the limit is
     * one day; zero or less accepts any age.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Results are sent back through LocalBroadcastManager. NOT_LOADED and ERROR carry EXTRA_STATUS
     * with the status name at send time.
     */
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Name of the SharedPreferences file that holds the persisted status under the key STATUS.
     * setStatus and readStatus must use the same name.
     */
    public static final String PROPERTY_PREFIX = "com.example.mccaradabrazil.Audio365216.PlaylistManager.";

    /**
     * Set on the main thread by ACTION_CANCEL and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Holds the loader and builder in use so that onStartCommand and onDestroy can cancel whatever
     * the worker thread is running. Each load or save replaces playlistLoader.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Static so the playlist outlives one service instance. IntentService stops after its queue
     * drains, and a later expand or save reads this value.
     */
    private static Playlist currentPlaylist;

    public Audio365216_PlaylistManager() {
        super("Audio365216_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * These checks read the persisted status, not the field, so any component with a
     * ContextWrapper can call them even when no service instance exists.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus s = readStatus(cw);

        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus s = readStatus(cw);

        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING); 
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currPlaylist) {
        currentPlaylist = currPlaylist;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the saved file however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio365216_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Otherwise it maps the stored name back to
     * its enum constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PROPERTY_PREFIX, 0); // 0 - for private mode
        if (pref != null && pref.contains("STATUS")) {
        status = PlaylistStatus.valueOf(pref.getString("STATUS", 
                                PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    // This will be called asynchronously. Be sure to declare variables as volatile!
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                
                setStatus(PlaylistStatus.LOADING);

                Playlist currPlaylist = null;

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                // The one-day default (86,400,000 ms) applies only when the extra is absent.
                // createLoadIntent always sets the extra to 0.
                long maxAgeMillisecs 
                            = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                                                  android.text.format.DateUtils.DAY_IN_MILLIS);
                
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                currPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                // Checked after loading because a cancel can arrive from the main thread at any
                // point during the load. The expander is checked as well, since a cancel also
                // stops it.
                if (cancelled 
                        || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())
                        ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // EXTRA_STATUS carries whatever loadPlaylist recorded, for example STALE when the
                // file is older than the max age or NOT_FOUND when the file is missing.
                if (currPlaylist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    return;
                }
                else {
                    if (currPlaylist != null) {

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Status stays FRESH, as set inside loadPlaylist; this branch only
                        // publishes the new current playlist and its id.
                        setCurrentPlaylist(currPlaylist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currPlaylist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                }
            } 
            else if (ACTION_EXPAND.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);

                    Playlist currPlaylist = getCurrentPlaylist();

                    if (currPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                        return;
                    }

                    // Kept in its own variable so the error broadcasts further down can name the
                    // playlist.
                    String playlistId = currPlaylist.id;
                    
                    // A missing extra gives resource id 0.
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename passes this test, because "".equals(null) is false.
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean shouldSave = (!"".equals(filename) 
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist playlist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currPlaylist.id);
                    }
                    else if (currPlaylist != null) {
                        Resources resources = getResources(); 

                        if (resources != null) {
                            // The builder copies the id, name, metadata and asset folder of the current
                            // playlist. build produces a new Playlist that includes the added
                            // tracks.
                            playlistExpander = new Playlist.PlaylistBuilder(currPlaylist.id, 
                                                                            currPlaylist.name);                        
                            if (playlistExpander != null) {
                                // The four string-array resources named in the intent are read
                                // here and passed together to addTracks.
                                String[] resourceFiles = resources.getStringArray(filesResourceId);
                                String[] trackTitles = resources.getStringArray(titlesResourceId);
                                String[] trackDescriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                                playlistExpander.description = currPlaylist.description;
                                playlistExpander.version = currPlaylist.version;
                                playlistExpander.author = currPlaylist.author;
                                playlistExpander.debugMessage = currPlaylist.debugMessage;
                                playlistExpander.path = currPlaylist.folder;
                                playlist = playlistExpander.addTracks(resourceFiles, trackTitles, trackDescriptions, trackTypes)
                                                                        .build();
                            }
                        }
                    }
                    // The builder may have been cancelled from onStartCommand or onDestroy while
                    // it was building. In that case the outcome is reported as cancelled even if a
                    // playlist was built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // Order on success: status becomes EXPANDED, AudioService is notified,
                    // currentPlaylist is replaced and broadcast, then the optional save runs. The
                    // save moves the status on to SAVING and then SAVED or ERROR_SAVING.
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(currPlaylist);
                    
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (shouldSave) {
                            savePlaylist(playlist, filename);
                        }                        
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);

                    }

                    return;
            }
            else if (ACTION_SAVE.equals(action)) {

                // savePlaylist sets SAVING again, then SAVED or ERROR_SAVING, and sends the
                // matching broadcast itself.
                setStatus(PlaylistStatus.SAVING);

                Playlist currPlaylist = getCurrentPlaylist();

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                savePlaylist(currPlaylist, filename);

                return;
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            } 
        }
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches work already
     * running on the worker thread. The cancel intent is still passed to super and queued, and
     * onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final String action = (intent != null ? intent.getAction() : null);

        if (ACTION_CANCEL.equals(action)) {

            cancelled = true;

            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here because the success and error broadcasts in onHandleIntent all use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A loader is not cancelled while the status is SAVING, so a write in progress is left to
        // finish. A load that is still running is cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null 
            && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() 
                                            || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Returns null unless the saved playlist loads and is young enough. The reason is left in
     * status (NOT_FOUND, ERROR_LOADING or STALE), except when the loader reports cancelled or
     * failed, in which case status is not changed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist currPlaylist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before load so the time spent reading does not count toward the age.
                // Example: with a max age of one day, a file saved two hours earlier has age
                // 7,200,000 ms, which is under 86,400,000, so it is FRESH. A timestamp later than
                // now gives a negative age and STALE.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    return currPlaylist;
                }
                long age = now - playlistLoader.timestamp;
                // A non-positive max age accepts the saved playlist regardless of its age.
                if (maxAgeMillisecs <= 0 
                        || (age >= 0 && age <= maxAgeMillisecs)) {

                    currPlaylist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService learns of the loaded playlist here, before onHandleIntent
                    // stores it as current and broadcasts it.
                    AudioService.onPlaylistLoaded(currPlaylist);
                    
                }
                else {
                    currPlaylist = null;
                    setStatus(PlaylistStatus.STALE);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return currPlaylist;
    }   

    /**
     * Rejects a missing playlist or an empty filename with ERROR_SAVING and an error broadcast, so
     * callers need not check first.
     */
    private void savePlaylist(Playlist currPlaylist, String filename) {
        if (currPlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Stored in the shared field so that a cancel or onDestroy acts on this save.
        playlistLoader = new Playlist.PlaylistLoader(currPlaylist);

        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } 
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field used in broadcasts and persists the status name. commit writes
     * synchronously, so readStatus called after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus thisStatus) {
        status = thisStatus;
        SharedPreferences pref = getSharedPreferences(PROPERTY_PREFIX, 0); // 0 - for private mode
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();            
            if (editor != null) {                
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Each error broadcast carries the status set just before it. Filename and playlist id are
     * added only when non-null, so receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
