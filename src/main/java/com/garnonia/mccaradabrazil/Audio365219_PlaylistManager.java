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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio365219_PlaylistManager extends IntentService {

	/**
	 * Every broadcast action below also starts with this prefix, which getActionPrefix exposes so
	 * receivers can match them. Extras use a different prefix.
	 */
	private static final String ACTION_PREFIX = "com.garnonia.mccaradabrazil.Audio365219.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.garnonia.mccaradabrazil.PlaylistManager.extra.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX
			+ "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "PLAYLIST_ID";
	
	private static final String PREF_FILENAME = "com.example.mccaradabrazil.Audio365219.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	// The current playlist, for easy access by other components
	private static Playlist currentPlaylist;

	// A flag that indicates that the current operation has been cancelled
	private volatile boolean cancelled;

	// The current status, derived from the called intent operation
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// The object for loading and saving playlists
	private volatile Playlist.PlaylistLoader fileStore;

	// The object for expanding playlists
	private volatile Playlist.PlaylistBuilder expander;

	// The object for broadcasting events to other components
	private LocalBroadcastManager broadcastManager;

	/**
	 * Create an intent for loading a playlist from file, with no age limit
	 * 
	 * @param context
	 *            The context for the intent
	 * @param fileName
	 *            The file name for the playlist
	 * @return The load intent
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		// Zero turns the age check off, because loadPlaylist tests the age only when the limit is
		// above zero.
		int max_age_millisecs = 0;
		Intent temp = new Intent(ACTION_LOAD, null, context,
				Audio365219_PlaylistManager.class);
		temp
				.putExtra(EXTRA_FILENAME, fileName);
		// The cast is needed because onHandleIntent reads this with getLongExtra. An int extra
		// would not be found there, and the one-day default would apply instead.
		temp.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) max_age_millisecs);
		return temp;
	}

	/**
	 * Load a playlist from file.
	 * 
	 * @return The loaded playlist, or null if none was loaded
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		Playlist newPlaylist = null;

		PlaylistStatus newStatus;

		// Instantiate a file loader
		fileStore = new Playlist.PlaylistLoader();

		// If the loader was created, try to load a playlist with this name
		if (fileStore != null) {
			try {
				// Taken before the load, so time spent reading the file does not add to the age.
				long now = System.currentTimeMillis();
				// Try to load a playlist from file
				fileStore.load(this, filename);

				// If the load was cancelled or failed, return null
				if (fileStore.isCancelled() || fileStore.isFailed()) {
					return null;
				}

				// If fileStore.timestamp is ahead of the clock, the age is negative.
				long age = now - fileStore.timestamp;

				// If the playlist is too old, bail out
				if (max_age_millisecs > 0
						&& (age < 0 || age > max_age_millisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// Otherwise, create the playlist from the loaded data
				newPlaylist = fileStore.getPlaylist(this);

				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(newPlaylist);
				return newPlaylist;
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}

			// Reached only through the exception handlers; every other path has already returned.
			setStatus(newStatus);
		}

		return newPlaylist;
	}

	/**
	 * Get the currently cached status from SharedPreferences
	 * 
	 * @param context
	 *            A ContextWrapper object
	 * @return The status last saved
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREF_FILENAME,
				Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// Stored values are enum names. Renaming a PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException for a value saved under the old name.
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	// Mutator for the currentPlaylist
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio365219_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Save a playlist to file
	 * 
	 * @param playlist
	 *            The playlist to save
	 * @param filename
	 *            The file name to save it to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty name, or no playlist, reports ERROR_SAVING. The error broadcast then
		// leaves out a null file name.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Persisted first, so isSavingOrExpanding sees the save and onDestroy does not cancel the
		// file store during it.
		setStatus(PlaylistStatus.SAVING);

		fileStore = new Playlist.PlaylistLoader(playlist);

		if (fileStore != null) {
			try {
				// Save the playlist to file
				fileStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Notify other parts of the app that we've saved our playlist
				Intent result = new Intent();
				result.setAction(BROADCAST_PLAYLIST_SAVED);
				result.addCategory(Intent.CATEGORY_DEFAULT);
				result
						.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(result);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Keeps the field and the stored copy in step. commit writes synchronously, so a readStatus
	 * that follows sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREF_FILENAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent result = new Intent();
		result.setAction(BROADCAST_PLAYLIST_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers get the reason through the status name set just before this call.
		result.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			result.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(result);
	}

	// Accessor for the currentPlaylist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Returns true if the expander is currently working
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	// Returns true if either a load or expand operation is processing
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	// Return true if either a save or expand operation is processing
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	public Audio365219_PlaylistManager() {
		super("Audio365219_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop the file loader, unless the status says a save is under way
		if (status != PlaylistStatus.SAVING && fileStore != null
				&& (fileStore.isLoading() || fileStore.isSaving())) {
			fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		// Cancel the expand in progress
		if (expander != null &&
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist newPlaylist = loadPlaylist(filename,
							maxAgeMillisecs);
					// A cancel takes precedence, even if a playlist was loaded.
					if (cancelled
							|| fileStore != null && fileStore.isCancelled()
							|| expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (newPlaylist != null) {
						if (newPlaylist != null) {
							// Notify other parts of the app that we've loaded
							// our
							// playlist
							Intent result = new Intent();
							result.setAction(BROADCAST_PLAYLIST_LOADED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so receivers calling getCurrentPlaylist
							// get the new playlist.
							setCurrentPlaylist(newPlaylist);
							result.putExtra(EXTRA_FILENAME, filename);
							result.putExtra(EXTRA_PLAYLIST_ID,
									newPlaylist.id);
							broadcastManager.sendBroadcast(result);
						}
					} else {
						Intent result = new Intent();
						result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
						// ERROR_LOADING, or the unchanged status after a failed load.
						result.putExtra(EXTRA_STATUS, status.name());
						result.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(result);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on the playlist from an earlier load. With none, the result is
				// ERROR_EXPANDING.
				Playlist playlist = currentPlaylist;
				String fileName = "";
				if (playlist != null) {
					Playlist newPlaylist = null;
					String orgPlaylistId = playlist.id;

					// Extract the arguments
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty name turns saving off. A null name with the flag set reaches
					// savePlaylist, which reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fileName)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						final Resources resources = getResources();

						if (resources != null) {
							// The builder reuses the original id and name, so the expanded
							// playlist keeps the same id.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (expander != null) {
								final String[] files = resources
										.getStringArray(filesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesId);

								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.genre = playlist.genre;
								expander.artwork = playlist.artwork;
								expander.path = playlist.folder;
								
								newPlaylist = expander
										.addTracks(files, titles,
												descriptions, trackTypes)
												.build();
							}
						}
					}

					// Deal with the aftermath of the expand operation
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, orgPlaylistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						// Notify other parts of the app that we've expanded our
						// playlist
						if (newPlaylist != null) {
							Intent result = new Intent();
							result.setAction(BROADCAST_PLAYLIST_EXPANDED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so receivers see the expanded playlist.
							setCurrentPlaylist(newPlaylist);
							result.putExtra(EXTRA_PLAYLIST_ID,
									newPlaylist.id);
							broadcastManager.sendBroadcast(result);
						}

						// Now save the playlist, if requested
						if (saveAfterExpanding) {
							// Runs after the broadcast, so the status moves on from EXPANDED to
							// SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(newPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, orgPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent
						.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here, on the main thread, because an intent given to onHandleIntent runs only
		// after the current work ends. This sets the flags the worker checks while it runs.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (fileStore != null) {
				fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
