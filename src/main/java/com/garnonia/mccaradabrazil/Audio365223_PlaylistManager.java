/*
 * Runs playlist jobs (load from file, expand with string-array resources, save to file) one at a
 * time on an IntentService worker thread, choosing the job from the intent's action in
 * onHandleIntent. Each step records a PlaylistStatus in a field and in SharedPreferences, which
 * the static readStatus and is* helpers read back from any component. Results go out as local
 * broadcasts; a loaded or expanded playlist is left in the static loadedPlaylist, which later
 * expand and save jobs use as their input. A cancel intent is seen in onStartCommand on the main
 * thread and reaches the running job through volatile fields.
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

public class Audio365223_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives each service instance and is shared with callers through
	 * getLoadedPlaylist and setLoadedPlaylist; expand and save read their input from here.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Must stay above the ACTION_ constants, because static fields initialize in textual order.
	 * The value is "com.garnonia.mccaradabrazil.Audio365223.PlaylistManager."
	 */
	private static final String ACTPRE = getActionPrefix();
	public static String getActionPrefix(){
		return new StringBuilder().append("com.garnonia.mccaradabrazil.Audio")
				.append("365223")
				.append(".PlaylistManager.")
				.toString();
	}

	/**
	 * onHandleIntent and onStartCommand match incoming actions against these strings.
	 */
	private static final String ACTION_LOAD = ACTPRE + "action.LOAD";
	private static final String ACTION_EXPAND = ACTPRE + "action.EXPAND";
	private static final String ACTION_SAVE = ACTPRE + "action.SAVE";
	private static final String ACTION_CANCEL = ACTPRE + "action.CANCEL";

	// Extras use a prefix without the "Audio365223" part
	private static final String EXTRA_PREFIX = "com.garnonia.mccaradabrazil.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Results are sent with these actions through LocalBroadcastManager, so only receivers in the
	 * same process see them.
	 */
	private static final String BROADCAST_ACTPRE = ACTPRE + "broadcast.";
	private static final String ACTION_PLAYLIST_LOADED = BROADCAST_ACTPRE + "PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTPRE + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTPRE + "PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = BROADCAST_ACTPRE + "PLAYLIST_SAVED";
	private static final String ACTION_PROBLEM = BROADCAST_ACTPRE + "ERROR";

	/**
	 * Drops the trailing dot of the prefix, giving
	 * "com.garnonia.mccaradabrazil.Audio365223.PlaylistManager" as the preferences file name.
	 */
	private static final String PREFS_NAME = getActionPrefix().substring(0, (ACTPRE.length() - 1));
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields so onStartCommand and onDestroy can mark the running loader or builder as
	 * cancelled from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	public Audio365223_PlaylistManager() {
		super("Audio365223_PlaylistManager");
	}

	/**
	 * Constructs an intent with the action to load a playlist. Use this to load
	 * a saved playlist.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio365223_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist loads
		// whatever its age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when loading is cancelled, fails, hits a missing file, or finds the file too
	 * old; the reason is left in status for the caller to broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			// playlist file loading
			try {
				// Taken before load so the time spent reading does not count toward the file's
				// age.
				final long current = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Load the file only if it is not too old (if it has been
					// specified).
					final long age = (current - loader.timestamp);
					// Example: timestamp 1,000 ms before current with a max of 500 gives age 1,000
					// > 500, so STALE; a timestamp after current gives a negative age and is also
					// treated as STALE.
					if (maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs)) {
						// The file is too old. Bail out with STALE status.
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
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
	 * Interrogates the intent for the file name of the playlist to load, and
	 * optionally a maximum age in milliseconds (if the playlist file is older,
	 * it will consider it as STALE and will not load it).
	 */
	private void loadPlaylist(Intent intent) {
		setStatus(PlaylistStatus.LOADING);

		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		// With no extra the max age defaults to 86,400,000 ms, which is 24 hours.
		final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
		if (filename != null && !"".equals(filename)) {
			// playlist file loading
			Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
			// A cancel from onStartCommand may arrive while loading; then CANCELLED_LOADING and an
			// error broadcast replace the normal result.
			if (!cancelled
					&& (loader == null || !loader
							.isCancelled())
					&& (expander == null || !expander
							.isCancelled())) {
				if (playlist != null) {
					broadcastPlaylistLoadedIntent(playlist, filename);
				} else {
					broadcastPlaylistNotLoadedIntent(filename);
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		} else {
			// A null or empty file name is reported as ERROR_LOADING without touching the file
			// system.
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistNotLoadedIntent(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoadedIntent(Playlist playlist, String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Stored before sending because the broadcast carries only the id; receivers fetch the
		// object with getLoadedPlaylist.
		loadedPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Expands the loaded playlist using the string-array resources (files,
	 * titles, descriptions and track types) named in the intent.
	 */
	private void expandPlaylist(Intent intent) {
		setStatus(PlaylistStatus.EXPANDING);

		// Loaded playlist (base)
		final Playlist playlist = loadedPlaylist;
		if (playlist != null) {
			final String playlistId = playlist.id;

			// Requested input playlist file resources
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			// Requested output playlist file name (optional)
			final String outputFilename = intent.getStringExtra(EXTRA_FILENAME);

			boolean save = false;
			// The save flag is read unless the name is exactly empty; savePlaylist later rejects a
			// null or empty name with ERROR_SAVING.
			if (!"".equals(outputFilename)) {
				// Check if the expanded playlist should be saved
				save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}

			Playlist expanded = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
			} else if (playlist != null) {
				final Resources res = getResources();
				if (res != null) {
					String[] iceFiles = null;
					String[] iceTitles = null;
					String[] iceDescriptions = null;
					String[] iceTypes = null;

					// The builder takes over the base playlist's id, name and metadata, and its
					// tracks come from the four resource arrays.
					expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

					if (expander != null) {
						iceFiles = res.getStringArray(filesResId);
						iceTitles = res.getStringArray(titlesResId);
						iceDescriptions = res.getStringArray(descriptionsResId);
						iceTypes = res.getStringArray(trackTypesResId);

						expander.title = playlist.title;
						expander.category = playlist.category;
						expander.description = playlist.description;
						expander.version = playlist.version;
						expander.path = playlist.folder;

						expanded = expander.addTracks(iceFiles, iceTitles, iceDescriptions, iceTypes).build();
					}
				}
			}
			// The builder may be cancelled from the main thread while addTracks or build runs, so
			// this is checked before the result is used.
			if (expander != null && expander.isCancelled()) {
				// The expansion task was cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);

				AudioService.onPlaylistExpanded(playlist);

				broadcastPlaylistExpandedIntent(expanded);
				if (save) {
					savePlaylist(expanded, outputFilename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
		}
	}

	private void broadcastPlaylistExpandedIntent(Playlist expanded) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The expanded playlist replaces the base in the shared field, so a later save intent
		// writes the expanded version.
		loadedPlaylist = expanded;
		intent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Saves the loaded playlist to the specified file name.
	 */
	private void savePlaylist(Intent intent) {
		setStatus(PlaylistStatus.SAVING);

		// A save intent writes whatever is in the shared field when the job runs, not a copy taken
		// when the intent was sent.
		final Playlist playlist = loadedPlaylist;
		final String filename = intent.getStringExtra(EXTRA_FILENAME);

		savePlaylist(playlist, filename);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader is built around the given playlist and stored in the field so
			// onStartCommand can mark it cancelled during the write.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			// playlist file saving
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent sintent = new Intent();
				sintent.setAction(ACTION_PLAYLIST_SAVED);
				sintent.addCategory(Intent.CATEGORY_DEFAULT);
				sintent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(sintent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty name, or an IOException while writing.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PROBLEM);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell which step failed, for example NOT_FOUND against
		// CANCELLED_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so a readStatus call from another component sees the new
		// value once setStatus returns.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREFS_STATUS, status.name());
				edit.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored text is not a
				// PlaylistStatus constant name.
				retval = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return retval;
	}

	static boolean isLoading(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		// EXPANDING counts as loading too, so callers wait until expansion also ends.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist loaded) {
		loadedPlaylist = loaded;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here, before any intent is handled, because every broadcast helper uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone so the write can finish; otherwise a
		// loader still loading or saving is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null
					&& (loader.isSaving() || loader
							.isLoading())) {
				// Cancel playlist loading
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null
				&& (expander.isPending() || expander.isRunning())) {
			// Cancel playlist expansion
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Intents run one after another on the worker thread, so a save queued after a load or
			// expand sees the playlist that job stored.
			if (ACTION_LOAD.equals(action)) {
				loadPlaylist(intent);
			} else if (ACTION_EXPAND.equals(action)) {
				expandPlaylist(intent);
			} else if (ACTION_SAVE.equals(action)) {
				savePlaylist(intent);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// the job running now instead of waiting behind it in the queue.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf leads to onDestroy, which again cancels any loader or builder still busy.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
