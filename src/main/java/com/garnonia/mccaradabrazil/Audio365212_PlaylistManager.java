/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, picking the job from the intent action suffix LOAD, EXPAND, SAVE or CANCEL. Each step
 * records a PlaylistStatus both in a field and in SharedPreferences, so the static is* and
 * getStatus queries can read progress from any context, and results go out as local broadcasts.
 * The static currentPlaylist carries state between requests: LOAD and EXPAND replace it, and
 * EXPAND and SAVE read it. CANCEL is caught in onStartCommand on the main thread, which flags the
 * loader or expander that the worker thread checks after its work returns.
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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio365212_PlaylistManager extends IntentService
{
	/* MEMBERS */

	private static Playlist currentPlaylist;
	
	/**
	 * Replaced by every load and every save, and kept in a volatile field so onStartCommand and
	 * onDestroy on the main thread can mark whichever operation is current as cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Set only during EXPAND and left in place afterwards, so later LOAD requests in the same
	 * instance also test its cancelled flag.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Set by a CANCEL intent and not cleared anywhere in this class, so it stays true for the rest
	 * of this service instance.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * In-memory copy of the last status written by setStatus; broadcastError and the
	 * PLAYLIST_NOT_LOADED broadcast read it, so callers must set the status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		

	/* CONSTRUCTORS */
	
	public Audio365212_PlaylistManager() {
		super("Audio365212_PlaylistManager");
	}

	
	/* METHODS */

	static Intent createLoadIntent(final Context context, final String filename) {
		// Passes a max age of 0, which turns off the staleness check in loadPlaylist; an intent
		// without this extra gets the 24-hour default in onHandleIntent instead.
		final Intent intent = new Intent(Audio365212_PlaylistManager.getActionPrefix() + "action.LOAD", null, context,
			Audio365212_PlaylistManager.class);
		intent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns null unless the file loads and is fresh enough. Missing files, IO errors and stale
	 * data set their own status, but a loader that reports cancelled or failed returns null with
	 * the status still at LOADING. As an example, with maxAge 86,400,000 and a saved timestamp
	 * 90,000,000 ms old, the age exceeds maxAge and the result is STALE. A timestamp in the future
	 * gives a negative age, which is also STALE.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		// Assigned to the field before load starts so a CANCEL that arrives during the load can
		// reach it.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		try {
			long timestamp = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.isFailed()) {
				return playlist;
			}
			// After this subtraction, timestamp holds the age of the saved data in milliseconds
			// rather than the current time.
			timestamp -= loader.timestamp;
			if (maxAge > 0L && (timestamp < 0L || timestamp > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is notified here, before onHandleIntent checks for cancellation, so it
			// hears about a playlist even when the load is later reported as cancelled.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted status, so the answer reflects the last setStatus from any thread.
	 * valueOf throws IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
			"com.examplestudio.mccaradabrazil.Audio365212.PlaylistManager", 0);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.garnonia.mccaradabrazil.Audio365212.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		Audio365212_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
	 * error broadcast that carries the filename. Success sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null) {
			if (!"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// Replaces the loader field with one that wraps the playlist, so after a save the
				// field refers to the save rather than the earlier load.
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader == null) {
					return;
				}
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction(Audio365212_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					intent.addCategory("android.intent.category.DEFAULT");
					intent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so the new status is in the preferences before this returns and
	 * before any broadcast that follows it.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sharedPreferences = getSharedPreferences(
			"com.examplestudio.mccaradabrazil.Audio365212.PlaylistManager", 0);
		if (sharedPreferences != null) {
			SharedPreferences.Editor edit = sharedPreferences.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Takes its STATUS extra from the status field, and adds the filename and playlist id extras
	 * only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, so during an expansion both
	 * methods return true.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	
	/* OVERRIDDEN METHODS */

	@Override
	public void onCreate() {
		super.onCreate();
		// Must run before any intent is handled, because every broadcast path uses
		// broadcastManager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running loader is flagged cancelled unless the status is SAVING, so a save that is
		// under way is allowed to continue.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// Get playlist where stream info is loaded from.
				final String filename = intent.getStringExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.FILENAME");
				// Get max age.
				final long maxAgeMilliSecs = intent.getLongExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60000L);
				// Load playlist.
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Checked after loading finishes, so a cancellation overrides a successful load
				// and replaces FRESH with CANCELLED_LOADING.
				if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						// Send broadcast indicating the playlist has been
						// loaded.
						final Intent broadcast_intent = new Intent();
						broadcast_intent.setAction(Audio365212_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcast_intent.addCategory("android.intent.category.DEFAULT");
						// currentPlaylist is updated before the broadcast is sent, so receivers
						// can call getCurrentPlaylist and get the new playlist.
						currentPlaylist = playlist;
						broadcast_intent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.FILENAME", filename);
						broadcast_intent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcast_intent);
					}
				}
				else {
					// Send broadcast indicating that the playlist was not
					// loaded.
					final Intent broadcast_intent = new Intent();
					broadcast_intent.setAction(Audio365212_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcast_intent.addCategory("android.intent.category.DEFAULT");
					// The status tells receivers why nothing loaded, for example STALE, NOT_FOUND
					// or ERROR_LOADING, or LOADING when the loader failed without raising an
					// exception.
					broadcast_intent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.STATUS", status.name());
					broadcast_intent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast_intent);
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever the last LOAD or EXPAND left in currentPlaylist.
				final Playlist originalPlaylist = Audio365212_PlaylistManager.currentPlaylist;
				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String id = originalPlaylist.id;
				// Get resource ID of playlist with the streams.
				final int streamsResID = intent.getIntExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.FILES_RES_ID", 0);
				// Get resource ID of playlist with the stream titles.
				final int titlesResID = intent.getIntExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.TITLES_RES_ID", 0);
				// Get resource ID of playlist with the stream descriptions.
				final int descrsResID = intent.getIntExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				// Get resource ID of playlist with the stream types.
				final int typesResID = intent.getIntExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				// Get name of the file the expanded playlist is saved to.
				final String outputPlaylist = intent.getStringExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.FILENAME");
				// Determine whether playlist should be saved after expanding.
				final boolean toSaveAfterExpanding = "".equals(outputPlaylist) ? false :
					intent.getBooleanExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				// Expand playlist into new playlist.
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
				}
				else if (originalPlaylist != null) {
					final Resources res = getResources();
					if (res != null) {
						// Stored in the field so onStartCommand can cancel it while addTracks or
						// build is running.
						expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
						if (expander != null) {
							// The four arrays are passed to addTracks side by side, one entry per
							// track, and resource id 0 is the default when an extra is missing.
							final String[] streams = res.getStringArray(streamsResID);
							final String[] titles = res.getStringArray(titlesResID);
							final String[] descrs = res.getStringArray(descrsResID);
							final String[] types = res.getStringArray(typesResID);
							// Copy properties from original playlist.
							expander.creator = originalPlaylist.creator;
							expander.location = originalPlaylist.location;
							expander.info = originalPlaylist.info;
							expander.image = originalPlaylist.image;
							expander.path = originalPlaylist.folder;
							// Do expand.
							expandedPlaylist = expander.addTracks(streams, titles, descrs, types).build();
						}
					}
				}
				// Checked after build returns, so a cancellation during expansion discards any
				// result.
				if ((expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Notify service that expansion of playlist has completed.
					AudioService.onPlaylistExpanded(originalPlaylist);
					if (expandedPlaylist != null) {
						// Send broadcast indicating that playlist has been
						// expanded.
						final Intent broadcast_intent = new Intent();
						broadcast_intent.setAction(Audio365212_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcast_intent.addCategory("android.intent.category.DEFAULT");
						currentPlaylist = expandedPlaylist;
						broadcast_intent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.PLAYLIST_ID",
							expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast_intent);
					}
					// Saving runs within the same request, so the status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					if (toSaveAfterExpanding) {
						savePlaylist(expandedPlaylist, outputPlaylist);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist, for example when nothing has been loaded yet, makes
				// savePlaylist report ERROR_SAVING.
				final Playlist playlist = Audio365212_PlaylistManager.currentPlaylist;
				final String outputPlaylist = intent.getStringExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, outputPlaylist);
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags,
		final int startId) {
		// This runs on the main thread before super queues the intent, which lets cancellation
		// reach work that is already running. The CANCEL intent is still queued afterwards and
		// does nothing when handled. stopSelf asks the service to stop, which leads to onDestroy.
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
