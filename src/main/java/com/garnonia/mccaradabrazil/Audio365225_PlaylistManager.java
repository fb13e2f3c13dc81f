/*
 * Runs playlist work on an IntentService worker thread: load a playlist file, expand the current
 * playlist with tracks from string-array resources, or save a playlist, chosen by the intent
 * action. Results go out as local broadcasts, and each outcome is kept both in a volatile field
 * and in SharedPreferences, so static helpers can read it from any Context. The last loaded or
 * expanded playlist sits in a static field that load and expand replace and that expand and save
 * read. A cancel intent is handled on the main thread in onStartCommand, flagging the active
 * loader or builder so the worker's checks after its work report a CANCELLED status.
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

/**
 * IntentService processes intents one at a time on a single worker thread, while onStartCommand
 * and onDestroy run on the main thread, which is why the fields they share with the worker are
 * volatile.
 */
public class Audio365225_PlaylistManager extends IntentService {

  /**
   * Set in onCreate, so every broadcast sent from the worker goes through this manager to
   * receivers in the same process.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
   * its name, so setStatus must be called before them.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Once set by a cancel intent it stays true for this service instance; a new instance created
   * after stopSelf starts with false.
   */
  private volatile boolean cancelled;
  /**
   * The loader or builder of the job in progress, kept so a cancel or onDestroy on the main thread
   * can mark it cancelled while the worker is using it.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;

  /**
   * Static, so it outlives a service instance.
   */
  private static Playlist currentPlaylist;

  public Audio365225_PlaylistManager() {
    super("Audio365225_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued, so a cancel takes effect while a long
    // load or expand is still running on the worker.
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
        stopSelf();
      }
    }
    // The cancel intent is still queued and later reaches onHandleIntent, where its branch does
    // nothing.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * The max age of 0 turns off the staleness check in loadPlaylist, so a file loaded through this
   * intent is accepted however old its timestamp.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio365225_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Each branch sets a status first and then broadcasts the outcome; receivers tell results apart
   * by broadcast action and read the status extra on failures.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // DEFAULT_MAX_AGE_MILLISECS applies only when the intent carries no age extra at all.
        long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                DEFAULT_MAX_AGE_MILLISECS);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
        // Checked after the load, so a cancel that arrived mid-load discards even a playlist that
        // was read and reports CANCELLED_LOADING.
        if (cancelled || (loader != null && loader.isCancelled())
                || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (playlist != null) {
          if (playlist != null) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(Broadcast.PLAYLIST_LOADED);
            loadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            // Stored before the broadcast so a receiver calling getCurrentPlaylist sees the new
            // playlist.
            Audio365225_PlaylistManager.setCurrentPlaylist(playlist);
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(loadedIntent);
          }
        } else {
          // Reached with STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or still LOADING
          // when the loader reported failure without throwing; the status extra tells which.
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction(Broadcast.PLAYLIST_NOT_LOADED);
          notLoadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
          notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
          notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(notLoadedIntent);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion starts from whatever playlist a load or earlier expand left as current; with
        // none, the outer else reports ERROR_EXPANDING without ids.
        Playlist template = currentPlaylist;
        String templatePlaylistId = null;
        if (template != null) {
          templatePlaylistId = template.id;
          // All four ids must name string-array resources; a missing extra yields 0, which
          // getStringArray cannot resolve.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename disables saving; a null one passes this test, and savePlaylist then
          // reports ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(filename)
                  && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist expanded = null;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, template.id);
          } else if (template != null) {
            Resources resources = this.getResources();
            if (resources != null) {
              // Assigned to the field before tracks are added so a cancel during addTracks can
              // reach this builder.
              expander = new Playlist.PlaylistBuilder(template.id, template.name);
              if (expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // Metadata is copied from the template so the expanded playlist keeps its id, name
                // and details while gaining the resource tracks.
                expander.description = template.description;
                expander.category = template.category;
                expander.author = template.author;
                expander.imageName = template.imageName;
                expander.path = template.folder;
                expanded = expander.addTracks(
                        files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancel during building wins over a built result, so nothing is broadcast or saved.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, templatePlaylistId);
            return;
          }
          if (expanded != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // The service is notified with the template before currentPlaylist is replaced by the
            // expanded playlist.
            AudioService.onPlaylistExpanded(template);
            if (expanded != null) {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction(Broadcast.PLAYLIST_EXPANDED);
              expandedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
              Audio365225_PlaylistManager.setCurrentPlaylist(expanded);
              expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
              broadcastManager.sendBroadcast(expandedIntent);
            }
            // Saving runs after the broadcast and moves the status from EXPANDED to SAVING, then
            // SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(expanded, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, templatePlaylistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is current at this moment; a null playlist or filename ends in
        // ERROR_SAVING.
        savePlaylist(currentPlaylist,
                     intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // There is a separate event handler for this, see onStartCommand() above
      }
    }
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  @Override
  public void onDestroy() {
    // While the status is SAVING the loader is left to finish its write; under any other status a
    // loading or saving loader is marked cancelled.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isLoading() || loader.isSaving())) {
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Returns the playlist only when the load neither failed nor was cancelled and the file is fresh
   * enough; otherwise it returns null, with STALE, NOT_FOUND or ERROR_LOADING set where those
   * apply.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      PlaylistStatus newStatus;
      try {
        // Taken before loading so the time spent reading does not count toward the file's age.
        long millisecsBeforeLoad = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.isFailed()) {
          long millisecsSinceLastModified =
                  millisecsBeforeLoad - loader.timestamp;
          // Example: with the 86400000 ms default, a file 90000000 ms old is STALE and one 1000 ms
          // old is FRESH; a timestamp later than the read time gives a negative age and is also
          // STALE, and a max age of 0 or less skips the check.
          if (maxAgeMillisecs > 0 &&
                  (millisecsSinceLastModified < 0 ||
                  millisecsSinceLastModified > maxAgeMillisecs)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
        // Returning here skips the setStatus after the catch blocks, which only the exception
        // paths reach.
        return playlist;
      } catch (FileNotFoundException e) {
        newStatus = PlaylistStatus.NOT_FOUND;
      } catch (IOException e) {
        e.printStackTrace();
        newStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(newStatus);
    }
    return playlist;
  }

  /**
   * The loader field is replaced by one wrapping this playlist, so onDestroy and cancel act on
   * this save rather than an earlier load.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent savedIntent = new Intent();
            savedIntent.setAction(Broadcast.PLAYLIST_SAVED);
            savedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(savedIntent);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    } else {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Filename and id extras are added only when non-null, so receivers must allow either to be
   * absent.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent errorIntent = new Intent();
    errorIntent.setAction(Broadcast.ERROR);
    errorIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      errorIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(errorIntent);
  }

  /**
   * Reads the persisted status, so callers see the latest setStatus from any instance; UNKNOWN
   * when nothing has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
            "com.example.mccaradabrazil.Audio365225.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      if (sharedPreferences.contains("STATUS")) {
        status = PlaylistStatus.valueOf(
                sharedPreferences.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  /**
   * commit writes synchronously, so static status queries already see the new value when this
   * returns.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    SharedPreferences sharedPreferences = getSharedPreferences(
            "com.example.mccaradabrazil.Audio365225.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor prefEditor = sharedPreferences.edit();
      if (prefEditor != null) {
        prefEditor.putString("STATUS", newStatus.name());
        prefEditor.commit();
      }
    }
  }

  /**
   * These read the stored status, which persists after the service stops, so they report the last
   * status written even when no job is running.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Prefix for action and broadcast names only; the extras use their own fixed keys.
   */
  public static String getPackagePrefix() {
    return "com.garnonia.mccaradabrazil.Audio365225.PlaylistManager.";
  }

  private final static String ACTION_LOAD =
          getPackagePrefix() + "action.LOAD";
  private final static String ACTION_EXPAND =
          getPackagePrefix() + "action.EXPAND";
  private final static String ACTION_SAVE =
          getPackagePrefix() + "action.SAVE";
  private final static String ACTION_CANCEL =
          getPackagePrefix() + "action.CANCEL";

  private final static String EXTRA_FILENAME =
          "com.garnonia.mccaradabrazil.PlaylistManager.extra.FILENAME";
  private final static String EXTRA_FILES_RES_ID =
          "com.garnonia.mccaradabrazil.PlaylistManager.extra.FILES_RES_ID";
  private final static String EXTRA_TITLES_RES_ID =
          "com.garnonia.mccaradabrazil.PlaylistManager.extra.TITLES_RES_ID";
  private final static String EXTRA_DESCRIPTIONS_RES_ID =
          "com.garnonia.mccaradabrazil.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private final static String EXTRA_TRACK_TYPES_RES_ID =
          "com.garnonia.mccaradabrazil.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private final static String EXTRA_MAX_AGE_MILLISECS =
          "com.garnonia.mccaradabrazil.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private final static String EXTRA_SAVE_AFTER_EXPANDING =
          "com.garnonia.mccaradabrazil.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private final static String EXTRA_PLAYLIST_ID =
          "com.garnonia.mccaradabrazil.PlaylistManager.extra.PLAYLIST_ID";
  private final static String EXTRA_STATUS =
          "com.garnonia.mccaradabrazil.PlaylistManager.extra.STATUS";

  /**
   * Action names of the local broadcasts; each carries CATEGORY_DEFAULT, and ERROR also carries
   * the status name.
   */
  public static class Broadcast {
    public final static String PLAYLIST_LOADED =
            getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
    public final static String PLAYLIST_NOT_LOADED =
            getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public final static String PLAYLIST_EXPANDED =
            getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
    public final static String PLAYLIST_SAVED =
            getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
    public final static String ERROR =
            getPackagePrefix() + "broadcast.ERROR";
  }

  /**
   * Used only for load intents that lack a max-age extra; createLoadIntent always sets 0 instead.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS =
          86400000L; // 24 hours

}
