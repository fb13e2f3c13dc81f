/*
 * Runs an audio playlist screen that shows tracks in a RecyclerView, drives playback through a
 * bound AudioService, and reflects the AudioService and AudioCacheService states in its controls
 * and list rows. The playlist is either built at once from resource arrays or loaded and expanded
 * by Audio365223_PlaylistManager, whose results come back as local broadcasts handled by
 * PlaylistManagerReceiver. Shared state lives in fields: playlist and audioService are read by
 * nearly every method, and the trackInfo fields and pending permission pair carry multi-step flows
 * across callbacks and recreation. onCreate builds the views and starts the playlist, onStart
 * binds the service and registers receivers, onStop saves, unbinds and unregisters. Per-track
 * context actions cover share, a track info dialog, cache downloads and setting a track as a
 * ringtone, notification or alarm sound after a two-stage permission flow.
 */
package com.garnonia.mccaradabrazil;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Audio player activity class.
 */
public class Audio365223
		extends AndromoActivity
		implements View.OnClickListener,
		           PlaylistAdapter.ItemClickListener,
		           PlaylistAdapter.ContextMenuCreator
{
	/**
	 * Last stage of the storage-permission flow started in setAudioAs: the request code picks the
	 * RingtoneManager type and pendingPermRequestArg supplies the playlist position stored before
	 * the request went out. An empty grantResults array, which Android delivers when the request
	 * is interrupted, counts as a denial. For example, code 2 granted with arg 5 calls
	 * setRingtone(5, TYPE_NOTIFICATION).
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode) {
			case REQUEST_PERMISSION_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermRequestArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermRequestArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_PERMISSION_SET_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermRequestArg, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared after every branch, including the superclass default, so a later
		// onActivityResult check sees nothing pending and can't replay an old request.
		pendingPermRequestCode = -1;
		pendingPermRequestArg = -1;
	}

	// Ringtone types
	static final int RINGTONE_TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
	static final int RINGTONE_TYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
	static final int RINGTONE_TYPE_ALARM = RingtoneManager.TYPE_ALARM;

	/**
	 * These are sent as the runtime-permission request code, so onRequestPermissionsResult and the
	 * granted branch of setAudioAs route on them; each value maps to exactly one sound type.
	 */
	private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
	private static final int REQUEST_PERMISSION_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_PERMISSION_SET_ALARM_SOUND = 3;

	/**
	 * Activity-result code for the system write-settings screen opened by
	 * requestWriteSettingsThenSet; onActivityResult matches only this value.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	// Pending permissions
	private int pendingPermRequestCode = -1;
	/**
	 * Together with pendingPermRequestCode this holds the playlist position waiting on a
	 * permission answer; -1 in both means nothing is pending, and onActivityResult resumes only
	 * when neither is -1.
	 */
	private int pendingPermRequestArg = -1;

	// Default player type
	private static final PlayerType DEFAULT_PLAYER_TYPE = PlayerType.STREAM;

	// Player channel
	private PlayerType playerType = DEFAULT_PLAYER_TYPE;

	// Lifecycle-related variables
	private boolean retainingInstance;
	/**
	 * When true, the next adapter refresh or service connection plays track 0. autoPlayTrack holds
	 * a specific position from the launch intent's AutoPlayTrack extra, with -1 meaning none; both
	 * are consumed once by whichever path runs first.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	// Toolbar color
	private int toolbarColor;
	/**
	 * Tint for the transport buttons and time text; applyToolbarColors replaces it from the
	 * toolbar theme or a swatch color, so this initial value only shows until then.
	 */
	private int colorPrimary = 0xDFFFFFFF;
	/**
	 * Tint for the shuffle and repeat indicators in their off state; applyToolbarColors derives it
	 * from colorPrimary.
	 */
	private int colorSecondary = 0xDFFFFFFF;

	// Playlist
	private Playlist playlist;

	// Menu items
	private boolean shareMenuVisible = true;

	// RecyclerView
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Display rotation captured in onCreate; stays -1 when no default display is available.
	 */
	private int rotation = -1;

	// Broadcast Receivers
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Receivers are created and registered in onStart only while null, and unregistered and nulled
	 * in onStop, so a null field means not registered.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	// Cache service
	private AudioCacheService audioCacheService;
	/**
	 * Set in onServiceConnected of cacheConnection and cleared on disconnect; pendingCacheRequest
	 * is dropped on disconnect since there is no service left to run it.
	 */
	private boolean cacheBound;
	private AudioCacheControl pendingCacheRequest;
	/**
	 * Connection for AudioCacheService: on connect it points the service at the shared cache file
	 * name and merges this activity's own cache file into it, so per-activity cache entries end up
	 * in one store.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
			{
				@Override
				public final void onServiceConnected(ComponentName className,
				                                     IBinder binder)
				{
					// We've bound to AudioCacheService, get the service instance from the binder
					audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
					cacheBound = true;
					// Set the name of the cache file for this application and merge the activity's cache file
					audioCacheService.setCacheFile("audio_cache.dat");
					audioCacheService.mergeAndDelete("Audio365223_cache.dat");
				}

				@Override
				public final void onServiceDisconnected(ComponentName arg0)
				{
					cacheBound = false;
					pendingCacheRequest = null;
				}
			};

	// Cache status task
	private CacheSyncTask cacheTask;

	/**
	 * Background pass that reconciles each playlist track's cache entry with the file system and
	 * with what the player is doing, and returns whether any entry changed so onPostExecute can
	 * redraw the list. It reads the activity's playlist, audioService and audioCacheService from
	 * the worker thread, and onStop cancels it.
	 */
	final class CacheSyncTask
			extends AsyncTask<Object, Void, Boolean>
	{
		/**
		 * Owner activity; must be assigned before execute because doInBackground dereferences it
		 * without a null check.
		 */
		Audio365223 activity;

		@Override
		protected final Boolean doInBackground(Object... params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			// With no playlist or no cache service the pass does nothing and returns false, so the
			// list isn't redrawn.
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// canUseStorage decides whether downloaded files count as available. canDownload
				// decides only whether QUEUED downloads get started.
				boolean canUseStorage = NetworkUtils.canUseStorage();
				boolean networkAvailable = NetworkUtils.canDownload();
				// With a bound player the loop also syncs play states and starts queued downloads;
				// the else branch further down only checks the downloaded flags.
				if (activity.audioService != null) {
					boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays a different playlist, tracks are compared against an
					// empty item rather than the other playlist's current track.
					AudioItem currentItem =
							(playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int nItems = activity.playlist.size();
					// isCancelled is checked on each step so onStop's cancel(true) ends a long
					// pass between tracks.
					for (int trackNum = 0; trackNum < nItems && !isCancelled(); ++trackNum) {
						AudioItem track = activity.playlist.getItem(trackNum);
						if (track != null) {
							String id = track.uri;
							boolean isPlaying = track.isSameAs(currentItem);

							// Check cache status
							if (activity.audioCacheService.hasItem(id)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(id);
								// Two mismatches are repaired: a downloaded flag whose file is
								// gone or whose storage is unusable is cleared, and a DOWNLOADED
								// state without the flag gets the flag if the file is there, or
								// falls back to NONE.
								if (cacheItem.downloaded) {
									// A downloaded entry is marked unavailable when storage can't
									// be used or the cached file is gone. Availability is tied to
									// canUseStorage as well as to the file.
									if ((canUseStorage && activity.isCachedFileAvailable(cacheItem.fileName))
											== false) {
										activity.audioCacheService.setItemDownloaded(id, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (canUseStorage && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemDownloaded(id, true);
									} else {
										activity.audioCacheService.setState(id,
										                                    CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state =
										cacheItem.state;
								// Queued downloads start only when the network allows it and the
								// track is cacheable and not a live stream; otherwise they stay
								// QUEUED for a later pass. Starting one does not set changed.
								if (networkAvailable
										&&
										state == CacheItem.CacheState.QUEUED) {
									if (track.isCacheable()
											&& track.type.isLiveStream() == false) {
										// Start the queued download
										activity.audioCacheService.startDownload(track.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING
										|| state ==
												CacheItem.CacheState.STREAMING) {
									// An entry still marked PLAYING or STREAMING for a track that
									// is no longer the current one is reset to STOPPED, for
									// example after the player moved on while the activity was
									// away.
									if (!playingCurrentPlaylist ||
											!isPlaying) {
										activity.audioCacheService.setState(
												id, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's state is refreshed from the player even if the
							// loop found no cache entry for it: STREAMING or PLAYING per
							// isStreaming while playing, PAUSED while paused, and left untouched
							// otherwise.
							if (playingCurrentPlaylist
									&& isPlaying) {
								boolean streaming =
										activity.audioService.isStreaming();
								if (activity.audioService.isPlaying()) {
									activity.audioCacheService.setState(
											id,
											(streaming ?
													 CacheItem.CacheState.STREAMING
													 :
													 CacheItem.CacheState.PLAYING));
									changed = true;
								} else if (
										activity.audioService.isPaused()) {
									activity.audioCacheService.setState(
											id, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Same downloaded-flag repair as above, without play states or queued
					// downloads since there is no player to ask.
					int nStations = activity.playlist.size();
					for (int trackNum = 0; trackNum < nStations && !isCancelled(); ++trackNum) {
						AudioItem track = activity.playlist.getItem(trackNum);
						if (track != null) {
							String id = track.uri;
							// Check cache status
							if (activity.audioCacheService.hasItem(id)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(id);
								if (cacheItem.downloaded) {
									if ((canUseStorage &&
											activity.isCachedFileAvailable(cacheItem.fileName))
											== false) {
										activity.audioCacheService.setItemDownloaded(id, false);
										changed = true;
									}
								} else if (cacheItem.state ==
										CacheItem.CacheState.DOWNLOADED) {
									if (canUseStorage &&
											activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemDownloaded(id, true);
									} else {
										activity.audioCacheService.setState(
												id, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			// True if any setItemDownloaded or setState call above ran; starting a queued download
			// alone returns false.
			return changed;
		}

		@Override
		protected final void onPostExecute(Boolean result)
		{
			// Runs on the UI thread; a cancelled pass never touches the adapter, and an unchanged
			// one avoids a full redraw.
			if (!isCancelled()) {
				if (result && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * False for a null or empty path or without the cache service. The path is resolved through
	 * getLocalPath before checking.
	 */
	private boolean isCachedFileAvailable(String path)
	{
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getLocalPath(path)).exists();
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static helper, keyed by the theme name string.
		return themeChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent class names come from a string array resource rather than code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private static boolean enabledByDefault = true;
	/**
	 * One helper instance shared by every instance of this activity.
	 */
	private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio365223_activity_title);
	}

	/**
	 * Yields "audio_event": the lowercased activity type plus a fixed suffix.
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted here run
	 * on the UI thread; task callbacks use it to show dialogs safely.
	 */
	private final Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// localBroadcastManager is set before anything else because onStart registers all
		// receivers through it.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio365223_activity_title);

		// Get music controls view
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated layout keeps the id from its own root instead of
			// taking the stub's id.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Set up play/pause, etc., button listeners
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Create the recycler list view
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// recyclerView is assumed present in the layout; later code such as playTrack and the
		// receivers call getAdapter on it without a null check.
		recyclerView.setHasFixedSize(true);
		// Linear layout manager (arranges items as a vertical or horizontal list)
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Ensure resourceId is set
		if (resourceId == -1) {
			// resourceId feeds the app name used as the share text fallback.
			resourceId = AnalyticsHelper.getAppNameResId(this);
		}

		boolean showingInfo = false;
		// Restoring after recreation: the track info fields, the status text and the refresh flags
		// come back from the bundle written by onSaveInstanceState.
		if (savedInstanceState != null) {
			// This activity already exists
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack =
					(AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pendingTrack means a track info fetch was in flight, which counts as
			// showing info for the playlist age chosen below.
			if (pendingTrack != null) {
				showingInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
					savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
					savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY =
					savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// The restored text is written straight to the title view so it doesn't flash the
				// default before the service connects.
				setTrackTitle(statusText);
			}

			refreshInProgress =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh =
					savedInstanceState.getBoolean("NeedRefreshAction");
			// Get expandable state
			playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Check for external links
		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no autoplay request; any other value is the playlist position to start once
			// the service is bound.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// Do we need to load/expand the playlist?
		if (!Audio365223_PlaylistManager.isLoading(this)) {
			// Get expandable state
			playlistExpandable =
					Playlist.isExpandable(this,
					                      R.array.Audio365223_track_types,
					                      R.array.Audio365223_track_files);
			// An expandable playlist is loaded asynchronously from the saved file, with the answer
			// arriving as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; otherwise the playlist is built
			// synchronously from the resource arrays in the else branch.
			if (playlistExpandable) {
				// Try to load saved playlist
				needRefresh = true;
				/*
				 (1 day x 24 hrs/day x 3600 secs/hr x 1000 msecs/sec) = milliseconds per day
				 0 ms for current data, no minimum age
				*/
				long maxAge = (showingTrackInfo || showingInfo ? 0 :
						((long)1 * (long)24 * (long)3600 * (long)1000));
				// The info dialog case passes 0 so the saved file is accepted at any age rather
				// than forcing a re-expansion; onRestart passes the same one-day value as a
				// literal.
				loadPlaylist(maxAge);
			} else {
				// Expand playlist restoring shuffle and repeat mode from preferences
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// expandPlaylist sets the same path string on its builder.
				builder.path = "Audio365223/playlist_831983_245788_365223";
				Playlist.PlaylistBuilder expander =
						builder.fromResources(this,
						                      R.array.Audio365223_track_files,
						                      R.array.Audio365223_track_titles,
						                      R.array.Audio365223_track_descriptions,
						                      R.array.Audio365223_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				// The playlist exists now, but audioService is still null until onStart binds it,
				// so refreshAdapter skips its autoplay check and onServiceConnected handles
				// autoplay instead.
				playlist = expander.build();
				// Refresh adapter
				refreshAdapter();
			}
		} else {
			// The playlist manager is busy loading, saving or expanding
			if (savedInstanceState == null) {
				boolean playlistDefined =
						Playlist.isExpandable(this,
						                      R.array.Audio365223_track_types,
						                      R.array.Audio365223_track_files);
				playlistExpandable = playlistDefined;
				needRefresh = playlistDefined;
			}
			// If the manager's menu item isn't created yet, startRefreshAnimation records the
			// request in refreshInProgress and onCreateOptionsMenu starts the animation later.
			if (Audio365223_PlaylistManager.isExpanding(this)) {
				// Start progress indicator animation
				startRefreshAnimation();
			}
		}

		// Set media stream volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load content ad
		AdManager.showBanner(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));
		Display display =
				((WindowManager)getSystemService(WINDOW_SERVICE)).
						getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Apply toolbar colors from the theme
		applyToolbarColors(-1);

	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * The trackInfo fields hold the content of the info dialog; onPrepareDialog reads them and
	 * onSaveInstanceState writes them out, so the dialog's text survives recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * pendingTask and pendingTrack describe the fetch behind the progress dialog; cancel,
	 * completion and failure all set both back to null.
	 */
	TrackInfoTask pendingTask;
	AudioItem pendingTrack;
	/**
	 * volatile; isNewHtml compares stream URLs against it to skip fetching one equal to it.
	 */
	volatile String lastBadHtml;

	/**
	 * -1 until onCreate fills it from AnalyticsHelper.
	 */
	int resourceId = -1;
	/**
	 * Ids for the activity's managed dialogs: onCreateDialog builds each one once and caches it,
	 * onPrepareDialog runs on every showDialog, and removeDialog drops the cached instance.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id) {
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll position.
			case TRACK_INFO_DIALOG: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView =
						inflater.inflate(R.layout.audio_track_info,
						                 null);
				AlertDialog.Builder b =
						new AlertDialog.Builder(this)
								.setTitle(R.string.track_info_dialog_title)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok,
								                   new DialogInterface.OnClickListener()
								                   {
									                   @Override
									                   public final void onClick(DialogInterface dialog,
									                                             int whichButton)
									                   {
										                   // OK and cancel both clear the flag so a dismissed
										                   // dialog isn't reported as showing in the saved
										                   // state.
										                   showingTrackInfo = false;
									                   }
								                   })
								.setOnCancelListener(new DialogInterface.OnCancelListener()
								{
									@Override
									public final void onCancel(DialogInterface dialog)
									{
										showingTrackInfo = false;
									}
								});
				return b.create();
			}
			case GETTING_TRACK_INFO_DIALOG: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Set cancel listener
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					// Cancelling the progress dialog aborts the fetch and removes the cached
					// dialog so the next request builds a fresh one; with no pending task it does
					// nothing.
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrack = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				return dialog;
			}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Refills the info dialog from the trackInfo fields, and for the progress dialog starts the
	 * actual fetch, so each showDialog(GETTING_TRACK_INFO_DIALOG) kicks off one request.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		String newHtml = null;
		switch (id) {
			case TRACK_INFO_DIALOG:
				// Each optional section hides its heading, divider and text together when its
				// value is empty, so no bare heading is left; the title instead falls back to a
				// placeholder string.
				if (showingTrackInfo &&
						trackInfoView != null) {
					// Title
					TextView titleText = (TextView)trackInfoView.findViewById(
							R.id.title_text);
					if (titleText != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						} else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}
					// Artist
					View artistHeading = trackInfoView.findViewById(
							R.id.artist_heading);
					View artistHeadingLine = trackInfoView.findViewById(
							R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(
							R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistHeadingLine != null) {
							artistHeadingLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistHeadingLine != null) {
							artistHeadingLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					// Album
					View albumHeading = trackInfoView.findViewById(
							R.id.album_heading);
					View albumHeadingLine = trackInfoView.findViewById(
							R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(
							R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumHeadingLine != null) {
							albumHeadingLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumHeadingLine != null) {
							albumHeadingLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					// Year
					View yearHeading = trackInfoView.findViewById(
							R.id.year_heading);
					View yearHeadingLine = trackInfoView.findViewById(
							R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(
							R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearHeadingLine != null) {
							yearHeadingLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearHeadingLine != null) {
							yearHeadingLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					// Shoutcast metadata
					View shoutcastHeading = trackInfoView.findViewById(
							R.id.shoutcast_heading);
					View shoutcastHeadingLine = trackInfoView.findViewById(
							R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(
							R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastHeadingLine != null) {
							shoutcastHeadingLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastHeadingLine != null) {
							shoutcastHeadingLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					// Description
					View descHeading = trackInfoView.findViewById(
							R.id.description_heading);
					View descHeadingLine = trackInfoView.findViewById(
							R.id.description_line);
					TextView descText = (TextView)trackInfoView.findViewById(
							R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descHeading != null) {
							descHeading.setVisibility(View.VISIBLE);
						}
						if (descHeadingLine != null) {
							descHeadingLine.setVisibility(View.VISIBLE);
						}
						if (descText != null) {
							descText.setText(trackInfoDescription);
							descText.setVisibility(View.VISIBLE);

							// Scroll to the saved position
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(
									R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the dialog's layout pass; before
								// layout the content has no height and the scroll would have no
								// effect.
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descHeading != null) {
							descHeading.setVisibility(View.GONE);
						}
						if (descHeadingLine != null) {
							descHeadingLine.setVisibility(View.GONE);
						}
						if (descText != null) {
							descText.setVisibility(View.GONE);
						}
					}
				}
				break;
			case GETTING_TRACK_INFO_DIALOG: {
				// Live streams fetch stream metadata for their URL unless it equals lastBadHtml,
				// in which case the dialog opens at once with empty info. Other tracks read tags
				// through AssetInfoTask for bundled assets or HttpInfoTask for URLs, reporting to
				// an Audio365223_TrackInfoListener.
				final AudioItem track = pendingTrack;
				if (track != null) {
					if (track.type.isLiveStream()) {
						newHtml = track.uri;
						if (isNewHtml(newHtml)) {
							pendingTrack = track;
							HtmlFetchTask m7task =
									new HtmlFetchTask(new HtmlFetchTask.DownloadListener2()
									{
										@Override
										public final void onResult(ShoutcastInfo results)
										{
											showTrackInfo(track,
											              results);
										}
									});
							pendingTask = m7task;
							m7task.execute(new String[]{newHtml});
						} else {
							showTrackInfo(track, ShoutcastInfo.empty());
						}
					} else {
						pendingTrack = track;
						DialogCallback proc = new Audio365223_TrackInfoListener(this, track);
						if (track.isAsset()) {
							AssetInfoTask m3TagTask = new AssetInfoTask(proc);
							pendingTask = m3TagTask;
							try {
								String filename = track.uri;
								// Assets live under the playlist's folder: folder "audio" and uri
								// "song.mp3" open "audio/song.mp3", while a null or empty folder
								// opens the uri as given.
								String audioFolder = (playlist != null) ? playlist.folder : null;
								if (audioFolder != null &&
										!"".equals(audioFolder)) {
									filename = audioFolder + "/" + filename;
								}
								m3TagTask.execute(new AssetFileDescriptor[]{
										getAssets().openFd(filename)});
							} catch (IOException e) {
								e.printStackTrace();
								pendingTask = null;
								pendingTrack = null;
								if (handler != null) {
									handler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											AlertDialog.Builder b =
													new AlertDialog.Builder(Audio365223.this)
															.setMessage(getString(
																	R.string.error_loading_file_info,
																	track.uri))
															.setPositiveButton(android.R.string.ok,
															                   null);
											b.create().show();
										}
									});
								}
							}
						} else {
							HttpInfoTask urlTask = new HttpInfoTask(proc);
							pendingTask = urlTask;
							urlTask.execute(new String[]{ track.uri });
						}
					}
				} else {
					// Shouldn't happen
					if (handler != null) {
						// Show error
						handler.post(new Runnable()
						{
							@Override
							public final void run()
							{
								AlertDialog.Builder b =
										new AlertDialog.Builder(Audio365223.this)
												.setMessage(getString(
														R.string.error_loading_file_info,
														getString(R.string.no_track)))
												.setPositiveButton(android.R.string.ok,
												                   null);
								b.create().show();
							}
						});
					}
				}
				break;
			}
		}
	}

	/**
	 * False for null or for the URL held in lastBadHtml; for example, with lastBadHtml "x" the URL
	 * "x" is not new and "y" is.
	 */
	private boolean isNewHtml(String newHtml)
	{
		return newHtml != null && !newHtml.equals(lastBadHtml);
	}

	/**
	 * Called from the metadata task's callback; pending state is cleared immediately and the
	 * dialog text is built in a runnable posted to the UI thread. Artist, album and year are
	 * blanked because a stream result carries none, and the description comes from the playlist
	 * item.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo result)
	{
		pendingTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					String title, shoutcastMetadata;
					// ShoutcastInfo.empty() is compared by reference.
					if (result != null && result != ShoutcastInfo.empty()) {
						String lineSep = System.getProperty("line.separator");
						// A non-empty stream title is appended after a blank line: item title
						// "Station" and stream title "Song" give "Station", two line separators,
						// then "Song".
						if (result.getTitle().length() > 0) {
							title = item.title
									+ lineSep + lineSep +
									result.getTitle();
						} else {
							title = item.title;
						}
						// Any non-zero status reads as online; the listener lines follow in the
						// order current and unique, peak, max, then bitrate, one per line.
						String status = getString(
								(result.status != 0 ?
										 R.string.metadata_status_online : R.string.metadata_status_offline));
						shoutcastMetadata = status +
								lineSep +
								getString(R.string.metadata_current_listeners,
								          result.currentListeners,
								          result.uniqueListeners) + lineSep +
								getString(R.string.metadata_peak_listeners,
								          result.peakListeners) + lineSep +
								getString(R.string.metadata_max_listeners,
								          result.maxListeners) + lineSep +
								getString(R.string.metadata_bitrate,
								          result.bitrate);
					} else {
						title = item.title;
						shoutcastMetadata = "";
					}
					trackInfoTitle = title;
					trackInfoShoutcast = shoutcastMetadata;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					// Set before showDialog because onPrepareDialog fills the view only while this
					// flag is true.
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The fetch is over: no task to cancel and no track to resume after recreation.
	 */
	void clearTrackInfo()
	{
		pendingTask = null;
		pendingTrack = null;
	}

	/**
	 * New fields are shown from the top of the dialog.
	 */
	void updateTrackInfoFields()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Nothing to do: onPrepareDialog fills the dialog from the fields when it is shown.
	 */
	void prepareTrackInfoDialog()
	{
	}

	/**
	 * Modes are stored with name() and read back with valueOf, so the stored strings must stay
	 * valid enum constant names.
	 */
	private static final String SHUFFLE_STATE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_STATE_KEY = "REPEAT_MODE";

	/**
	 * refreshMenuItem is set only when the menu keeps its refresh item; refreshInProgress records
	 * a spinner request made before that item existed; needRefresh decides whether the menu keeps
	 * the item at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshInProgress;
	private boolean needRefresh;

	// Playlist is expandable?
	private boolean playlistExpandable;

	// Shuffle/repeat indicators
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		// Show shuffle indicator
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			// Shuffle on keeps the current drawable and uses the primary tint; every other mode
			// resets the icon and uses the secondary tint.
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(colorSecondary,
					                                PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(colorPrimary,
					                                PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(colorSecondary,
					                                PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		// Show repeat indicator
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			// ONE_TRACK switches to the repeat-one icon; both active modes use the primary tint,
			// while OFF and any other value use the plain icon with the secondary tint.
			switch (repeatMode) {
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(
							ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(colorPrimary,
					                               PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(colorPrimary,
					                               PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(colorSecondary,
					                               PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(colorSecondary,
					                               PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	// Audio service
	private AudioService audioService;
	/**
	 * serviceBinding is true from bindService until onStop unbinds, so onStart doesn't bind twice;
	 * serviceBound becomes true only in onServiceConnected.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * On connect the UI is refreshed, a paused session on this playlist starts blinking, the
	 * activity and service are brought onto one playlist, any pending autoplay runs, and the mode
	 * indicators are redrawn from preferences.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName ClassName, IBinder binder)
		{
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;

			// Update gui
			refreshPlaybackUi();

			// Start blinking?
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				// Waiting to resume play, show status as blinking
				if (blinker != null) {
					blinker.start();
				}
			}

			// Ensure the service uses the current playlist
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Use the service's playlist
						playlist = servicePlaylist;
						// retryCount is reset and autoplay turned off whenever the activity adopts
						// or hands over a playlist.
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						// Refresh adapter
						PlaylistAdapter adapter =
								(PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Set the station list
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}

				// The requested track plays only when the service is stopped, or paused on a
				// different playlist, so playback in progress is never interrupted. For example,
				// AutoPlayTrack 3 while paused on this playlist plays nothing but still clears the
				// request.
				if (autoPlayTrack >= 0) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					// Unlike the autoPlayTrack case above, this path plays track 0 without
					// checking the service state.
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Update shuffle and repeat mode indicators based on prefs
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName ClassName)
		{
			serviceBound = false;
		}
	};

	// Blinker
	private boolean blinkVisible = false;

	/**
	 * Each tick flips the current-time text between visible and invisible to signal a paused
	 * track; stopBlinking stops the ticks and leaves the text visible.
	 */
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Progress bar
	private SeekBar seekBar;
	/**
	 * Polls the service position into the seek bar and time text; it reschedules itself one second
	 * later only while playing, so the chain ends by itself once playback pauses or stops.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					String timeText = TimeFormatter.format(position);
					setCurrentTime(timeText);
				} else {
					// A position of -1 means none is known; ProgressBar clamps the -1 to 0 and the
					// label shows "0:00".
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				boolean isPlaying = audioService.isPlaying();
				if (isPlaying) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Looks up the seek bar again on each call because onStop drops it. When the service plays
	 * this playlist, it enables the bar, sets its max to the duration, syncs the title and both
	 * times, and starts polling while playing; otherwise it disables the bar, resets the controls
	 * to their placeholders, stops blinking and redraws the list.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			boolean isCurrentPlaylist = (audioService != null &&
					isPlayingCurrentPlaylist());
			if (isCurrentPlaylist) {
				seekBar.setEnabled(true);
				boolean hasMedia = audioService.isPrepared();
				if (hasMedia) {
					int trackLength = audioService.getDuration();
					seekBar.setMax(trackLength);
					// Don't change title if we are using blinking
					// "no current title" text.
					if (trackTitleView == null ||
							statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						// Update track title
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}
					// Set current time
					int currentTime = audioService.getCurrentPosition();
					String timeText;
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						timeText = TimeFormatter.format(currentTime);
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTime(timeText);
					// Set total time
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						timeText = TimeFormatter.format(totalTime);
					} else {
						timeText = "0:00";
					}
					// Set total time
					setTotalTime(timeText);

					// Set progress
					boolean isPlaying = audioService.isPlaying();
					if (isPlaying) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Set up seek bar listener
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar,
					                                    int progress,
					                                    boolean fromUser)
					{
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							String timeText = TimeFormatter.format(progress);
							setCurrentTime(timeText);
						}

					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				// Update play/pause button state based from service
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Disable and clear seek bar
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				// Update play/pause button state to full pause
				updatePlayPauseButtons(false);
				// Clear current time
				setCurrentTime("0:00");
				setTotalTime("0:00");
				// Clear track title
				setTrackTitle(getString(R.string.no_track));
				// Stop blinking
				stopBlinking();

				// Redrawn so that no row keeps showing a playing or paused state for a playlist
				// the service no longer uses.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void resetSeekBar()
	{
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	// Audio cache service
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * The playlist object reaches the manager through
	 * Audio365223_PlaylistManager.setLoadedPlaylist rather than the intent; only the file name
	 * travels as an extra.
	 */
	private void savePlaylist()
	{
		// Save playlist to android private data store
		Intent intent = new Intent(
				"com.garnonia.mccaradabrazil.Audio365223.PlaylistManager.action.SAVE",
				null, this, Audio365223_PlaylistManager.class);
		intent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.FILENAME",
		                FILENAME_PLAYLIST);
		// Set loaded playlist
		Audio365223_PlaylistManager.setLoadedPlaylist(playlist);
		// Start service
		startService(intent);
	}

	// Merge the loaded playlist with the audio service's playlist and hand it to the service
	private void mergeServicePlaylist(Playlist loadedPlaylist)
	{
		// The loaded playlist takes over the service's current track and player state before being
		// handed to the service. When the service's playlist doesn't match ours, the loaded list
		// must be the same playlist as the service's, or the method returns and the service keeps
		// its own list.
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// ensureLoaded runs before any identity or match comparison below.
				Playlist.ensureLoaded();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					// The service's index is kept if its list still holds the service's current
					// item there; otherwise the item is searched in the loaded list by identity
					// and then by URI. For example, service index 5 pointing at a different item,
					// with the item found at 7 in the loaded list, makes 7 the current index.
					int servicePlayPosition = servicePlaylist.getCurrentIndex();
					if (servicePlayPosition == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(servicePlayPosition),
							                   audioService.getCurrentItem())) {
						AudioItem serviceAudioItem = audioService.getCurrentItem();
						if (serviceAudioItem != null) {
							// Try by track
							servicePlayPosition = loadedPlaylist.indexOf(serviceAudioItem);
							if (servicePlayPosition == -1) {
								// Try by uri
								servicePlayPosition = loadedPlaylist.indexOfUri(serviceAudioItem.uri);
							}
						} else {
							servicePlayPosition = -1;
						}
					}
					// An index that fits neither case, such as -1, leaves the loaded list's own
					// current index unchanged.
					if (loadedPlaylist.isValidIndex(servicePlayPosition)) {
						loadedPlaylist.setCurrentIndex(servicePlayPosition);
					}
				}
				// Take the playback state from the audio service
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.retryCount = 0;
		}
	}

	// Playlist manager service receiver
	public class PlaylistManagerReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.garnonia.mccaradabrazil.Audio365223.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Save flag indicating whether audio service is
				// playing current playlist. If so, we will update the
				// service playlist immediately.
				boolean updateServicePlaylist = false;
				// Decided before playlist is replaced, because isSamePlaylist() must compare the
				// service's playlist with the old local one. A service with no playlist also
				// counts.
				if (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist))) {
					updateServicePlaylist = true;
				}
				// Save current repeat mode before replacing the playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Set playlist
				Playlist loadedPlaylist =
						Audio365223_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// Set repeat and shuffle modes on new playlist
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Merge loaded playlist with the service's playlist
					mergeServicePlaylist(playlist);

					// Refresh adapter
					refreshAdapter();
					// Update shuffle and repeat mode indicators
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Save playlist
					savePlaylist();
					// If the service was on the old local list, it gets the merged list again and
					// retryCount is set to 0.
					if (updateServicePlaylist) {
						// Update service playlist
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					// Refresh playback UI
					refreshPlaybackUi();
					// Start blinking if the current track is paused
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.garnonia.mccaradabrazil.Audio365223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Try expanding
				expandPlaylist();
			} else if ("com.garnonia.mccaradabrazil.Audio365223.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Save flag indicating whether audio service is
				// playing current playlist. If so, we will update the
				// service playlist immediately.
				boolean updateServicePlaylist = false;
				if (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist))) {
					updateServicePlaylist = true;
				}
				// Save current repeat mode before replacing the playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Set playlist
				Playlist loadedPlaylist =
						Audio365223_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// Set repeat and shuffle modes on new playlist
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Merge loaded playlist with the service's playlist
					mergeServicePlaylist(playlist);

					// Refresh adapter
					refreshAdapter();
					// Update shuffle and repeat mode indicators
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (updateServicePlaylist) {
						// Update service playlist
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// Stop animation
				stopRefreshAnimation();
			} else if ("com.garnonia.mccaradabrazil.Audio365223.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.garnonia.mccaradabrazil.Audio365223.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status string goes through valueOf, so it must be a PlaylistStatus constant
				// name; valueOf throws for anything else.
				String statusStr =
						intent.getStringExtra(
								"com.garnonia.mccaradabrazil.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					PlaylistStatus status =
							PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_EXPANDING:
							// Stop animation
							stopRefreshAnimation();
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Audio broadcast receiver
	public class AudioServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				// This is not the playlist used by the audio service
				return;
			}
			if ("com.garnonia.mccaradabrazil.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr =
						intent.getStringExtra("com.garnonia.mccaradabrazil.extra.STATE");
				intent.getIntExtra("com.garnonia.mccaradabrazil.extra.PLAYER_TYPE", 0);
				// The state extra must be a PlaybackState constant name; valueOf throws for null
				// or unknown values.
				AudioService.PlaybackState state =
						AudioService.PlaybackState.valueOf(stateStr);
				switch (state) {
					// Preparing already shows the pause button and a zeroed position, so the
					// controls react before playback actually begins.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						// Clear seek bar
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						// If it contains "No track" don't update text. Otherwise set title to "".
						if (statusText != null &&
								!statusText.equals(getString(
										R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// A paused track blinks its time until Preparing, Playing or Stopped calls
					// stopBlinking.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
				}
				// Rows show per-track play states, so every state change redraws the whole list.
				RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.garnonia.mccaradabrazil.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (seekBar != null) {
					int position =
							intent.getIntExtra("com.garnonia.mccaradabrazil.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String timeText = TimeFormatter.format(position);
					setCurrentTime(timeText);
				}
			} else if ("com.garnonia.mccaradabrazil.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				// Update now playing text
				String text =
						intent.getStringExtra("com.garnonia.mccaradabrazil.extra.NOW_PLAYING_TEXT");
				// Empty text falls back to "no track". Non-empty text arriving while the service
				// is stopped and the title isn't already "no track" blanks the title, matching
				// what the Stopped case does.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.garnonia.mccaradabrazil.broadcast.TRACK_CHANGED".equals(action)) {
				// Track changed
			} else if ("com.garnonia.mccaradabrazil.broadcast.ERROR".equals(action)) {
				// Error occurred
				String msg =
						intent.getStringExtra(
								"com.garnonia.mccaradabrazil.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	/**
	 * Both ringtone results are handled as no-ops here; nothing on screen changes when
	 * SetRingtoneService finishes or fails.
	 */
	public class SetRingtoneReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.garnonia.mccaradabrazil.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Do nothing
			} else if ("com.garnonia.mccaradabrazil.SetRingtoneService.ERROR".equals(action)) {
				// Do nothing
			}
		}
	}

	// Song title text view
	private TextView trackTitleView;
	/**
	 * These views are looked up lazily by their setters and cached; onStop drops trackTitleView
	 * and seekBar so the next use finds them again.
	 */
	private TextView totalTimeView;
	private TextView currentTimeView;
	/**
	 * Last text given to setTrackTitle; refreshPlaybackUi and the receivers compare it with the
	 * "no track" string, and it survives recreation through the saved state.
	 */
	private String statusText;
	// Play/Pause buttons
	private ImageButton playButton;
	private ImageButton pauseButton;

	private void setCurrentTime(String text)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text)
	{
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is updated even when the view isn't found, so the saved state and later
		// comparisons still see the latest title.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void updatePlayPauseButtons(boolean shouldShowPause)
	{
		// The pause button shows only if the caller asks for it and the service plays this
		// playlist; a true argument for another playlist still leaves the play button visible.
		boolean isPlaying = (shouldShowPause && isPlayingCurrentPlaylist());
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False without a service or a playlist; otherwise isSamePlaylist decides whether the
	 * service's list counts as this one.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		boolean playingCurrentPlaylist = false;
		if (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist())) {
			playingCurrentPlaylist = true;
		}
		return playingCurrentPlaylist;
	}

	private void stopBlinking()
	{
		// Does nothing until currentTimeView has been looked up, so the time text is only forced
		// visible when it exists.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener onClickListener,
	                               DialogInterface.OnCancelListener onCancelListener)
	{
		// OK and Cancel share one listener, which tells them apart by the which argument; a back
		// press instead reaches the cancel listener.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0) {
			// One Toast is created and reused, so a new message replaces the text of the one
			// showing instead of queueing behind it.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyToolbarColors(int color)
	{
		// -1 means read the color from the toolbar theme; if the theme attribute is missing,
		// colorPrimary keeps its previous value.
		if (color == -1) {
			// Try to get theme's toolbar color
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				colorPrimary = color;
			}
		} else {
			colorPrimary = color;
		}

		// Set self-adjusting color secondary based on color primary
		colorSecondary = colorPrimary;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			colorSecondary =
					ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme),
					                             colorPrimary);
		}

		// Set button colors
		ImageView playButtonImageView = (ImageView)findViewById(
				R.id.play);
		if (playButtonImageView != null) {
			playButtonImageView.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButtonImageView = (ImageView)findViewById(
				R.id.pause);
		if (pauseButtonImageView != null) {
			pauseButtonImageView.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(colorPrimary);
		}
		TextView timeCurrent = (TextView)findViewById(
				R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(colorPrimary);
		}
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView)findViewById(
				R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(colorSecondary, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView)findViewById(
				R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(colorSecondary, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView)findViewById(
				R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(colorPrimary);
		}

	}

	private boolean canWriteSettings()
	{
		boolean permission = true;
		// Before API 23 there is no write-settings permission to grant, so this reports true.
		if (Build.VERSION.SDK_INT >= 23) {
			permission = Settings.System.canWrite(this);
		}
		return permission;
	}

	private boolean hasTelephony()
	{
		// Reports telephony unless the manager says PHONE_TYPE_NONE; a missing manager also counts
		// as telephony.
		boolean telephony = true;
		TelephonyManager t =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (t != null && t.getPhoneType() ==
				TelephonyManager.PHONE_TYPE_NONE) {
			telephony = false;
		}
		return telephony;
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid position, not a live
	 * stream, and for ringtones a telephony device; each failure shows its own toast. On success
	 * SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void setRingtone(int position, final int type)
	{
		String externalStorageState = Environment.getExternalStorageState();
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		if ("mounted".equals(externalStorageState)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
						               getString(R.string.unable_to_set_live_stream,
						                         getSoundTypeName(type)),
						               Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() &&
							type == RINGTONE_TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
						               Toast.LENGTH_LONG).show();
					} else {
						Intent serviceIntent =
								new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.garnonia.mccaradabrazil.SetRingtoneService.AUDIO_ITEM", item);
						serviceIntent.putExtra("com.garnonia.mccaradabrazil.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.garnonia.mccaradabrazil.SetRingtoneService.RINGTONE_TYPE", type);
						startService(serviceIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
					               Toast.LENGTH_LONG)
							.show();
				}
			} else {
				// Error, no station list
				Toast.makeText(this, R.string.error_no_playlist,
				               Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(this,
			               getString(R.string.unable_to_set_no_external_storage,
			                         getSoundTypeName(type)),
			               Toast.LENGTH_LONG)
					.show();
		}
	}

	private String getSoundTypeName(int type)
	{
		// Only the three ringtone types have a name; any other value throws, so callers must pass
		// one of those constants.
		int resId = -1;
		switch (type) {
			case RINGTONE_TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RINGTONE_TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RINGTONE_TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException(
						"Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * First stage for devices that block settings writes: stores the pending pair, asks for
	 * confirmation, and on OK opens the system write-settings page for this package.
	 * onActivityResult then resumes with setAudioAs; Cancel, the negative button or a back press
	 * clears the pair.
	 */
	private void requestWriteSettingsThenSet(final int requestCode,
	                                         final int arg)
	{
		pendingPermRequestCode = requestCode;
		pendingPermRequestArg = arg;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Open the write settings screen
								Intent manageIntent =
										new
												Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								Uri uri =
										android.net.Uri.parse("package:com.garnonia.mccaradabrazil");
								manageIntent.setData(uri);
								startActivityForResult(manageIntent, REQUEST_CODE_WRITE_SETTINGS);
								break;
							default:
								pendingPermRequestCode = -1;
								pendingPermRequestArg = -1;
								break;
						}
					}

				},
				new DialogInterface.OnCancelListener()

				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingPermRequestCode = -1;
						pendingPermRequestArg = -1;
					}
				});
	}

	/**
	 * Second stage: makes sure storage can be written, then sets the sound. The pair is stored
	 * first so the permission callback knows what to do; an already granted permission runs
	 * setRingtone at once and clears the pair. For example, ringtone on track 4 without any grants
	 * goes requestWriteSettingsThenSet(1, 4), onActivityResult, setAudioAs(1, 4), the permission
	 * request, then setRingtone(4, TYPE_RINGTONE).
	 */
	private void setAudioAs(final int requestCode, final int arg)
	{
		pendingPermRequestCode = requestCode;
		pendingPermRequestArg = arg;
		if (ContextCompat.checkSelfPermission(
				this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show request dialog
				showConfirmDialog(getString(
						R.string.file_save_permission_request),

				                  new DialogInterface.OnClickListener()
				                  {
					                  @Override
					                  public final void onClick(DialogInterface dialog, int which)
					                  {
						                  switch (which) {
							                  case DialogInterface.BUTTON_POSITIVE:
								                  // Uses pendingPermRequestCode, which equals
								                  // requestCode unless a cancel cleared it in between.
								                  ActivityCompat.requestPermissions(
										                  Audio365223.this,
										                  new String[]{
												                  android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										                  pendingPermRequestCode);
								                  break;
							                  default:
								                  pendingPermRequestCode = -1;
								                  pendingPermRequestArg = -1;
								                  break;
						                  }
					                  }

				                  },
				                  new DialogInterface.OnCancelListener()
				                  {
					                  @Override
					                  public final void onCancel(DialogInterface dialog)
					                  {
						                  pendingPermRequestCode = -1;
						                  pendingPermRequestArg = -1;
					                  }
				                  });

			} else {
				// Request file write permission
				ActivityCompat.requestPermissions(
						this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
				case REQUEST_PERMISSION_SET_RINGTONE:
					setRingtone(arg, RINGTONE_TYPE_RINGTONE);
					break;
				case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
					setRingtone(arg, RINGTONE_TYPE_NOTIFICATION);
					break;
				case REQUEST_PERMISSION_SET_ALARM_SOUND:
					setRingtone(arg, RINGTONE_TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermRequestCode = -1;
			pendingPermRequestArg = -1;
		}
	}

	/**
	 * The local list gets the mode and is shuffled right away when turning shuffle on, then
	 * redrawn. The service's list also gets the mode but is shuffled only when hasSameOrder says
	 * its order differs from the local list, so a list already matching the freshly shuffled order
	 * isn't reshuffled. The choice is committed synchronously to preferences.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg)
	{
		// Set shuffle state on playlist(s)
		Playlist localPlaylist = playlist;
		if (localPlaylist != null) {
			localPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				localPlaylist.shuffle();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			boolean needsShuffle =
					(localPlaylist != null ?
							!servicePlaylist.hasSameOrder(localPlaylist) :
							true);
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
					needsShuffle) {
				servicePlaylist.shuffle();
			}
		}
		// Update shuffle indicator
		updateShuffleIndicator(shuffleMode);
		// Save shuffle state in preferences
		SharedPreferences sharedPrefs = getPrefs();
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(SHUFFLE_STATE_KEY, shuffleMode.name());
				editor.commit();
			}
		}

		// Show toast for shuffle mode change
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, redraws the indicator and commits
	 * the choice to preferences; the toast shows only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
	{
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		// Update indicator
		updateRepeatIndicator(repeatMode);
		// Save the new repeat mode
		SharedPreferences sharedPrefs = getPrefs();
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_STATE_KEY, repeatMode.name());
				editor.commit();
			}
		}

		// Show toast for repeat mode change
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	private Toast toast = null;

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Binds with the START action and BIND_AUTO_CREATE unless a binding is already in place or
	 * pending, registers the three receivers, then refreshes the UI. Until onServiceConnected
	 * runs, that refresh shows the disabled state because audioService may still be null.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType =
				PodcastPreferences.getPlayerType(this);
		// Start and bind to AudioService
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent =
					new Intent(
							"com.garnonia.mccaradabrazil.audio.action.START",
							null, this, AudioService.class);
			startIntent.putExtra("com.garnonia.mccaradabrazil.extra.PLAYER_TYPE",
			                     0);
			bindService(startIntent, playerConnection,
			            Context.BIND_AUTO_CREATE);
		}

		// Create receivers and register for broadcasts
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter =
					new IntentFilter(
							"com.garnonia.mccaradabrazil.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction(
					"com.garnonia.mccaradabrazil.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction(
					"com.garnonia.mccaradabrazil.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.garnonia.mccaradabrazil.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction(
					"com.garnonia.mccaradabrazil.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver,
				                                       audioServiceFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter =
					new IntentFilter(
							"com.garnonia.mccaradabrazil.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction(
					"com.garnonia.mccaradabrazil.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter serviceFilter =
					new IntentFilter(
							"com.garnonia.mccaradabrazil.Audio365223.PlaylistManager.broadcast.PLAYLIST_LOADED");
			serviceFilter.addAction(
					"com.garnonia.mccaradabrazil.Audio365223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			serviceFilter.addAction(
					"com.garnonia.mccaradabrazil.Audio365223.PlaylistManager.broadcast.PLAYLIST_SAVED");
			serviceFilter.addAction(
					"com.garnonia.mccaradabrazil.Audio365223.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			serviceFilter.addAction(
					"com.garnonia.mccaradabrazil.Audio365223.PlaylistManager.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
				                                       serviceFilter);
			}
		}

		// Update GUI and start polling seek bar
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
	 * the cache pass, unbinds, unregisters the receivers, drops cached views and stops both
	 * animations.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable) {
			boolean saving =
					Audio365223_PlaylistManager.isSavingOrExpanding(this);
			if (!saving) {
				savePlaylist();
			}
		}

		// Stop and cancel tasks
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from service and stop polling
		if (serviceBound) {
			// Unbind from the service
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Unregister broadcast receivers
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clear objects that reference context
		trackTitleView = null;
		seekBar = null;
		stopBlinking();
		// Stop animation
		stopRefreshAnimation();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// For expandable playlists the manager's last status decides what happens: EXPANDED
		// expands again, SAVED reloads with a one-day limit of 86,400,000 ms, and any other status
		// does nothing.
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio365223_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Shuffle mode menu radio buttons
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				// Any mode other than SEQUENTIAL checks the "on" item; repeat defaults to the
				// "off" item unless the mode is ONE_TRACK or ALL_TRACKS.
				MenuItem subItem = subMenu.findItem(
						getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
								? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		// Repeat mode menu radio buttons
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int idToCheck = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						idToCheck = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						idToCheck = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem subItem = subMenu.findItem(idToCheck);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuVisible) {
			// Make menu icons visible
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item stays only for expandable playlists; a spinner requested before the
		// menu existed is started now that the item is available.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.showBanner(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		Playlist.ShuffleMode shuffleMode = null;
		String toastText = null;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				// Stop audio service
				if (audioService != null) {
					startService(new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.refresh: {
				// Save position and try expanding
				savePlaylistPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.share:
				String shareMessage = "";
				// Share text comes from the service's now-playing text plus the track URI for
				// remote items; otherwise from the local current item; and if both give nothing,
				// it names the app.
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track))
						) {
						shareMessage = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (shareMessage.length() > 0) {
							shareMessage += " ";
						}
						shareMessage += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareMessage =
							getListeningToText(playlist.getCurrentItem());
				}
				if (shareMessage.length() == 0) {
					shareMessage =
							getString(R.string.listening_to,
							          AnalyticsHelper.getAppName(this, resourceId));
				}
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				// No toast
				setShuffleMode(shuffleMode, toastText);
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				// No toast
				setShuffleMode(shuffleMode, toastText);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode =
							Playlist.RepeatMode.OFF;
					// No toast
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode =
							Playlist.RepeatMode.ONE_TRACK;
					// No toast
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode =
							Playlist.RepeatMode.ALL_TRACKS;
					// No toast
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
			if (handled) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Builds "title (artist, album, year)" with only the non-empty parts, then appends the URI for
	 * remote items and wraps the result in the listening_to format. For example, title "Song",
	 * artist "A", no album, year "1999" gives "Song (A, 1999)". An empty title uses the URI alone
	 * without the parenthetical part.
	 */
	private String getListeningToText(AudioItem audioItem)
	{
		String listeningToStr = "";
		if (audioItem != null) {
			listeningToStr = audioItem.title;
			if (listeningToStr == null ||
					listeningToStr.length() == 0) {
				if (audioItem.uri != null &&
						audioItem.uri.length() > 0) {
					listeningToStr = audioItem.uri;
				} else {
					listeningToStr = "";
				}
			} else {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist =
						(artist != null && artist.length() > 0);
				boolean hasAlbum =
						(album != null && album.length() > 0);
				boolean hasYear =
						(year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					listeningToStr += " (";
					if (hasArtist) {
						listeningToStr += artist;
						if (hasAlbum) {
							listeningToStr += ", " + album;
							if (hasYear) {
								listeningToStr += ", " + year;
							}
						} else if (hasYear) {
							listeningToStr += ", " + year;
						}
					} else if (hasAlbum) {
						listeningToStr += album;
						if (hasYear) {
							listeningToStr += ", " + year;
						}
					} else {
						if (hasYear) {
							listeningToStr += year;
						}
					}
					listeningToStr += ")";
				}
				if (audioItem.isRemote()) {
					if (listeningToStr.length() > 0) {
						listeningToStr += " ";
					}
					listeningToStr += audioItem.uri;
				}
			}
		}
		listeningToStr =
				getString(R.string.listening_to, listeningToStr);
		return listeningToStr;
	}

	@Override
	protected void onDestroy()
	{
		// A running info fetch is cancelled so its callback doesn't post to a destroyed activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the
	 * position savePlaylistPosition stored. Autoplay runs here only when the service is already
	 * bound, and only if it is stopped or paused on another playlist, so playback in progress
	 * isn't interrupted.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null) {
			return;
		}
		// Set RecyclerView adapter
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter =
					new PlaylistAdapter(this,
					                    this,
					                    this,
					                    playlist,
					                    R.layout.audio_list_row_audio365223);
			recyclerView.setAdapter(adapter);
		} else {
			// Get adapter
			PlaylistAdapter adapter =
					(PlaylistAdapter)recyclerView.getAdapter();
			// Replace the playlist
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Set to saved recyclerView position
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Check to see whether we need to autoplay
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean matched = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !matched)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean matched = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !matched)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	private SharedPreferences getPrefs()
	{
		// A named preferences file shared by the shuffle and repeat settings, separate from the
		// activity-private preferences that hold list positions.
		SharedPreferences sharedPrefs =
				getSharedPreferences(
						"com.example.mccaradabrazil.AudioActivity", MODE_PRIVATE);
		return sharedPrefs;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Preferences supply SEQUENTIAL as the default, so the playlist and service fallbacks
		// below are reached only if no preferences object is returned.
		Playlist.ShuffleMode shuffleMode = null;
		// Get saved shuffle state
		SharedPreferences sharedPrefs = getPrefs();
		if (sharedPrefs != null) {
			String shuffleModeStr =
					sharedPrefs.getString(SHUFFLE_STATE_KEY,
					                      Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
		}
		if (shuffleMode == null) {
			// Use the playlist if set
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode =
						Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// Same lookup order as getShuffleMode, with OFF as the stored default.
		Playlist.RepeatMode repeatMode = null;

		// Get saved repeat state
		SharedPreferences sharedPrefs = getPrefs();
		if (sharedPrefs != null) {
			String repeatModeStr =
					sharedPrefs.getString(REPEAT_STATE_KEY,
					                      Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode =
						Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaylistPosition();
		// onRetainCustomNonConfigurationInstance sets this back to true during a configuration
		// change.
		retainingInstance = false;
	}

	/**
	 * Stores the first fully visible row, with 0 when none is fully visible, plus the playlist's
	 * player state and current index, in the activity-private preferences that refreshAdapter
	 * reads.
	 */
	private void savePlaylistPosition()
	{
		// Save the list position and the playlist's player state and current track
		if (layoutManager != null) {
			int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (visiblePosition == RecyclerView.NO_POSITION) {
				visiblePosition = 0;
			}
			SharedPreferences settings =
					getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", visiblePosition);
					if (playlist != null) {
						editor.putString("playerState",
						                 playlist.playerState.name());
						editor.putInt("currentTrack",
						              playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live from the dialog only while it is showing; otherwise the
		// key is left out and onCreate restores 0.
		if (showingTrackInfo &&
				trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",
		                    refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// The write-settings screen returns no result code worth checking, so the
				// permission is re-queried; resuming happens only when both pending values are
				// set.
				if (pendingPermRequestCode != -1 && pendingPermRequestArg != -1) {
					setAudioAs(pendingPermRequestCode, pendingPermRequestArg);
				}
			} else {
				pendingPermRequestCode = -1;
				pendingPermRequestArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * With the menu item available the spinner starts and refreshInProgress becomes false; without
	 * it the flag stays true so onCreateOptionsMenu starts it later, which matches the saved key
	 * name StartProgressWhenActionReady.
	 */
	private void startRefreshAnimation()
	{
		boolean needsRestart = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			needsRestart = false;
		}
		refreshInProgress = needsRestart;
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;

	}

	/**
	 * Seeds the manager with an empty playlist built with the current modes through its static
	 * slot, passes the four resource array ids and the file name, and asks it to save once
	 * expanded. The result comes back as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(
				"com.garnonia.mccaradabrazil.Audio365223.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio365223_PlaylistManager.class);
		Playlist.PlaylistBuilder builder =
				new Playlist.PlaylistBuilder(this);
		builder.path = "Audio365223/playlist_831983_245788_365223";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio365223_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.FILES_RES_ID",
		                R.array.Audio365223_track_files);
		intent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.TITLES_RES_ID",
		                R.array.Audio365223_track_titles);
		intent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		                R.array.Audio365223_track_descriptions);
		intent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		                R.array.Audio365223_track_types);
		intent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.FILENAME",
		                FILENAME_PLAYLIST);
		intent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * maxAge is milliseconds; the manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent(
				"com.garnonia.mccaradabrazil.Audio365223.PlaylistManager.action.LOAD",
				null, this, Audio365223_PlaylistManager.class);
		intent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.FILENAME",
		                FILENAME_PLAYLIST);
		intent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onClick(View view)
	{
		if (view != null) {
			Intent intent;
			switch (view.getId()) {
				// Play hands the local playlist to the service before starting it with the current
				// index, or 0 when there is no playlist.
				case R.id.play:
					if (audioService != null) {
						// Create an intent to start playback
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
						intent = new Intent(
								audioService.getPlayAction(), null, this,
								audioService.getClass());
						int trackIndex = (playlist != null ?
								playlist.getCurrentIndex() : 0);
						intent.putExtra(
								"com.garnonia.mccaradabrazil.extra.TRACK_INDEX",
								trackIndex);
						intent.putExtra(
								"com.garnonia.mccaradabrazil.extra.PLAYER_TYPE",
								0);
						// Start the service
						startService(intent);
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						// Create an intent to pause audio service
						intent = new Intent(
								audioService.getPauseAction(), null, this,
								audioService.getClass());
						// Start the service
						startService(intent);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						// Create an intent to stop audio service
						intent = new Intent(
								audioService.getStopAction(), null, this,
								audioService.getClass());
						// Start the service
						startService(intent);
					}
					break;
				case R.id.prev: {
					// Previous and next go to the service only while it plays this playlist;
					// otherwise they only move the local cursor and redraw, without starting
					// playback.
					if (isPlayingCurrentPlaylist()) {
						intent = new Intent(
								audioService.getPreviousAction(), null, this,
								audioService.getClass());
						// Prev
						startService(intent);
					} else {
						// Do we have a playlist?
						if (playlist != null) {
							playlist.previous();
							// Get adapter
							RecyclerView.Adapter adapter =
									recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							// Error, no station list
							Toast.makeText(this, R.string.error_no_playlist,
							               Toast.LENGTH_LONG)
									.show();
						}
					}
					break;
				}
				case R.id.next: {
					if (isPlayingCurrentPlaylist()) {
						intent = new Intent(
								audioService.getNextAction(), null, this,
								audioService.getClass());
						// Start service
						startService(intent);
					} else {
						// Do we have a playlist?
						if (playlist != null) {
							playlist.next(Playlist.AdvanceReason.MANUAL);
							// Get adapter
							RecyclerView.Adapter adapter =
									recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							// Error, no station list
							Toast.makeText(this, R.string.error_no_playlist,
							               Toast.LENGTH_LONG)
									.show();
						}
					}
					break;
				}
				case R.id.indicator_shuffle: {
					Playlist.ShuffleMode shuffleMode =
							getShuffleMode();
					if (shuffleMode ==
							Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						               getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						               getString(R.string.audio_shuffle_is_off));
					}
					break;
				}
				case R.id.indicator_repeat: {
					Playlist.RepeatMode repeatMode =
							getRepeatMode();
					// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
					// naming the new mode.
					switch (repeatMode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							              getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							              getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF,
							              getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
					break;
				}
			}
		}
	}

	/**
	 * The group id picks the action and the item id carries the playlist position. The values must
	 * stay distinct. onCreateItemContextMenu adds only groups 1, 2, 3, 4 and 6.
	 */
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_PLAY2 = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_REWIND = 18;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL = 13;
	private static final int CONTEXT_MENU_DELETE_CACHE = 19;

	/**
	 * One file name is shared by load, save, expand and the load intent built for
	 * download-and-play.
	 */
	private static final String FILENAME_PLAYLIST =
			"Audio365223_playlist.json";

	/**
	 * Fill the context menu for a playlist item
	 *
	 * @param menu a {@link ContextMenu} object
	 * @param position the position of the item in the playlist
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			// The track info entry needs a real item; without one the header falls back to a
			// generic title.
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(
						CONTEXT_MENU_TRACK_INFO, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(
						R.string.audio_context_menu_title);
			}

			// The ringtone entry also requires telephony, matching the check setRingtone makes.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(CONTEXT_MENU_RINGTONE, position, 0,
				         R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(CONTEXT_MENU_NOTIFICATION, position, 0,
				         R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(CONTEXT_MENU_ALARM, position, 0,
				         R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CONTEXT_MENU_SHARE, position, 0,
				         R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Flags that gate both adding the context entries and acting on them in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the playlist position; -1 marks an entry this activity didn't add.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		Intent intent;
		switch (groupId) {
			case CONTEXT_MENU_SHARE: {
				if (shareEnabled) {
					intent = null;
					if (playlist != null) {
						AudioItem shareItem =
								playlist.getItem(position);
						if (shareItem != null) {
							String shareMessage =
									getListeningToText(shareItem);
							if (shareMessage.length() == 0) {
								shareMessage = getString(
										R.string.listening_to,
										AnalyticsHelper.getAppName(this,
										                           resourceId));
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT,
							                shareMessage);
						} else {
							// Error -- no current selected item
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
							               Toast.LENGTH_LONG).show();
						}
					} else {
						// Error -- no current playlist
						Toast.makeText(this, R.string.error_no_playlist,
						               Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			case CONTEXT_MENU_PLAY:
			case CONTEXT_MENU_PLAY2:
				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the service plays this playlist and the chosen row is
			// its current track.
			case CONTEXT_MENU_PAUSE:
				// Pause audio service
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;
			case CONTEXT_MENU_STOP:
				// Stop audio service
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;
			// Rewinding the current track seeks the player to 0 and resets its saved cache
			// progress; for any other track only the cache progress is reset, which needs the
			// cache service bound.
			case CONTEXT_MENU_REWIND: {
				boolean needAnimate = false;
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position)) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(
									playlist.getUri(position), 0);
						}
						needAnimate = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(position), 0);
						needAnimate = true;
					}
					if (needAnimate) {
						RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// PendingIntents that differ only in extras count as equal, so each one gets a fresh
			// request code from PendingIntentIds. Otherwise an earlier PLAY or load intent
			// could be reused with stale extras.
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem =
							playlist.getItem(position);
					if (audioItem != null &&
							audioItem.isCacheable() &&
							!audioItem.type.isLiveStream()) {
						// The play request and the load intent each take their own id from
						// PendingIntentIds.
						int requestId = PendingIntentIds.next();
						Playlist localPlaylist = playlist;
						String trackTitle = audioItem.title;
						intent = new Intent(
								"com.garnonia.mccaradabrazil.audio.action.PLAY",
								null, this, AudioService.class);
						// Set track index
						intent.putExtra("com.garnonia.mccaradabrazil.extra.TRACK_INDEX", position);
						// Set player type
						intent.putExtra("com.garnonia.mccaradabrazil.extra.PLAYER_TYPE", 0);
						// Set playlist id
						if (localPlaylist != null) {
							intent.putExtra(
									"com.garnonia.mccaradabrazil.extra.PLAYLIST_ID",
									localPlaylist.id);
						}
						intent.putExtra(
								"com.garnonia.mccaradabrazil.extra.PLAYLIST_MANAGER_PREFIX",
								Audio365223_PlaylistManager.getActionPrefix());

						// Pass the track title
						if (trackTitle != null &&
								!trackTitle.isEmpty()) {
							intent.putExtra(
									"com.garnonia.mccaradabrazil.extra.TITLE",
									trackTitle);
						}

						// Intent for loading the playlist
						Intent load =
								Audio365223_PlaylistManager.createLoadIntent(this, FILENAME_PLAYLIST);
						intent.putExtra("com.garnonia.mccaradabrazil.extra.PLAYLIST_LOAD_INTENT",
						                PendingIntent.getService(this,
						                                         PendingIntentIds.next(),
						                                         load,
						                                         0));

						// Create a pending intent for the request
						PendingIntent pendingIntent = PendingIntent.getService(
								this, requestId, intent, 0);
						if (pendingIntent != null) {
							// Start download
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(audioItem.uri,
								                                  false,
								                                  true,
								                                  pendingIntent);
							} else {
								intent = new Intent(
										"com.garnonia.mccaradabrazil.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.garnonia.mccaradabrazil.extra.FROM_URI",
										audioItem.uri);
								intent.putExtra(
										"com.garnonia.mccaradabrazil.extra.AUTOPLAY",
										true);
								intent.putExtra(
										"com.garnonia.mccaradabrazil.extra.AUTOPLAY_INTENT",
										pendingIntent);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
							               Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case CONTEXT_MENU_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem =
							playlist.getItem(position);
					if (audioItem != null &&
							audioItem.isCacheable() &&
							!audioItem.type.isLiveStream()) {
						// Download
						if (audioCacheService != null) {
							// Same routing as download-and-play, without autoplay or a
							// PendingIntent.
							audioCacheService.startDownload(audioItem.uri);
						} else {
							intent = new Intent(
									"com.garnonia.mccaradabrazil.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.garnonia.mccaradabrazil.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra(
									"com.garnonia.mccaradabrazil.extra.AUTOPLAY",
									false);
							// Start service
							startService(intent);
						}
					}
				}
				break;
			case CONTEXT_MENU_CANCEL:
				// Cancelling needs a bound cache service; there is no intent fallback for it.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem =
							playlist.getItem(position);
					if (audioItem != null) {
						// Stop download/play
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case CONTEXT_MENU_DELETE_CACHE:
				if (playlist != null) {
					AudioItem audioItem =
							playlist.getItem(position);
					if (audioItem != null) {
						// Delete cache
						if (audioCacheService != null) {
							audioCacheService.deleteCache(audioItem.uri);
						} else {
							intent = new Intent(
									"com.garnonia.mccaradabrazil.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.garnonia.mccaradabrazil.extra.FROM_URI",
									audioItem.uri);
							// Start service
							startService(intent);
						}
					}
				}
				break;
			case CONTEXT_MENU_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem =
							playlist.getItem(position);
					if (audioItem != null) {
						if (audioItem.type.isLiveStream()) {
							pendingTrack = audioItem;
						} else {
							pendingTrack = audioItem;
						}
						// Showing the progress dialog triggers onPrepareDialog, which starts the
						// fetch for pendingTrack.
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
				break;
			case CONTEXT_MENU_RINGTONE:
				if (ringtoneEnabled) {
					// The write-settings check comes first; setAudioAs then handles the storage
					// permission.
					if (canWriteSettings()) {
						setAudioAs(REQUEST_PERMISSION_SET_RINGTONE, position);
					} else {
						requestWriteSettingsThenSet(
								REQUEST_PERMISSION_SET_RINGTONE,
								position);
					}
				}
				break;
			case CONTEXT_MENU_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setAudioAs(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, position);
					} else {
						requestWriteSettingsThenSet(
								REQUEST_PERMISSION_SET_NOTIFICATION_SOUND,
								position);
					}
				}
				break;
			case CONTEXT_MENU_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setAudioAs(REQUEST_PERMISSION_SET_ALARM_SOUND, position);
					} else {
						requestWriteSettingsThenSet(
								REQUEST_PERMISSION_SET_ALARM_SOUND,
								position);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the playlist cursor, hands the playlist to the service and starts PLAY at the
	 * position. The item is taken from the adapter, and nothing is sent without an item and a
	 * service.
	 */
	private void playTrack(int position)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter =
				(PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item =
				(adapter != null ?
						(AudioItem)adapter.getItem(position) :
						null);

		if (item != null && audioService != null) {
			// Create an intent to start or restart audio playback
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(
					audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.garnonia.mccaradabrazil.extra.TRACK_INDEX",
			                position);
			startService(intent);
			// Dropping the cached title view forces refreshPlaybackUi to rewrite the title for the
			// new track.
			trackTitleView = null;
			if (serviceBound) {
				refreshPlaybackUi();
			} else {
				// If the service isn't bound yet, it is bound with the same PLAY intent, and
				// onServiceConnected refreshes the UI.
				serviceBinding = true;
				bindService(intent, playerConnection,
				            Context.BIND_AUTO_CREATE);
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int statusBarColor, int primaryColor)
	{
		// -1 means no status-bar color was found, so the music controls keep their background;
		// primaryColor is passed on, where -1 again means read the color from the theme.
		if (statusBarColor != -1) {
			toolbarColor = statusBarColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(
						toolbarColor);
			}
		}
		applyToolbarColors(primaryColor);
	}

}
