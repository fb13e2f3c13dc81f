/*
 * Loads a playlist file, expands a loaded playlist with track data from string-array resources,
 * and saves it back, handling one intent at a time on the IntentService worker thread. Each step
 * records a PlaylistStatus both in the instance field and in private shared preferences, so static
 * queries such as getStatus and isExpanding can read progress from any context. Results go out as
 * local broadcasts carrying the filename, playlist id or status name. A loaded or expanded
 * playlist is kept in a static field that EXPAND and SAVE read, so those actions need a prior
 * successful LOAD or setLoadedPlaylist call. CANCEL takes effect in onStartCommand, before
 * queuing, by flagging the running loader and expander.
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

public class Audio365222_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names start with the prefix returned by getIntentPrefix, while the
	 * EXTRA_ keys below use a prefix without the Audio365222 segment.
	 */
	private static final String ACTION_LOAD = "com.garnonia.mccaradabrazil.Audio365222.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.garnonia.mccaradabrazil.Audio365222.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.garnonia.mccaradabrazil.Audio365222.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.garnonia.mccaradabrazil.Audio365222.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.garnonia.mccaradabrazil.Audio365222.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.garnonia.mccaradabrazil.Audio365222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.garnonia.mccaradabrazil.Audio365222.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.garnonia.mccaradabrazil.Audio365222.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.garnonia.mccaradabrazil.Audio365222.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.garnonia.mccaradabrazil.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.garnonia.mccaradabrazil.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.garnonia.mccaradabrazil.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.garnonia.mccaradabrazil.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garnonia.mccaradabrazil.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.garnonia.mccaradabrazil.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garnonia.mccaradabrazil.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.garnonia.mccaradabrazil.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.garnonia.mccaradabrazil.PlaylistManager.extra.STATUS";

	/**
	 * 86,400,000 ms, used by LOAD only when the intent has no max-age extra; createLoadIntent
	 * always puts 0, which turns the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day
	private static final String PREFS_NAME = "com.garnonia.mccaradabrazil.Audio365222.PlaylistManager";
	private static final String STATUS_PREFS_KEY = "STATUS";

	/**
	 * Static so it outlives any one service instance; shared by LOAD, EXPAND and SAVE and by
	 * callers through getLoadedPlaylist and setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist = null;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by CANCEL and not reset afterwards, so later LOAD or EXPAND intents handled by this
	 * instance report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * The broadcast manager used to send intents.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * A max age of 0 means a saved playlist of any age is accepted.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent;

		intent = new Intent(ACTION_LOAD, null, context, Audio365222_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio365222_PlaylistManager() {
		super(Audio365222_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Returns null when the loader was cancelled or failed, the file is stale, missing or
	 * unreadable; cancelled and failed results set no status here, so it stays LOADING. Example:
	 * max age 86,400,000 and a timestamp 25 hours old gives age 90,000,000, which is larger, so
	 * the result is null with status STALE.
	 */
	private Playlist loadPlaylist(final String filename, final long requestedMaxAgeMillis) {
		Playlist playlist;
		long createdTimeMillis;
		long currentTimeMillis;
		long ageMillis;

		playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Taken before loading, so the time spent reading the file does not count toward
				// the age.
				currentTimeMillis = System.currentTimeMillis();
				this.loader.load(this, filename);
				if ((this.loader.isCancelled()) || (this.loader.isFailed())) {
					playlist = null;
				} else {
					createdTimeMillis = this.loader.timestamp;
					ageMillis = currentTimeMillis - createdTimeMillis;
					// A negative age, meaning a timestamp in the future, is also treated as stale;
					// a max age of 0 or less skips the check entirely.
					if ((requestedMaxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > requestedMaxAgeMillis))) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fileNotFoundException) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioException) {
				playlist = null;
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} else playlist = null;
		return playlist;
	}

	/**
	 * Reads the persisted status, giving UNKNOWN when the key is absent; setStatus stores name(),
	 * so the string round-trips through valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus;
		SharedPreferences prefs;
		String statusAsString;

		playlistStatus = PlaylistStatus.UNKNOWN;
		prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(STATUS_PREFS_KEY))) {
			statusAsString = prefs.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(statusAsString);
		}
		return playlistStatus;
	}

	/**
	 * Matches the start of every ACTION_ and BROADCAST_ string, so receivers can recognise this
	 * service's intents.
	 */
	public static String getIntentPrefix() {
		return "com.garnonia.mccaradabrazil.Audio365222.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
		return;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise
	 * success broadcasts PLAYLIST_SAVED and returns, and an IOException falls through to the same
	 * error path.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist == null) || (filename == null) || (("".equals(filename)))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) return;
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException ioException) {
				ioException.printStackTrace();
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call from another thread right after sees the
	 * new value.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		SharedPreferences prefs;
		SharedPreferences.Editor prefsEditor;

		this.status = newStatus;
		prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(STATUS_PREFS_KEY, newStatus.name());
				prefsEditor.commit();
			}
		}
		return;
	}

	/**
	 * Sends the current status name, so callers set the failure status first, as every caller here
	 * does.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent;

		intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These checks read the persisted status, so they work without a reference to the running
	 * service.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		boolean result;

		result = (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
		return result;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		boolean result;
		final PlaylistStatus status;

		status = getStatus(contextWrapper);
		result = ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
		return result;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		boolean result;
		final PlaylistStatus status;

		status = getStatus(contextWrapper);
		result = ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every result broadcast goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is marked cancelled unless a save is in progress, so a save is left to finish;
		// a pending or running expander is cancelled.
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isLoading()) || (this.loader.isSaving())))
			this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if ((expander != null) && ((expander.isPending() || (expander.isRunning())))) expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		String action;
		Playlist playlist;
		String filename;
		long maxAgeMillis;

		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day when the extra is missing.
				maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after loading, so a playlist read while CANCEL arrived is discarded;
					// the expander check sees one left over from an earlier EXPAND.
					if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))  {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before sending, so receivers that call getLoadedPlaylist get
							// this playlist.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status explains why nothing loaded, for example STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once so later changes to the static field do not affect this expansion.
				final Playlist unexpandedPlaylist = loadedPlaylist;
				if (unexpandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String unexpandedPlaylistId = unexpandedPlaylist.id;
					// All four ids must be supplied, because 0 is never a valid resource id for
					// getStringArray.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test when the flag is set, and savePlaylist then
					// reports ERROR_SAVING.
					final boolean save = (!("".equals(filename))) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
						playlist = null;
					} else {
						final Resources res = getResources();
						if (res == null) playlist = null;
						else {
							// The new builder keeps the original id and name and copies the
							// metadata; the tracks come from the four parallel arrays.
							expander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.name);
							if (expander == null) playlist = null;
							else {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descs = res.getStringArray(descsResId);
								final String[] trackTypes = res.getStringArray(typesResId);
								expander.description = unexpandedPlaylist.description;
								expander.author = unexpandedPlaylist.author;
								expander.copyright = unexpandedPlaylist.copyright;
								expander.imageUrl = unexpandedPlaylist.imageUrl;
								expander.path = unexpandedPlaylist.folder;
								playlist = expander.addTracks(files, titles, descs, trackTypes).build();
							}
						}
					}
					// A cancel during building overrides any result that was produced.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(unexpandedPlaylist);
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the static one before the broadcast
							// and before any save.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Runs on the same worker thread, so status moves from EXPANDED through
						// SAVING to SAVED or ERROR_SAVING before the next intent.
						if (save) savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds; a null there yields ERROR_SAVING.
				playlist = loadedPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
		return;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		String action;

		if (intent != null) {
			action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				// Setting the loader state and cancelling the expander lets the worker thread see
				// the cancellation in its later isCancelled checks.
				if (this.loader != null) this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
