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

/** The background service that loads and saves playlists */
public class Audio365211_PlaylistManager extends
		IntentService
{
	/** Class constructor */
	public Audio365211_PlaylistManager() {
		super(LOG_TAG);
		this.cancelled = false;
		this.status = PlaylistStatus.UNKNOWN;
		this.playlistLoader = null;
		this.playlistExpander = null;
		this.broadcastManager = null;
	}

	/** Creates a playlist loading intent */
	static Intent createLoadIntent(final Context context, final String filePath) {
		/* create the intent */
		final Intent intent = new Intent(Audio365211_PlaylistManager.ACTION_LOAD_PLAYLIST, null, context, Audio365211_PlaylistManager.class);
		
		/* add the intent extras */
		intent.putExtra(Audio365211_PlaylistManager.EXTRA_FILENAME, filePath);
		// A max age of 0 turns off the age check in loadPlaylist, so any file age is accepted.
		intent.putExtra(Audio365211_PlaylistManager.EXTRA_MAX_LOAD_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/** Loads a playlist */
	private Playlist loadPlaylist(final String filePath, final long maxLoadAgeMillis) {
		Playlist result = null;
		
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null) {
			// This is set only by the exceptions; success and staleness set the status directly.
			PlaylistStatus status = null;

			try {
				final long loadStartTime = System.currentTimeMillis();
				
				this.playlistLoader.load(this, filePath);
				if (!this.playlistLoader.isCancelled() && !this.playlistLoader.isFailed()) {
					final long ageMillis = loadStartTime - this.playlistLoader.timestamp;
					
					if (maxLoadAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxLoadAgeMillis)) {
						result = this.playlistLoader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// The new playlist goes to the audio service before it is returned.
						AudioService.onPlaylistLoaded(result);
					} else {
						this.setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (final FileNotFoundException ex) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (final IOException ex) {
				ex.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			if (status != null) {
				this.setStatus(status);
			}
		}
		return result;
	}
	
	/** Returns the persisted status of the playlist manager */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/** Returns the key prefix for all shared preference and bundle keys used by the playlist manager */
	public static String getKeyPrefix() {
		return KEY_PREFIX;
	}
	
	/** Stores the loaded playlist */
	static void setLoadedPlaylist(final Playlist playlist) {
		Audio365211_PlaylistManager.loadedPlaylist = playlist;
	}

	/** Saves a playlist */
	private void savePlaylist(final Playlist playlist, final String filePath) {
		// A null playlist or a null or empty path skips saving and reports ERROR_SAVING.
		if (playlist != null && filePath != null && !"".equals(filePath)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (this.playlistLoader == null) {
				return;
			}
			try {
				this.playlistLoader.save(this, filePath);
				this.setStatus(PlaylistStatus.SAVED);
				
				final Intent broadcastIntent = new Intent();
				
				broadcastIntent.setAction(Audio365211_PlaylistManager.ACTION_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(Audio365211_PlaylistManager.EXTRA_FILENAME, filePath);
				// Returning here keeps a successful save from falling through to the error
				// broadcast.
				this.broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (final IOException ex) {
				ex.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filePath, null);
	}
	
	/** Sets and persists the status of the playlist manager */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		
		final SharedPreferences prefs = Audio365211_PlaylistManager.this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}
	
	/** Broadcasts a playlist error event with the current status */
	private void broadcastError(final String filePath, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filePath != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/** Returns the last playlist loaded */
	static Playlist getLoadedPlaylist() {
		return Audio365211_PlaylistManager.loadedPlaylist; 
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return Audio365211_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These read the stored status, so they answer even when the service is not running. A status
	 * left by an interrupted run stays until the next setStatus.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = Audio365211_PlaylistManager.getStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = Audio365211_PlaylistManager.getStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/** Method called when the service is created */
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/** Method called when the service is destroyed; it cancels any pending loading or expanding task */
	@Override
	public void onDestroy() {
		/* cancel any playlist loading/saving in progress, unless a save was requested */
		if (this.status != PlaylistStatus.SAVING) {
			// This is reached only when no save is in progress, so a running save is not
			// interrupted.
			if (this.playlistLoader != null) {
				if (this.playlistLoader.isLoading() || this.playlistLoader.isSaving())
					this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (this.playlistExpander != null) {
			if (this.playlistExpander.isRunning() || this.playlistExpander.isPending())
				this.playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		// Requests run one at a time on the worker thread. Cancellation is set from onStartCommand
		// on the main thread, which is why the shared fields are volatile.
		if (intent != null) {
			final String action = intent.getAction();
			
			if (Audio365211_PlaylistManager.ACTION_LOAD_PLAYLIST.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filePath = intent.getStringExtra(Audio365211_PlaylistManager.EXTRA_FILENAME); 
				// Without the extra the max age is one day (86400000 ms). createLoadIntent always
				// passes 0.
				final long maxLoadAgeMillis = intent.getLongExtra(Audio365211_PlaylistManager.EXTRA_MAX_LOAD_AGE_MILLISECS, Audio365211_PlaylistManager.DEFAULT_MAX_LOAD_AGE_MILLISECS);
				
				if (filePath != null && !"".equals(filePath)) {
					final Playlist playlist = this.loadPlaylist(filePath, maxLoadAgeMillis);
					
					// Cancellation is checked after the load, so a cancelled request reports
					// CANCELLED_LOADING instead of its result.
					if (cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled())
							|| (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filePath, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							
							broadcastIntent.setAction(Audio365211_PlaylistManager.ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio365211_PlaylistManager.setLoadedPlaylist(playlist);
							broadcastIntent.putExtra(Audio365211_PlaylistManager.EXTRA_FILENAME, filePath);
							broadcastIntent.putExtra(Audio365211_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						final Intent broadcastIntent = new Intent();
						
						broadcastIntent.setAction(Audio365211_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This carries whatever status loadPlaylist left, such as STALE, NOT_FOUND
						// or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(Audio365211_PlaylistManager.EXTRA_FILENAME, filePath);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filePath, null);
				}
			} else if (Audio365211_PlaylistManager.ACTION_EXPAND_PLAYLIST.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on the playlist last loaded or expanded in this process, and
				// fails at once without one.
				final Playlist oldPlaylist = Audio365211_PlaylistManager.loadedPlaylist; 
				
				if (oldPlaylist != null) {
					final String playlistId = oldPlaylist.id; 
					final int filesResId = intent.getIntExtra(Audio365211_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Audio365211_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(Audio365211_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(Audio365211_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filePath = intent.getStringExtra(Audio365211_PlaylistManager.EXTRA_FILENAME); 
					// An empty path turns the save flag off.
					final boolean save = ("".equals(filePath))
						? false
						: intent.getBooleanExtra(Audio365211_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					
					if (cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, oldPlaylist.id);
					} else if (oldPlaylist != null) {
						final Resources res = this.getResources();

						/* load the playlist and expand it using the passed-in resources */
						if (res != null) {
							// The new playlist keeps the old id, name, base path, URL prefix,
							// extension, MIME type and asset folder. Only its entries come from the resources.
							this.playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
							if (this.playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descs = res.getStringArray(descsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								this.playlistExpander.basePath = oldPlaylist.basePath;
								this.playlistExpander.urlPrefix = oldPlaylist.urlPrefix;
								this.playlistExpander.extension = oldPlaylist.extension;
								this.playlistExpander.mimeType = oldPlaylist.mimeType;
								this.playlistExpander.path = oldPlaylist.folder;
								playlist = this.playlistExpander
									.addTracks(files, titles, descs, trackTypes)
									.build();
							}
						}
					}
					// A cancel can arrive while build runs, and the result is then discarded.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// The audio service gets the old playlist before the new one replaces it
						// as the loaded playlist.
						AudioService.onPlaylistExpanded(oldPlaylist);
						
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							
							broadcastIntent.setAction(Audio365211_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio365211_PlaylistManager.setLoadedPlaylist(playlist);
							broadcastIntent.putExtra(Audio365211_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving comes after the EXPANDED broadcast, so listeners learn of the
						// expansion even if the save then fails.
						if (save) {
							this.savePlaylist(playlist, filePath);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (Audio365211_PlaylistManager.ACTION_SAVE_PLAYLIST.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// Saves the playlist last loaded or expanded.
				final Playlist playlist = Audio365211_PlaylistManager.loadedPlaylist; 
				final String filePath = intent.getStringExtra(Audio365211_PlaylistManager.EXTRA_FILENAME); 
				
				this.savePlaylist(playlist, filePath);
			} else if (Audio365211_PlaylistManager.ACTION_CANCEL_PLAYLIST.equals(action)) {
				/* cancel requests are handled in onStartCommand */
			}
		}
	}
	
	/** Method called to handle stop and cancel requests */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Cancel is handled here because onHandleIntent runs queued intents only after the current
		// one finishes. The cancel intent is still queued below, and onHandleIntent ignores it.
		if (intent != null)
			if (Audio365211_PlaylistManager.ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
				/* cancel the loading process, if any */
				cancelled = true;
				if (this.playlistLoader != null)
					this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (this.playlistExpander != null)
					this.playlistExpander.cancel();
				// Stopping leads to onDestroy, which cancels any loader or expander still running.
				this.stopSelf();
			}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/** The playlist loader and saver */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/** The playlist expander*/
	private volatile Playlist.PlaylistBuilder playlistExpander;

	/** The playlist loading status */
	private volatile PlaylistStatus status;

	/** Set to true when a canceling request is received */
	private volatile boolean cancelled;
	
	/** The broadcast manager used to notify others that the playlist has been loaded/saved/expanded */
	private LocalBroadcastManager broadcastManager;

	/** The loaded playlist */
	static private Playlist loadedPlaylist;

	/** The name of the worker thread */
	private static final String LOG_TAG = Audio365211_PlaylistManager.class.getSimpleName();

	/** The base action prefix */
	private static final String ACTION_PREFIX = "com.garnonia.mccaradabrazil.Audio365211.PlaylistManager.";
	/** The prefix of the intent extra names */
	private static final String EXTRA_PREFIX = "com.garnonia.mccaradabrazil.PlaylistManager.";
	/** The intent action for loading a playlist */
	public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	/** The intent action for saving a playlist */
	public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	/** The intent action for expanding a playlist */
	public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	/** The intent action for canceling a playlist loading/expanding process */
	public static final String ACTION_CANCEL_PLAYLIST = ACTION_PREFIX + "action.CANCEL";

	/** The action fired when a playlist has been loaded */
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/** The action fired when an attempt at loading a playlist is unsuccessful */
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/** The action fired when a playlist has been expanded */
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/** The action fired when a playlist has been saved */
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	/** The action fired when a playlist error occurs */
	public static final String ACTION_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/** The intent extra filename containing the playlist path */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/** The intent extra name containing the unique playlist ID */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/** The intent extra name containing the files resource id */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	/** The intent extra name containing the titles resource id */
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	/** The intent extra name containing the descriptions resource id */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	/** The intent extra name containing the track types resource id */
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/** The intent extra name of the flag that saves the playlist after expanding it */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/** The intent extra name containing the loading status */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/** The intent extra name for the max load age in milliseconds */
	public static final String EXTRA_MAX_LOAD_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/** The prefix to be used when adding playlist manager keys to a bundle or shared preferences */
	private static final String KEY_PREFIX = ACTION_PREFIX;
	/** The key used to store the playlist status */
	private static final String STATUS_KEY = "STATUS";
	/** The name of the shared preferences file */
	private static final String SHARED_PREFS_NAME = "com.garnonia.mccaradabrazil.Audio365211.PlaylistManager";
	/** The default maximum load age of a playlist specified in milliseconds - after which the playlist must be refreshed */
	private static final long DEFAULT_MAX_LOAD_AGE_MILLISECS = 86400000L;
}
