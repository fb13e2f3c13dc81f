/*
 * Runs one audio playlist screen. It shows the tracks in a RecyclerView, plays them through a
 * bound AudioService and handles downloads through AudioCacheService, calling the cache service
 * directly while connected and otherwise sending it intents. The playlist is either built at once
 * from four resource arrays or, when Playlist.isExpandable says so, requested from
 * Audio365211_PlaylistManager, whose LOAD, EXPAND and SAVE results come back as local broadcasts
 * to PlaylistManagerReceiver. onStart binds the player and registers the receivers, and onStop
 * saves, unbinds and unregisters, so service calls and broadcasts are only expected between the
 * two. Track details use two managed dialogs: a progress dialog whose onPrepareDialog starts a
 * background fetch, and an info dialog that the fetch callbacks show by posting to the handler.
 * Shuffle and repeat modes live in a named preferences file, while list scroll position and
 * playback state go to the activity's own preferences.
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
import android.support.v4.view.MenuItemCompat;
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
 * Acts as its own click listener for the transport buttons and, through PlaylistAdapter's two
 * interfaces, receives row taps in onItemClick and builds row context menus in
 * onCreateItemContextMenu; refreshPlaylistView passes this instance three times to the adapter for
 * those roles.
 */
public class Audio365211 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
	private static boolean initialized = true;
	
	/**
	 * Resource id of the app name, -1 until onCreate fills it from
	 * AnalyticsHelper.getAppNameResId. When no track text is available, share texts fall back to
	 * the listening_to string built with the app name from this id.
	 */
	int sourceId = -1;
	
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached,
	 * passing the "material" argument.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
	
	/**
	 * Player service, taken from the binder in onServiceConnected and set back to null in
	 * onDestroy. It is null until the first connection, so every caller checks it before use;
	 * onServiceDisconnected only clears serviceBound and leaves this reference in place.
	 */
	private AudioService audioService;
	/**
	 * Cache service, present only while cacheConnection is connected. Download actions call it
	 * directly when it is set and otherwise start AudioCacheService with an intent carrying the
	 * track URI.
	 */
	private AudioCacheService cacheService;
	private ServiceConnection playerConnection;
	private ServiceConnection cacheConnection;
	
	/**
	 * Background cache reconciliation task; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;
	
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * True from onServiceConnected until onStop unbinds or the connection drops; onStop calls
	 * unbindService only when it is set.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound;
	
	/**
	 * Root view of the track info dialog, inflated in onCreateDialog and kept so onPrepareDialog
	 * can fill it and onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the description area, saved with the instance state and reapplied by a
	 * post in onPrepareDialog. Each new fetch resets it to 0, so a different track opens at the
	 * top.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by the track info dialog. They are written just before
	 * showDialog(DIALOG_TRACK_INFO), saved in onSaveInstanceState and restored in onCreate, so a
	 * recreated activity can redraw the same dialog without fetching again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose details are being fetched. Non-null means a fetch is in progress. It is saved as
	 * a parcelable, and its presence in onCreate marks track info as pending; the fetch callbacks,
	 * the cancel listener and onDestroy set it back to null.
	 */
	AudioItem pendingTrack;
	/**
	 * Running fetch task, kept so the progress dialog's cancel listener and onDestroy can cancel
	 * it with interruption.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose status page gave no result. hasNewHtml then skips fetching
	 * that URI again, and the dialog opens with an empty ShoutcastInfo. It is written in a fetch
	 * callback and read on the main thread; volatile makes a write from another thread visible
	 * there.
	 */
	volatile String lastBadHtml;
	
	/**
	 * Whether the tracks must come from the playlist manager service instead of being built
	 * directly from resources. It decides the onCreate path, whether onRestart reloads and whether
	 * onStop saves.
	 */
	private boolean playlistExpandable;
	
	/**
	 * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms, sent as the maximum age of a saved playlist
	 * file with the LOAD action.
	 */
	private final static long MAX_AGE_MILLIS = 24 * 60 * 60 * 1000L;
	/**
	 * Keys under the activity's own preferences (getPreferences), written by savePlaybackState:
	 * first visible row, player state name and current index.
	 */
	private final static String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	/**
	 * Keys under the named file PREFS_NAME, read and written through getPrefs. They hold enum
	 * names, so renaming a ShuffleMode or RepeatMode constant makes valueOf fail on a value stored
	 * earlier.
	 */
	private final static String PREF_REPEAT_MODE = "REPEAT_MODE";
	private final static String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREFS_NAME = "com.example.mccaradabrazil.AudioActivity";
	/**
	 * Ids of the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Intent extra keys shared with AudioService, AudioCacheService and the playlist manager; the
	 * receiving services must read the same strings.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.garnonia.mccaradabrazil.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.garnonia.mccaradabrazil.extra.PLAYER_TYPE";
	private static final String EXTRA_FROM_URI = "com.garnonia.mccaradabrazil.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.garnonia.mccaradabrazil.extra.AUTOPLAY";
	private static final String EXTRA_PLAYLIST_FILENAME = "com.garnonia.mccaradabrazil.PlaylistManager.extra.FILENAME";
	private static final String ACTION_CACHE_DOWNLOAD = "com.garnonia.mccaradabrazil.AudioCache.action.DOWNLOAD";
	/**
	 * Bundle and launch-intent keys. The EXTRA_TRACK_INFO_* and status entries are written in
	 * onSaveInstanceState and read back in onCreate.
	 */
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
	private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String EXTRA_LAST_BAD_HTML = "LastBad7Html";
	private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String EXTRA_START_PROGRESS_ACTION = "StartProgressWhenActionReady";
	private static final String EXTRA_STATUS_TEXT = "StatusText";
	/**
	 * Milliseconds between progress updates; progressUpdater posts itself again at this interval
	 * only while the player is playing.
	 */
	private final static int REFRESH_INTERVAL = 1000;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
	 * saved and restored. Comparisons with the no_track string use it to tell whether a real title
	 * is showing.
	 */
	private String statusText;
	
	private static final String ACTIVITY_TYPE = "Audio";
	
	protected static final String PLAYLIST_FILENAME = "Audio365211_playlist.json";
	private static final String PLAYLIST_PATH = "Audio365211/playlist_831983_245788_365211";
	
	/**
	 * Activity request code for the system write-settings screen; it is 50 so onActivityResult can
	 * tell it apart from the codes 1 to 3 below.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Codes for the three set-as actions. Each serves both as a permission request code and as the
	 * selector in setMediaAs, so onRequestPermissionsResult can map a grant straight to a ringtone
	 * type.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_ALARM_SOUND = 3;
	
	// Context menu groups.
	private static final int GROUP_SET_AS_RINGTONE = 1;
	/**
	 * Context menu items carry the action in their group id and the playlist row in their item id;
	 * onContextItemSelected switches on the group and uses the item id as the row index.
	 */
	private static final int GROUP_SET_AS_NOTIFICATION_SOUND = 2;
	private static final int GROUP_SET_AS_ALARM_SOUND = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_PLAY_TRACK = 14;
	private static final int GROUP_REPLAY_TRACK = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_RESET_POSITION = 18;
	private static final int GROUP_DELETE_CACHED = 19;
	
	/**
	 * Set-as request waiting for a permission or settings result: the request code and, in
	 * pendingPermissionType, the playlist row index. -1 in either means none, and every result
	 * path and every refusal resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingPermissionType = -1;
	
	/**
	 * Player type read from PodcastPreferences in each onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause, which clears it.
	 */
	private boolean retainingInstance;
	
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private Toast toast = null;
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * Refresh action item from the menu, or null when the menu has not been created or has no
	 * refresh item.
	 */
	private MenuItem refreshItem;
	/**
	 * True when a refresh animation was asked for while refreshItem was null; onCreateOptionsMenu
	 * starts it once the item exists. It is saved with the instance state.
	 */
	private boolean refreshAnimating;
	/**
	 * Whether the options menu keeps the refresh item; only expandable playlists set it.
	 */
	private boolean needsRefresh;
	/**
	 * True while the track info dialog is meant to be visible. OK and cancel clear it, and it is
	 * saved so the dialog state survives recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Prevents a second bindService call between the request and onServiceConnected; onStop clears
	 * it together with serviceBound.
	 */
	private boolean serviceBindRequested = false;

	/**
	 * Switches deciding which set-as and share entries the row context menu offers; the handlers
	 * check them again before acting.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheControl pendingLoader;
	
	/**
	 * Requests playback of row 0 once both a playlist and a service are available. onCreate resets
	 * it to false, and the connection callback or refreshPlaylistView consumes it.
	 */
	private boolean autoPlayPending;
	
	/**
	 * Views are looked up on first use and cached. onStop sets seekBar and trackTitleView to null
	 * so the next use finds them again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Created with the activity on the main thread. Fetch callbacks post to it so that dialog
	 * changes run on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Self-rescheduling progress poll, first posted by updatePlaybackUi when the player is
	 * playing.
	 */
	private Runnable progressUpdater;
	/**
	 * Next visibility the blink callback applies to the current time label; it flips on each run.
	 */
	private boolean blinkVisible = false;
	private BlinkController blinker;
	
	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int rotation = -1;
	
	/**
	 * Row to play on startup, from the launch intent extra AutoPlayTrack, or -1. It is set back to
	 * -1 once the connection callback or refreshPlaylistView has handled it.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Dark swatch color applied to the music controls background in onToolbarSwatchReady.
	 */
	private int toolbarColor;

	/**
	 * Builds the blink, progress and service-connection callbacks here so that each one captures
	 * this instance and reads its current fields when it runs.
	 */
	public Audio365211()
	{
		super();
		
		// Each run of the blink callback shows or hides the current time label according to
		// blinkVisible and then flips the flag; stopBlinking leaves the label visible.
		blinker = new BlinkController
		(
			new Runnable()
			{
				@Override
				//---------------------------------------------------------------------------------
				public final void run()
				{
					if (currentTimeView != null)
					{
						currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
						blinkVisible = !blinkVisible;
					}
				}
			}
		);
		
		// Reads the player position into the seek bar and time label, then schedules itself again
		// after REFRESH_INTERVAL only if the player is still playing, so pausing or stopping ends
		// the chain. A position of -1 is shown as 0:00. When seekBar is null, as after onStop,
		// nothing is posted and the chain also ends.
		progressUpdater = new Runnable()
		{
			//-------------------------------------------------------------------------------------
			@Override
			public final void run()
			{
				if (audioService != null)
				{
					if (seekBar != null)
					{
						int seekPosition = audioService.getCurrentPosition();
						String currentTime;

						if (seekPosition != -1)
						{
							seekBar.setProgress(seekPosition);
							currentTime = TimeFormatter.format(seekPosition);

						}
						else
						{
							seekBar.setProgress(seekPosition);
							currentTime = "0:00";
						}

						setCurrentTime(currentTime);

						// postDelayed on the seek bar runs the next poll on the UI thread.
						if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, REFRESH_INTERVAL);
						
						return;
					}
					
					isDebugLogging();
				}
			}
		};
		
		// Connection to AudioService. On connect it redraws the controls, reconciles playlists
		// with the service and then handles any pending auto-play request.
		playerConnection = new ServiceConnection()
		{
			//-------------------------------------------------------------------------------------
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service)
			{
				// The binder exposes the service through serviceReference; the null checks below
				// cover a get that yields null.
				audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
				serviceBound = true;
				
				updatePlaybackUi();
				isDebugLogging();
				
				// A paused player on this playlist starts the time label blinking, as a Paused
				// broadcast would.
				if (audioService != null && isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
				{
					startBlinking();
				}
				
				// Exchange playlists.
				if (playlist != null && audioService != null)
				{
					// Playlist exchange. If the service already holds a non-empty playlist that
					// isSamePlaylist ours, we adopt the service's instance so the list shows its current
					// index and state. If the service holds nothing, it receives ours. If it holds
					// a different non-empty playlist, it is left alone.
					Playlist audioPlaylist = audioService.getPlaylist();
					
					if (audioPlaylist != null && audioPlaylist.size() != 0)
					{
						if (playlist.isSamePlaylist(audioPlaylist))
						{
							playlist = audioPlaylist;
							// Adopting the service's playlist resets the retry count and sets
							// auto-play to isCacheSupported(), which returns false.
							audioService.retryCount = 0;
							audioService.setAutoPlay(isCacheSupported());
							isCacheSupported();
							// The adapter switches to the service's instance so the rows show its
							// current index and state.
							PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
							
							if (adapter != null)
							{
								adapter.setPlaylist(audioPlaylist);
							}
						}
					}
					else
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
						audioService.setAutoPlay(isCacheSupported());
					}
					
					isCacheSupported();
					
					// A launch row is played only if the player is stopped, or paused on another
					// playlist. For example, autoPlayTrack 3 with the player paused on this same
					// playlist leaves playback alone. Either way the request is cleared, so it
					// runs at most once.
					if (autoPlayTrack >= 0)
					{
						boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
						{
							playTrackAt(autoPlayTrack);
						}
						
						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else
					if (autoPlayPending)
					{
						// Without a launch row, a pending auto-play starts the first row.
						playTrackAt(0);
						autoPlayPending = false;
					}
				}
				
				// Shuffle and repeat icons are redrawn from the stored modes.
				updateIndicators();
			}
			
			//-------------------------------------------------------------------------------------
			@Override
			public final void onServiceDisconnected(ComponentName name)
			{
				// Only the flag is cleared; audioService keeps pointing at the old service until
				// onDestroy.
				serviceBound = false;
			}
		};
		
		// Connection to AudioCacheService, used directly by the download, cancel, reset and delete
		// actions while connected.
		cacheConnection = new ServiceConnection()
		{
			//-------------------------------------------------------------------------------------
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service)
			{
				cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
				
				cacheBound = true;

				// The service is pointed at the shared cache file first and is then given the
				// activity-specific file name for mergeAndDelete, so the merge works against the
				// file just set.
				cacheService.setCacheFile("audio_cache.dat");
				cacheService.mergeAndDelete("Audio365211_cache.dat");
				
				isCacheSupported();
			}
			
			@Override
			public final void onServiceDisconnected(ComponentName className)
			{
				cacheBound = false;
				// A loader tied to the lost service is dropped.
				pendingLoader = null;
				
				isCacheSupported();
			}
		};
	}

	//---------------------------------------------------------------------------------------------
	private static String getEventName()
	{
		// Lower-casing the constant gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	//---------------------------------------------------------------------------------------------
	private static boolean isProgressUpdateEnabled()
	{
		return true;
	}

	//---------------------------------------------------------------------------------------------
	private static boolean isDebugLogging()
	{
		return false;
	}

	//---------------------------------------------------------------------------------------------
	private static boolean isNowPlayingTextEnabled()
	{
		return true;
	}

	//---------------------------------------------------------------------------------------------
	private static boolean isCacheSupported()
	{
		// Constant false: every setAutoPlay(isCacheSupported()) call in the connection callback
		// therefore turns auto-play off.
		return false;
	}

	//---------------------------------------------------------------------------------------------
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio365211_activity_title);
	}

	//---------------------------------------------------------------------------------------------
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ACTIVITY_TYPE;
	}

	//---------------------------------------------------------------------------------------------
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	//---------------------------------------------------------------------------------------------
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	//---------------------------------------------------------------------------------------------
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	//---------------------------------------------------------------------------------------------
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Handles the return from the system write-settings screen opened by requestWriteSettings.
		// The result code is ignored and access is checked again with canWriteSettings. If access
		// is granted and a request is still pending, setMediaAs resumes it with the stored code
		// and row; otherwise both pending values are reset. Other request codes go only to super.
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingPermissionType != -1)
				{
					setMediaAs(pendingRequestCode, pendingPermissionType);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingPermissionType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	//---------------------------------------------------------------------------------------------
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	//---------------------------------------------------------------------------------------------
	@Override
	protected void onToolbarSwatchReady(int primaryDarkColor, int primaryColor)
	{
		// -1 means there is no dark swatch color, so the controls keep their background.
		// applyToolbarColors still runs and, when primaryColor is -1, falls back to the toolbar
		// theme's text color.
		if (primaryDarkColor != -1)
		{
			toolbarColor = primaryDarkColor;

			// onCreate inflated the stub with NO_ID, so this id resolves only if the root of the
			// music_controls layout carries it.
			LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);

			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(primaryColor);
	}

	//---------------------------------------------------------------------------------------------
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Shows the banner in the content ad container once ads load late, as onCreate does at
		// start.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.showBanner(this, adLayout);
	}

	//---------------------------------------------------------------------------------------------
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	//---------------------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Local broadcasts from the services arrive through this manager; onStart registers the
		// three receivers on it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio365211_activity_title);

		// The controls stub is replaced by the music_controls layout. With NO_ID as the inflated
		// id, the inflated root keeps the id from its own layout instead of taking the stub's id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);

			View stubInflated = stub.inflate();

			if (stubInflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Each control is optional in the layout, so a listener is set only when the view exists;
		// prev, next, shuffle and repeat all route to onClick.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);

		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);

		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);

		if (button != null)
		{
			button.setOnClickListener(this);
		}

		// The list view must exist in audio_main. Fixed size lets RecyclerView skip a relayout of
		// the list itself when items change.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (sourceId == -1) sourceId = AnalyticsHelper.getAppNameResId(this);
		
		// Set when the track info dialog is shown or being fetched.
		boolean trackInfoPending = false;
		
		if (savedInstanceState != null)
		{
			// Track info is pending when the dialog was showing or a fetch was in progress at save
			// time. In both cases an expandable playlist is loaded below with a maximum age of 0.
			trackInfoPending = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString(EXTRA_LAST_BAD_HTML);
			
			pendingTrack = (AudioItem) savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);
			
			if (pendingTrack != null) trackInfoPending = true;
			
			trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
			
			trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);
			
			// Restore status.
			statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
			// The saved status is applied at once, so the title shows before the player
			// reconnects.
			if (statusText != null) setTrackTitle(statusText);
			
			// Resume refresh button progress spinner, if menu already created.
			// Otherwise, will be restored when action menu is created.
			refreshAnimating = savedInstanceState.getBoolean(EXTRA_START_PROGRESS_ACTION);
			
			// Restore whether or not we need a refresh action.
			needsRefresh = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);
			
			// Restored so that the busy-manager branch below does not recompute it for a recreated
			// activity.
			playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
		}
		
		Intent intent = getIntent();
		
		if (intent != null)
		{
			// Launch row to play, consumed later once the service and playlist are both ready.
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}
		
		autoPlayPending = false;
		
		// When the playlist manager is idle, this screen starts its own work. When the manager is
		// busy loading or expanding, results arrive later through PlaylistManagerReceiver, which
		// onStart registers.
		if (!Audio365211_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio365211_track_types, R.array.Audio365211_track_files);
			
			if (playlistExpandable)
			{
				needsRefresh = true;
				// Expandable playlists are loaded from the saved file. The maximum age is one day
				// normally and 0 when a track info dialog is being restored; a PLAYLIST_NOT_LOADED
				// answer leads to expandPlaylist.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? MAX_AGE_MILLIS : 0L);
			}
			else
			{
				// Otherwise the playlist is built in place from the files, titles, descriptions
				// and types arrays, with the stored shuffle and repeat modes, and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

				builder.path = PLAYLIST_PATH;

				builder = builder.fromResources
				(
					this,
					R.array.Audio365211_track_files,
					R.array.Audio365211_track_titles,
					R.array.Audio365211_track_descriptions,
					R.array.Audio365211_track_types
				);

				builder.source = Playlist.PlaylistSource.AUTOMATIC;

				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				
				builder.ownerClassName = getClass().getName();
				
				playlist = builder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// Only a fresh start computes the flags here; a recreated activity already restored
			// them from the bundle.
			if (savedInstanceState == null)
			{
				playlistExpandable = needsRefresh = Playlist.isExpandable(this, R.array.Audio365211_track_types, R.array.Audio365211_track_files);
			}
			
			// An expansion that is already running gets its spinner back.
			if (Audio365211_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		
		if (display != null)
		{
			rotation = display.getRotation();
		}
		
		// -1 takes icon and text colors from the toolbar theme until a swatch color arrives.
		applyToolbarColors(-1);
	}
	
	//---------------------------------------------------------------------------------------------
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Creates the two managed dialogs. showDialog reuses a created dialog until removeDialog
		// discards it, and onPrepareDialog runs before each showing.
		Dialog dialog = null;
		
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater factory = LayoutInflater.from(Audio365211.this);
				// Kept in a field so onPrepareDialog can fill the same views each time the dialog
				// shows.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				
				Dialog confirmDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton
				(
					android.R.string.ok,
					new DialogInterface.OnClickListener()
					{
						@Override
						//-------------------------------------------------------------------------
						public final void onClick(DialogInterface dialog, int which)
						{
							// Closing by OK or by cancel clears the flag, so the dialog is not
							// saved as showing and is not reopened after recreation.
							showingTrackInfo = false;
						}
					}
				)
				.setOnCancelListener
				(
					new DialogInterface.OnCancelListener()
					{
						@Override
						//-------------------------------------------------------------------------
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}
				)
				.create();
				
				dialog = confirmDialog;
				
				break;
			}
			
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the fetch with interruption and removes the dialog, so the next
				// showDialog builds a fresh one whose onPrepareDialog starts a new fetch. When no
				// task exists, nothing is cleared.
				progressDialog.setOnCancelListener
				(
					new DialogInterface.OnCancelListener()
					{
						@Override
						//-------------------------------------------------------------------------
						public final void onCancel(DialogInterface dialog)
						{
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrack = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					}
				);
				
				dialog = progressDialog;
				
				break;
			}
			
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		
		return (dialog);
	}
	
	//---------------------------------------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		
		// The share item is kept and always shown as an action, or removed when shareMenuVisible
		// is false.
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible)
		{
			MenuItem item = menu.findItem(R.id.share);

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		// The refresh item exists only when needsRefresh is set. Its reference is kept for the
		// spinner, and a spinner requested before the menu existed starts now.
		if (needsRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			
			if (refreshAnimating)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// Passes the inflater and menu to the base class's three-argument overload.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	//---------------------------------------------------------------------------------------------
	@Override
	protected void onDestroy()
	{
		// Clear task.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrack = null;
		audioService = null;

		super.onDestroy();
	}
	
	//---------------------------------------------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items not handled here, and cases that leave handled false, go to super.
		boolean handled = false;
		
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				// Always answers with the no_current_track message.
				Toast.makeText
				(
					Audio365211.this, R.string.no_current_track, Toast.LENGTH_LONG
				)
				.show();

				handled = true;
				break;
			}
			case R.id.refresh:
			{
				// Scroll position and player state are saved before the expansion replaces the
				// playlist.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			
			case R.id.share:
			{
				// The share text comes from the most specific source available. With a prepared
				// player it is listening_to of the now-playing text, unless that text equals the
				// no_track string, followed by a space and the URI when the current item is
				// remote; for example "Song" with a remote URI gives listening_to("Song") + " " +
				// URI. Without a prepared player but with a current row, formatTrackTitle is used.
				// An empty result falls back to listening_to of the app name.
				String shareText = "";

				if (audioService != null && audioService.isPrepared())
				{
					String nowPlaying = audioService.getNowPlayingText();
					
					if (nowPlaying != null && nowPlaying.length() > 0)
					{
						String unknownName = getString(R.string.no_track);
						boolean nowPlayingUnknown = nowPlaying.equals(unknownName);

						if (!nowPlayingUnknown)
						{
							shareText = getString(R.string.listening_to, nowPlaying);
						}
					}
					
					AudioItem nowPlayingItem = audioService.getCurrentItem();

					if (nowPlayingItem != null)
					{
						if (nowPlayingItem.isRemote())
						{
							String uri = nowPlayingItem.uri;

							if (shareText.length() > 0)
							{
								shareText += " ";
							}

							shareText += uri;
						}
					}
				}
				else
				if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareText = formatTrackTitle(playlist.getCurrentItem());
				}

				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, AnalyticsHelper.getAppName(this, sourceId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				
				handled = true;
				
				break;
			}
			
			case R.id.stop:
			{
				if (audioService != null)
				{
					// Stop goes through a service intent that uses the service's own stop action.
					startService(new Intent(audioService.getStopAction(), null, Audio365211.this, audioService.getClass()));
				}
				
				handled = true;
				
				break;
			}
			
			case R.id.shuffle_mode_off:
			{
				// The shuffle cases leave handled false, so super also receives these items after
				// the mode is set.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				
				break;
			}
			
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				
				break;
			}
			
			case R.id.repeat_mode_off:
			{
				// Repeat changes apply only when a playlist exists; otherwise super gets the item.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
		}
		
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				handled = true;
			}
		}
		
		return (handled);
	}
	
	//---------------------------------------------------------------------------------------------
	@Override
	public final void onItemClick(int index)
	{
		// Negative positions are ignored; any other row is played through playTrackAt.
		if (index < 0) return;
		
		playTrackAt(index);
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	//---------------------------------------------------------------------------------------------
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// Entries are only added for a valid row. Each item uses the action as group id and the
		// row as item id, which onContextItemSelected reads back.
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem audioItem = playlist.getItem(index);
			
			if (audioItem != null)
			{
				// The track info entry needs a real item; a null item still gets the other
				// entries, under a generic header.
				menu.setHeaderTitle(audioItem.title);
				menu.add
				(
					GROUP_TRACK_INFO, index, 0,
					R.string.audio_context_menu_track_info
				);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone is offered only on devices that report a phone type; setTrackAs repeats the
			// check.
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add
				(
					GROUP_SET_AS_RINGTONE, index, 0,
					R.string.audio_context_menu_ringtone
				);
			}

			if (notificationEnabled)
			{
				menu.add
				(
					GROUP_SET_AS_NOTIFICATION_SOUND, index, 0,
					R.string.audio_context_menu_notification_sound
				);
			}

			if (alarmEnabled)
			{
				menu.add
				(
					GROUP_SET_AS_ALARM_SOUND, index, 0,
					R.string.audio_context_menu_alarm_sound
				);
			}

			if (shareEnabled)
			{
				menu.add
				(
					GROUP_SHARE, index, 0,
					R.string.audio_context_menu_share
				);
			}
		}
	}
	
	//---------------------------------------------------------------------------------------------
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the playlist row set in onCreateItemContextMenu; -1 marks items that did
		// not come from that menu.
		int index = item.getItemId();
		
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}
		
		Intent intent = null;
		int actionType = item.getGroupId();
		
		switch (actionType)
		{
			case GROUP_TRACK_INFO:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						// The track must be stored before showDialog, because onPrepareDialog
						// reads pendingTrack to start the fetch.
						pendingTrack = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			
			case GROUP_SET_AS_RINGTONE:
			{
				if (ringtoneEnabled)
				{
					// Setting a system sound needs write-settings access. Without it the user is
					// sent to the settings screen, and the action resumes in onActivityResult.
					if (canWriteSettings())
					{
						setMediaAs(REQUEST_RINGTONE, index);
					}
					else
					{
						requestWriteSettings(REQUEST_RINGTONE, index);
					}
				}
				break;
			}
			
			case GROUP_SET_AS_NOTIFICATION_SOUND:
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						setMediaAs(REQUEST_NOTIFICATION_SOUND, index);
					}
					else
					{
						requestWriteSettings(REQUEST_NOTIFICATION_SOUND, index);
					}
				}
				break;
			}
			
			case GROUP_SET_AS_ALARM_SOUND:
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						setMediaAs(REQUEST_ALARM_SOUND, index);
					}
					else
					{
						requestWriteSettings(REQUEST_ALARM_SOUND, index);
					}
				}
				break;
			}
			
			case GROUP_SHARE:
			{
				if (shareEnabled)
				{
					// The share text is formatTrackTitle of the row, sent as plain text; a missing
					// playlist or item shows an error toast instead.
					if (playlist != null)
					{
						AudioItem listItem = playlist.getItem(index);

						if (listItem != null)
						{
							String title = formatTrackTitle(listItem);
							String shareText = title.length() == 0
							? getString(R.string.listening_to, AnalyticsHelper.getAppName(this, sourceId))
							: title;
							
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				
				break;
			}
			
			case GROUP_DOWNLOAD_AND_PLAY:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						// Builds a PendingIntent that starts AudioService's PLAY action for this
						// row. It carries the playlist id, the manager key prefix, the title when
						// non-empty, and a nested PendingIntent wrapping the playlist manager's
						// load intent for PLAYLIST_FILENAME. The two PendingIntents take different
						// request codes from PendingIntentIds.next().
						int pendingIntentId = PendingIntentIds.next();
						Playlist playlist = this.playlist;
						String trackTitle = audioItem.title;
						
						Intent playTrackIntent = new Intent
						(
							"com.garnonia.mccaradabrazil.audio.action.PLAY", null, Audio365211.this,
							AudioService.class
						);
						
						playTrackIntent.putExtra(EXTRA_TRACK_INDEX, index);
						playTrackIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
						
						if (playlist != null)
						{
							playTrackIntent.putExtra("com.garnonia.mccaradabrazil.extra.PLAYLIST_ID", playlist.id);
						}
						
						playTrackIntent.putExtra("com.garnonia.mccaradabrazil.extra.PLAYLIST_MANAGER_PREFIX", Audio365211_PlaylistManager.getKeyPrefix());
						
						if (trackTitle != null && !trackTitle.isEmpty())
						{
							playTrackIntent.putExtra("com.garnonia.mccaradabrazil.extra.TITLE", trackTitle);
						}
						
						Intent loadPlaylistIntent = Audio365211_PlaylistManager.createLoadIntent(Audio365211.this, PLAYLIST_FILENAME);
						
						playTrackIntent.putExtra
						(
							"com.garnonia.mccaradabrazil.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, PendingIntentIds.next(), loadPlaylistIntent, 0)
						);
						
						PendingIntent playTrackPendingIntent = PendingIntent.getService
						(
							this, pendingIntentId, playTrackIntent, 0
						);

						if (playTrackPendingIntent != null)
						{
							// A connected cache service queues the download together with the play
							// intent. Otherwise AudioCacheService is started with the download
							// action, the URI, auto-play set to true and the play intent.
							if (cacheService != null)
							{
								cacheService.enqueueDownload(audioItem.uri, false, true, playTrackPendingIntent);
							}
							else
							{
								// Let the cache service download the item and send the play intent.
								Intent intent1 = new Intent
								(
								    ACTION_CACHE_DOWNLOAD, null, Audio365211.this.getApplicationContext(),
								    AudioCacheService.class
								);

								intent1.putExtra(EXTRA_FROM_URI, audioItem.uri);
								intent1.putExtra(EXTRA_AUTOPLAY, true);
								intent1.putExtra
								(
									"com.garnonia.mccaradabrazil.extra.AUTOPLAY_INTENT", playTrackPendingIntent
								);

								startService(intent1);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				
				break;
			}

			case GROUP_DOWNLOAD:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);

					// Only cacheable items that are not live streams are downloaded.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.startDownload(audioItem.uri);
						}
						else
						{
							Intent intent1 = new Intent
							(
								ACTION_CACHE_DOWNLOAD, null,
								Audio365211.this.getApplicationContext(), AudioCacheService.class
							);

							intent1.putExtra(EXTRA_FROM_URI, audioItem.uri);
							intent1.putExtra(EXTRA_AUTOPLAY, false);

							startService(intent1);
						}
					}
				}

				break;
			}

			case GROUP_CANCEL_DOWNLOAD:
			{
				// Cancelling needs the connected cache service; without it nothing happens.
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			
			case GROUP_PLAY_TRACK:
			case GROUP_REPLAY_TRACK:
			{
				// Play and replay both start the row through playTrackAt.
				playTrackAt(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			
			case GROUP_PAUSE:
			{
				// Pause and stop act only when the service is on this playlist and the row is its
				// current one, so they never touch another playlist's playback. Auto-play is
				// turned off before the action is sent.
				if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);

					intent = new Intent(audioService.getPauseAction(), null, Audio365211.this, audioService.getClass());
					startService(intent);
				}
				
				break;
			}
			
			case GROUP_STOP:
			{
				if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);

					intent = new Intent(audioService.getStopAction(), null, Audio365211.this, audioService.getClass());
					startService(intent);
				}
				
				break;
			}

			case GROUP_RESET_POSITION:
			{
				// The current row is rewound in the player and its stored progress set to 0. Any
				// other row only has its stored progress reset, which needs the cache service. The
				// list is redrawn when something changed.
				boolean refreshRequired = false;
				
				if (audioService != null && playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (cacheService != null)
						{
							cacheService.setItemProgress(playlist.getUri(index), 0);
						}
						
						refreshRequired = true;
					}
					else
					if (cacheService != null)
					{
						cacheService.setItemProgress(playlist.getUri(index), 0);
						refreshRequired = true;
					}
					
					if (refreshRequired)
					{
						RecyclerView.Adapter adapter = playlistView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			}

			case GROUP_DELETE_CACHED:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null)
					{
						// Deletion goes to the connected service or, failing that, through a
						// DELETE intent carrying the URI.
						if (cacheService != null)
						{
							cacheService.deleteCache(audioItem.uri);
						}
						else
						{
							Intent intent1 = new Intent
							(
								"com.garnonia.mccaradabrazil.AudioCache.action.DELETE", null,
								Audio365211.this.getApplicationContext(), AudioCacheService.class
							);

							intent1.putExtra(EXTRA_FROM_URI, audioItem.uri);

							startService(intent1);
						}
					}
				}

				break;
			}
			
			default:
			{
				return super.onContextItemSelected(item);
			}
		}
		
		return (true);
	}
	
	//---------------------------------------------------------------------------------------------
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	//---------------------------------------------------------------------------------------------
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// The list position and player state are stored each time the screen leaves the
		// foreground, so refreshPlaylistView can scroll back later.
		savePlaybackState();
		
		retainingInstance = false;
	}
	
	//---------------------------------------------------------------------------------------------
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// Fills the info dialog from the trackInfo fields. The title falls back to
				// track_has_no_title. Artist, album, year, status and description each hide their
				// heading, separator and text when the value is null or empty, so only details
				// that exist are shown.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView;
					
					textView = ((TextView) trackInfoView.findViewById(R.id.title_text));
					
					if (textView != null)
					{
						textView.setText
						(
							trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString(R.string.track_has_no_title)
						);
					}
					
					final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					
					final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					final View albumLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					
					final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					final View yearLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					
					final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					
					final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							
							final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							
							if (scroll != null)
							{
								// The scroll is posted so that it runs after the dialog has laid
								// out the description; scrolling before layout would have no
								// content to move.
								scroll.post
								(
									new Runnable()
									{
										@Override
										//---------------------------------------------------------
										public final void run()
										{
											scroll.scrollTo(0, trackInfoScrollY);
										}
									}
								);
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
				
				break;
			}
			
			case DIALOG_GETTING_TRACK_INFO:
			{
				// Starts the fetch for pendingTrack. Live streams read the server status page,
				// assets read tags from the packaged file and other tracks read tags over HTTP.
				// Each path ends by showing DIALOG_TRACK_INFO.
				final AudioItem item = pendingTrack;
				
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// Streams: read the server status page.
						if (hasNewHtml(item.uri))
						{
							pendingTrack = item;

							HtmlFetchTask.DownloadListener2 listener = new HtmlFetchTask.DownloadListener2()
							{
								@Override
								//-----------------------------------------------------------------
								public void onResult(ShoutcastInfo info)
								{
									// A null result marks this URI as bad, so the next request for
									// it skips the fetch; the dialog still opens with the playlist
									// fields.
									if (info == null)
									{
										lastBadHtml = item.uri;
									}

									showTrackInfo(item, info);
								}
							};

							HtmlFetchTask htmlTask = new HtmlFetchTask(listener);
							trackInfoTask = htmlTask;
							htmlTask.execute(new String[] { item.uri });
						}
						else
						{
							// A URI that failed before opens the dialog at once with an empty
							// ShoutcastInfo.
							showTrackInfo(item, ShoutcastInfo.empty());
						}
						
						break;
					}
					
					pendingTrack = item;

					DialogCallback listener = new DialogCallback()
					{
						@Override
						//-------------------------------------------------------------------------
						public void onTrackInfo(TrackInfo tags)
						{
							// Unreadable tags (null) show the playlist's own fields.
							final TrackInfo info = tags != null ? tags : new TrackInfo();
							// The fetch is over, so nothing is left to cancel or to save as
							// pending.
							trackInfoTask = null;
							pendingTrack = null;

							if (handler != null)
							{
								handler.post
								(
									new Runnable()
									{
										@Override
										//---------------------------------------------------------
										public void run()
										{
											// The progress dialog is removed before the info
											// dialog is shown. A non-empty tag title is used,
											// otherwise the playlist title. The description always
											// comes from the playlist, and the status text is
											// empty for files.
											removeDialog(DIALOG_GETTING_TRACK_INFO);

											trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
											trackInfoAlbum = info.album;
											trackInfoArtist = info.artist;
											trackInfoYear = info.year;
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;

											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									}
								);
							}
						}
					};

					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;

						try
						{
							String trackUri = item.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							// Asset paths get the playlist folder as prefix when it is non-empty.
							// Example: folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; an
							// empty or null folder leaves "a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + trackUri : trackUri;

							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the dialog still opens, showing only
							// the playlist's title and description.
							e.printStackTrace();
							
							trackInfoTask = null;
							pendingTrack = null;

							if (handler != null)
							{
								handler.post
								(
									new Runnable()
									{
										@Override
										//-------------------------------------------------
										public void run()
										{
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											showTrackInfo(item, ShoutcastInfo.empty());
										}
									}
								);
							}
						}
						
						break;
					}
					
					// Read the tags from the remote file.
					HttpInfoTask httpTask = new HttpInfoTask(listener);
					trackInfoTask = httpTask;
					httpTask.execute(new String[] { item.uri });
				}
				else
				{
					// With no pending track, as when a progress dialog is restored without one,
					// the progress dialog is just removed.
					if (handler != null)
					{
						handler.post
						(
							new Runnable()
							{
								@Override
								//-----------------------------------------------------------------
								public void run()
								{
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							}
						);
					}
				}
				break;
			}
		}
	}
	
	//---------------------------------------------------------------------------------------------
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the stored shuffle and repeat modes each time the
		// menu is shown; any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			
			if (subMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int idMenuItem = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
				? R.id.shuffle_mode_off
				: R.id.shuffle_mode_on;
				
				MenuItem subMenuItem = subMenu.findItem(idMenuItem);
				
				if (subMenuItem != null) subMenuItem.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();

			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int idMenuItem;

				switch (repeatMode)
				{
					case ONE_TRACK:
					{
						idMenuItem = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS:
					{
						idMenuItem = R.id.repeat_mode_all;
						break;
					}

					default:
					{
						idMenuItem = R.id.repeat_mode_off;
						break;
					}
				}

				MenuItem subMenuItem = subMenu.findItem(idMenuItem);

				if (subMenuItem != null)
				{
					subMenuItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	//---------------------------------------------------------------------------------------------
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Maps a storage permission grant for codes 1 to 3 to setTrackAs, using the row held in
		// pendingPermissionType. A refused or empty result does nothing, and the pending values
		// are cleared in every case.
		switch (requestCode)
		{
			case REQUEST_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAs(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			
			case REQUEST_NOTIFICATION_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAs(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			
			case REQUEST_ALARM_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAs(pendingPermissionType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		
		pendingRequestCode = -1;
		pendingPermissionType = -1;
	}
	
	//---------------------------------------------------------------------------------------------
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// For expandable playlists, returning to the screen resets the ads and refreshes from the
		// manager: an EXPANDED status expands again, a SAVED status loads the saved file with a
		// one-day maximum age, and any other status changes nothing.
		if (playlistExpandable)
		{
			AdManager.reset();
			
			PlaylistStatus status = Audio365211_PlaylistManager.getStatus(this);
			
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(MAX_AGE_MILLIS);
			}
		}
	}

	//---------------------------------------------------------------------------------------------
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	//---------------------------------------------------------------------------------------------
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	//---------------------------------------------------------------------------------------------
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}

	//---------------------------------------------------------------------------------------------
	/**
	 * Called to retrieve per-instance state from an activity before being killed
	 * so that the state can be restored in {@link #onCreate(Bundle)} or
	 * {@link #onRestoreInstanceState} (the {@link Bundle} populated by this method
	 * will be passed to both).
	 *
	 * @param outState Bundle in which to place your saved state.
	 *
	 * @see #onCreate
	 * @see #onRestoreInstanceState
	 * @see #onPause
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Save fetching task.
		if (pendingTrack != null)
		{
			// A fetch in progress is saved as its track, so onCreate marks track info as pending.
			outState.putParcelable(EXTRA_GETTING_TRACK_INFO, pendingTrack);
		}
		
		outState.putString(EXTRA_LAST_BAD_HTML, lastBadHtml);
		
		// Save track info dialog state.
		outState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
		
		// The scroll offset is read from the live dialog only when it is showing; otherwise no
		// scroll entry is written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			
			if (scroll != null)
			{
				trackInfoScrollY = scroll.getScrollY();
				outState.putInt(EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		
		outState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		
		// Save progress wheel state.
		outState.putBoolean(EXTRA_START_PROGRESS_ACTION, refreshAnimating);
		
		// Save last refresh action state.
		outState.putBoolean(EXTRA_NEED_REFRESH_ACTION, needsRefresh);
		
		// Save if the playlist is expandable.
		outState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		
		// Save status text.
		outState.putString(EXTRA_STATUS_TEXT, statusText);
	}
	
	//---------------------------------------------------------------------------------------------
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Read again on every start, so a changed preference takes effect.
		playbackMode = PodcastPreferences.getPlayerType(this);
		
		// Binds only when the service is neither bound nor already requested. BIND_AUTO_CREATE
		// creates the service if needed, and onServiceConnected completes the setup.
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;

			Intent audioIntent = new Intent("com.garnonia.mccaradabrazil.audio.action.START", null, Audio365211.this, AudioService.class);

			audioIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered once per start and set to null in onStop, so the null check
		// here means "not registered".
		if (audioServiceReceiver == null)
		{
			// Player broadcasts: state, now-playing text, position, track change and error.
			IntentFilter filter = new IntentFilter("com.garnonia.mccaradabrazil.broadcast.STATE_CHANGED");
			
			filter.addAction("com.garnonia.mccaradabrazil.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.garnonia.mccaradabrazil.broadcast.POSITION_CHANGED");
			filter.addAction("com.garnonia.mccaradabrazil.broadcast.TRACK_CHANGED");
			filter.addAction("com.garnonia.mccaradabrazil.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null)
		{
			// Results from SetRingtoneService.
			IntentFilter filter = new IntentFilter("com.garnonia.mccaradabrazil.SetRingtoneService.RINGTONE_SET");
			
			filter.addAction("com.garnonia.mccaradabrazil.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null)
		{
			// Outcomes of the playlist manager's load, save and expand actions.
			IntentFilter filter = new IntentFilter("com.garnonia.mccaradabrazil.Audio365211.PlaylistManager.broadcast.PLAYLIST_LOADED");
			
			filter.addAction("com.garnonia.mccaradabrazil.Audio365211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.garnonia.mccaradabrazil.Audio365211.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.garnonia.mccaradabrazil.Audio365211.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.garnonia.mccaradabrazil.Audio365211.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			
			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Controls are redrawn from the current service state, which shows as idle until the
		// service connects.
		updatePlaybackUi();
	}

	//---------------------------------------------------------------------------------------------
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// An expandable playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio365211_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbinding resets both flags, so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			
			playlistReceiver = null;
		}
		
		// Dropping these views forces a fresh lookup. progressUpdater stops posting because
		// seekBar is null, and the blink and refresh spinner are stopped.
		trackTitleView = null;
		seekBar = null;
		
		stopBlinking();
		stopRefreshAnimation();
	}

	//---------------------------------------------------------------------------------------------
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	//---------------------------------------------------------------------------------------------
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	//---------------------------------------------------------------------------------------------
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			Playlist.ShuffleMode shuffleMode;
			Playlist.RepeatMode repeatMode;

			switch (view.getId())
			{
				case R.id.play:
				{
					// Play first hands this playlist to the service, then sends the play action
					// with the current row, or 0 when there is no playlist.
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
						Intent intent = new Intent(audioService.getPlayAction(), null, Audio365211.this, audioService.getClass());
						intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra(EXTRA_PLAYER_TYPE, 0);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
					}

					break;
				}

				case R.id.pause:
				{
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getPauseAction(), null, Audio365211.this, audioService.getClass());
						startService(intent);
					}

					break;
				}

				case R.id.stop:
				{
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getStopAction(), null, Audio365211.this, audioService.getClass());
						startService(intent);
					}

					break;
				}

				case R.id.prev:
				{
					// When the service is on this playlist, prev and next go to the service;
					// otherwise only the local cursor moves and the list is redrawn.
					if (isPlayingPlaylist())
					{
						Intent intent = new Intent(audioService.getPreviousAction(), null, Audio365211.this, audioService.getClass());
						startService(intent);
					}
					else
					if (playlist != null)
					{
						playlist.previous();
						
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					break;
				}

				case R.id.next:
				{
					if (isPlayingPlaylist())
					{
						Intent intent = new Intent(audioService.getNextAction(), null, Audio365211.this, audioService.getClass());
						startService(intent);
					}
					else
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = playlistView.getAdapter();
						
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					break;
				}

				case R.id.indicator_shuffle:
				{
					shuffleMode = getShuffleMode();

					// Tapping the shuffle icon toggles between SEQUENTIAL and SHUFFLE and shows a
					// toast.
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}

					break;
				}

				case R.id.indicator_repeat:
				{
					repeatMode = getRepeatMode();

					// Tapping the repeat icon cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and
					// announces each new mode.
					switch (repeatMode)
					{
						case OFF:
						{
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						}

						case ONE_TRACK:
						{
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						}

						case ALL_TRACKS:
						{
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						}
					}

					break;
				}
			}
		}
	}
	
	//---------------------------------------------------------------------------------------------
	private void startBlinking()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}

	//---------------------------------------------------------------------------------------------
	private void updateIndicators()
	{
		// The icons follow the stored modes, not the playlist's fields.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	//---------------------------------------------------------------------------------------------
	private void resetProgress()
	{
		if (seekBar == null)
		{
			// The seek bar may have been cleared by onStop, so it is looked up again.
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		
		setCurrentTime("0:00");
	}

	//---------------------------------------------------------------------------------------------
	private void startRefreshAnimation()
	{
		// If the refresh item exists, its action view is expanded and refreshAnimating stays
		// false. If it does not, refreshAnimating is set to true as a request that
		// onCreateOptionsMenu fulfils once the item exists.
		boolean progressing = true;
		
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			progressing = false;
		}
		
		refreshAnimating = progressing;
	}
	
	//---------------------------------------------------------------------------------------------
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			// Collapses the action view if present and drops any pending request.
			MenuItemCompat.collapseActionView(refreshItem);
		}
		
		refreshAnimating = false;
	}
	
	//---------------------------------------------------------------------------------------------
	private SharedPreferences getPrefs()
	{
		// Named file used by any code that opens PREFS_NAME; it is separate from getPreferences,
		// which savePlaybackState and refreshPlaylistView use.
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		return (prefs);
	}

	//---------------------------------------------------------------------------------------------
	private void updatePlaybackUi()
	{
		// Redraws the controls from the service. With no service, or with another playlist
		// playing, everything is reset to idle. Otherwise the seek bar takes the duration,
		// position and a seek listener, and the progress poll starts while the player plays.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if (seekBar != null)
		{
			if (audioService == null || !isPlayingPlaylist())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				
				// Reset time.
				setCurrentTime("0:00");
				setTotalTime("0:00");
				
				// Reset track title.
				setTrackTitle(getString(R.string.no_track));
				
				stopBlinking();
				
				final RecyclerView.Adapter adapter = playlistView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());

					// Update title if needed.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						// The title is refreshed from the service when it may be stale: no cached
						// title view, no status, or the no_track text.
						String nowPlaying = audioService.getNowPlayingText();
						setTrackTitle(nowPlaying);
					}
					
					int seekPosition = audioService.getCurrentPosition();
					String currentTime;
					
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						currentTime = TimeFormatter.format(seekPosition);
					}
					else
					{
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					
					setCurrentTime(currentTime);
					
					int seekDuration = audioService.getDuration();
					// A duration of -1 shows 0:00.
					setTotalTime(seekDuration != -1 ? TimeFormatter.format(seekDuration) : "0:00");

					if (audioService.isPlaying())
					{
						// Starts the progress poll chain.
						seekBar.postDelayed(progressUpdater, REFRESH_INTERVAL);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				
				seekBar.setOnSeekBarChangeListener
				(
					new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						//-------------------------------------------------------------------------
						public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
							// Only user drags move the player, and only while it plays this
							// playlist; the time label follows the thumb either way.
							if (fromUser && audioService != null)
							{
								if (isPlayingPlaylist())
								{
									audioService.seekTo(progress);
								}

								String currentTime = TimeFormatter.format(progress);
								setCurrentTime(currentTime);
							}
						}
						
						@Override
						//-------------------------------------------------------------------------
						public final void onStartTrackingTouch(SeekBar seekBar)
						{
						}
						
						@Override
						//-------------------------------------------------------------------------
						public final void onStopTrackingTouch(SeekBar seekBar)
						{
						}
					}
				);
				
				// The button state comes from isPlaying, which updatePlayPauseButtons further
				// limits to this playlist.
				boolean playerActive = audioService.isPlaying();
				updatePlayPauseButtons(playerActive);
			}
		}
	}

	//---------------------------------------------------------------------------------------------
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// -1 from the layout manager, as when no row is fully visible, is stored as 0.
			int firstViewIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstViewIndex == -1) firstViewIndex = 0;
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				
				if (editor != null)
				{
					editor.putInt(PREF_LIST_INDEX, firstViewIndex);
					
					if (playlist != null)
					{
						editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					
					// commit writes synchronously before returning.
					editor.commit();
				}
			}
		}
	}

	//---------------------------------------------------------------------------------------------
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
	{
		// Only SHUFFLE reorders the local list; SEQUENTIAL changes the mode field alone.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();

				RecyclerView.Adapter adapter = playlistView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		
		if (audioPlaylist != null)
		{
			audioPlaylist.shuffleMode = shuffleMode;
			
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's list is shuffled only if its order differs from the local list.
				// When both are the same instance, the local shuffle has already reordered it, so
				// it is not shuffled a second time.
				if (playlist == null || !audioPlaylist.hasSameOrder(playlist))
				{
					audioPlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(shuffleMode);
		
		SharedPreferences prefs = getPrefs();
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				// The mode is stored so getShuffleMode, and playlists later built in onCreate or
				// expandPlaylist, use it.
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	//---------------------------------------------------------------------------------------------
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		// Update current playlist and audio service playlist.
		if (audioService != null)
		{
			// Repeat mode is set on both the service and the local playlist, then stored under
			// PREF_REPEAT_MODE.
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIndicator(repeatMode);
		
		SharedPreferences prefs = getPrefs();
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}
	
	//---------------------------------------------------------------------------------------------
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause is shown and play hidden only when the caller says playing and the service is on
		// this playlist; in every other case play is shown.
		isPlaying = (isPlaying && isPlayingPlaylist());

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	//---------------------------------------------------------------------------------------------
	private void stopBlinking()
	{
		// Stops only when the label exists, then forces it visible so stopping never leaves it
		// hidden halfway through a blink.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	//---------------------------------------------------------------------------------------------
	private void applyToolbarColors(int baseColor)
	{
		// -1 means: take the text color from the toolbar theme.
		if (baseColor == -1)
		{
			// A zero theme id means the toolbar_theme attribute is not set, and primaryColor keeps
			// its previous value.
			int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

			if (theme != 0)
			{
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		}
		else
		{
			primaryColor = baseColor;
		}
		
		// The secondary color, used for the inactive shuffle and repeat icons, equals primaryColor
		// unless the theme derives one from it.
		secondaryColor = primaryColor;
		
		int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

		if (theme != 0)
		{
			secondaryColor
			= ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
		}
		
		ImageView imageView;
		int id;
		
		id = R.id.play;
		imageView = (ImageView) findViewById(id);
		
		if (imageView != null)
		{
			// Buttons and labels take primaryColor; the two mode icons take secondaryColor and are
			// tinted again by updateRepeatIndicator and updateShuffleIndicator when active.
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		id = R.id.pause;
		imageView = (ImageView) findViewById(id);
		
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		id = R.id.track_title;
		TextView titleView = (TextView) findViewById(id);
		
		if (titleView != null)
		{
			titleView.setTextColor(primaryColor);
		}

		id = R.id.time_current;
		titleView = (TextView) findViewById(id);

		if (titleView != null)
		{
			titleView.setTextColor(primaryColor);
		}
		
		id = R.id.prev;
		imageView = (ImageView) findViewById(id);
		
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		id = R.id.next;
		imageView = (ImageView) findViewById(id);
		
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		id = R.id.indicator_shuffle;
		imageView = (ImageView) findViewById(id);
		
		if (imageView != null)
		{
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		id = R.id.indicator_repeat;
		imageView = (ImageView) findViewById(id);
		
		if (imageView != null)
		{
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		id = R.id.time_total;
		titleView = (TextView) findViewById(id);

		if (titleView != null)
		{
			titleView.setTextColor(primaryColor);
		}
	}
	
	//---------------------------------------------------------------------------------------------
	private String formatTrackTitle(AudioItem audioItem)
	{
		// Builds the share line for an item. A titled item becomes the title, then artist, album
		// and year in parentheses separated by commas with empty parts skipped, then a space and
		// the URI when remote. Example: "Song", artist "Band", no album, year "1999", local file
		// gives "Song (Band, 1999)". An untitled item uses its URI. The result is always wrapped
		// in the listening_to string.
		String trackTitle = "";
		
		if (audioItem != null)
		{
			String title = audioItem.title;
			
			if (title != null && title.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					
					if (hasArtist)
					{
						title += artist;
						
						if (hasAlbum)
						{
							title += ", " + album;
						}

						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else
					{
						if (hasAlbum)
						{
							title += album;
							
							if (hasYear)
							{
								title += ", " + year;
							}
						}
						else
						{
							if (hasYear)
							{
								title += year;
							}
						}
					}

					title += ")";
				}
				
				boolean hasUri = audioItem.isRemote();
				String uri = audioItem.uri;
				
				if (hasUri)
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					
					title += uri;
				}
				
				trackTitle += title;
			}
			else
			{
				String uri = audioItem.uri;
				
				if (uri != null && uri.length() > 0)
				{
					trackTitle += audioItem.uri;
				}
			}
		}
		
		trackTitle = getString(R.string.listening_to, trackTitle);
		
		return (trackTitle);
	}

	//---------------------------------------------------------------------------------------------
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		
		if (view != null)
		{
			switch (repeatMode)
			{
				// OFF uses the plain icon tinted secondaryColor; ONE_TRACK uses the repeat-one
				// icon tinted primaryColor; ALL_TRACKS uses the plain icon tinted primaryColor.
				case OFF:
				{
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ONE_TRACK:
				{
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ALL_TRACKS:
				{
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
	
	//---------------------------------------------------------------------------------------------
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		
		if (button != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				// SHUFFLE only changes the tint and keeps the current drawable.
				case SHUFFLE:
				{
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	//---------------------------------------------------------------------------------------------
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		
		if (prefs != null)
		{
			// The stored enum name is used, with OFF as default; a stored name that matches no
			// constant makes valueOf throw IllegalArgumentException.
			repeatMode
			= Playlist.RepeatMode.valueOf
			(
				prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name())
			);
		}
		
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else
			if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return (repeatMode);
	}

	//---------------------------------------------------------------------------------------------
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		
		if (prefs != null)
		{
			// Same scheme as getRepeatMode, defaulting to SEQUENTIAL.
			shuffleMode
			= Playlist.ShuffleMode.valueOf
			(
				prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())
			);
		}
		
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else
			if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return (shuffleMode);
	}
	
	//---------------------------------------------------------------------------------------------
	private void setTotalTime(String time)
	{
		// Label views are looked up on first use and then cached.
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}
	
	//---------------------------------------------------------------------------------------------
	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}
	
	//---------------------------------------------------------------------------------------------
	private void playTrackAt(int position)
	{
		// Moves the local cursor to the row, then asks the service to play it from this playlist.
		// Nothing is sent when the adapter has no item at that position or no service is
		// connected.
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		AudioItem audioItem = null;
		PlaylistAdapter audioAdapter = (PlaylistAdapter) playlistView.getAdapter();

		if (audioAdapter != null)
		{
			audioItem = (AudioItem) audioAdapter.getItem(position);
		}

		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);

			// Notify the audio service to play new track.
			Intent intent = new Intent
			(
				audioService.getPlayAction(), null, Audio365211.this,
				audioService.getClass()
			);

			// The play intent carries the row. trackTitleView is cleared so updatePlaybackUi
			// refreshes the title from the service.
			intent.putExtra(EXTRA_TRACK_INDEX, position);
			startService(intent);

			trackTitleView = null;
			
			// If the connection dropped, the same intent is used to bind again, and
			// onServiceConnected redraws the controls instead.
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			
			updatePlaybackUi();
		}
	}

	//---------------------------------------------------------------------------------------------
	private void setTrackTitle(String title)
	{
		// The status text is kept even when the view is missing, so it can be saved and applied
		// later.
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}
	
	//---------------------------------------------------------------------------------------------
	private void savePlaylist()
	{
		Intent saveIntent = new Intent
		(
			"com.garnonia.mccaradabrazil.Audio365211.PlaylistManager.action.SAVE", null, Audio365211.this,
			Audio365211_PlaylistManager.class
		);
		
		// The current playlist is put into the manager through setLoadedPlaylist before the SAVE
		// action starts, and the file name goes with the intent.
		saveIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
		
		Audio365211_PlaylistManager.setLoadedPlaylist(playlist);
		
		startService(saveIntent);
	}

	//---------------------------------------------------------------------------------------------
	private void loadPlaylist(long maxAge)
	{
		Intent loadIntent = new Intent
		(
			"com.garnonia.mccaradabrazil.Audio365211.PlaylistManager.action.LOAD", null, Audio365211.this,
			Audio365211_PlaylistManager.class
		);
		
		loadIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter triggers
		// expansion.
		loadIntent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}
	
	//---------------------------------------------------------------------------------------------
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent
		(
			"com.garnonia.mccaradabrazil.Audio365211.PlaylistManager.action.EXPAND", null, getApplicationContext(),
			Audio365211_PlaylistManager.class
		);
		
		// The manager receives an empty playlist with path, source, modes and owner, plus the ids
		// of the four resource arrays to expand from. The expanded list is saved afterwards, and
		// PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops the spinner.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

		builder.path = PLAYLIST_PATH;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		
		builder.ownerClassName = this.getClass().getName();
		
		Audio365211_PlaylistManager.setLoadedPlaylist(builder.build());
		
		expandIntent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.FILES_RES_ID", R.array.Audio365211_track_files);
		expandIntent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio365211_track_titles);
		expandIntent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio365211_track_descriptions);
		expandIntent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio365211_track_types);
		expandIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
		expandIntent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(expandIntent);
		
		startRefreshAnimation();
	}

	//---------------------------------------------------------------------------------------------
	private void refreshPlaylistView()
	{
		if (playlistView == null)
		{
			return;
		}

		// The adapter is created once and afterwards only handed the new playlist, so reloads keep
		// the same adapter.
		if (playlistView.getAdapter() == null)
		{
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio365211));
		}
		else
		{
			PlaylistAdapter audioAdapter = (PlaylistAdapter) playlistView.getAdapter();

			if (audioAdapter != null)
			{
				audioAdapter.setPlaylist(this.playlist);
			}
		}

		// Scroll to the last position.
		SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
		
		if (preferences != null)
		{
			// Scrolls to the row stored by savePlaybackState, or to row 0.
			int scrollToPosition = preferences.getInt(PREF_LIST_INDEX, 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(scrollToPosition);
			}
		}
		
		// Once both the playlist and the service exist, the auto-play rules of the connection
		// callback apply; here a pending auto-play also plays row 0 only when the player is
		// stopped or paused on another playlist.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist))
				{
					playTrackAt(autoPlayTrack);
				}

				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else
			if (autoPlayPending)
			{
				boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist))
				{
					playTrackAt(0);
				}

				autoPlayPending = false;
			}
		}
	}
	
	//---------------------------------------------------------------------------------------------
	private boolean isPlayingPlaylist()
	{
		// True only with a connected service whose playlist isSamePlaylist ours; many actions and
		// broadcasts depend on it.
		boolean isPlayingPlaylist = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
		return (isPlayingPlaylist);
	}
	
	//---------------------------------------------------------------------------------------------
	private boolean hasTelephony()
	{
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
		// none.
		boolean hasNoTelephony = false;
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
		
		if (telephonyManager != null)
		{
			hasNoTelephony = (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
		}
		
		return (!hasNoTelephony);
	}

	//---------------------------------------------------------------------------------------------
	private boolean canWriteSettings()
	{
		boolean canWrite;

		// Before API 23 write-settings access is granted at install time, so it counts as
		// available.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		else
		{
			canWrite = true;
		}

		return (canWrite);
	}

	//---------------------------------------------------------------------------------------------
	private void setMediaAs(int requestCode, int index)
	{
		// Records the request so a permission or settings result can resume it. Without storage
		// permission it either shows a rationale dialog first or asks directly, using requestCode
		// as the permission request code, and returns; a grant continues in
		// onRequestPermissionsResult. With permission it calls setTrackAs at once and clears the
		// pending values.
		pendingRequestCode = requestCode;
		pendingPermissionType = index;
		
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showConfirmDialog
				(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						//-------------------------------------------------------------------------
						public final void onClick(DialogInterface dialog, int which)
						{
							// OK requests the permission; Cancel clears the pending request.
							if (which == DialogInterface.BUTTON_POSITIVE)
							{
								ActivityCompat.requestPermissions
								(
									Audio365211.this,
									new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
									pendingRequestCode
								);
							}
							else
							{
								pendingRequestCode = -1;
								pendingPermissionType = -1;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						//-------------------------------------------------------------------------
						public final void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingPermissionType = -1;
						}
					}
				);
				
				return;
			}
			
			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
			
			return;
		}
		
		switch (requestCode)
		{
			case REQUEST_RINGTONE:
			{
				setTrackAs(index, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			
			case REQUEST_NOTIFICATION_SOUND:
			{
				setTrackAs(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			
			case REQUEST_ALARM_SOUND:
			{
				setTrackAs(index, RingtoneManager.TYPE_ALARM);
				break;
			}
		}
		
		pendingRequestCode = -1;
		pendingPermissionType = -1;
	}

	//---------------------------------------------------------------------------------------------
	private void requestWriteSettings(int requestCode, int index)
	{
		// Stores the request, then on OK opens the system screen that grants this package
		// write-settings access; the answer arrives in onActivityResult under
		// REQUEST_WRITE_SETTINGS. Cancel or back clears the pending request.
		pendingRequestCode = requestCode;
		pendingPermissionType = index;
		
		showConfirmDialog
		(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				//---------------------------------------------------------------------------------
				public final void onClick(DialogInterface dialog, int which)
				{
					if (which == DialogInterface.BUTTON_POSITIVE)
					{
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.garnonia.mccaradabrazil"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					}
					else
					{
						pendingRequestCode = -1;
						pendingPermissionType = -1;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				//---------------------------------------------------------------------------------
				public final void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingPermissionType = -1;
				}
			}
		);
	}

	//---------------------------------------------------------------------------------------------
	private void setTrackAs(int index, int ringtoneType)
	{
		// Checks, in order, that external storage is mounted, a playlist exists, the row is valid,
		// the item is not a live stream and, for ringtones, that the device has telephony; each
		// failure shows a toast. An item that passes is sent with the playlist folder and ringtone
		// type to SetRingtoneService, whose results are broadcast to SetRingtoneReceiver.
		if (!"mounted".equals(Environment.getExternalStorageState()))
		{
			Toast.makeText
			(
				this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG
			)
			.show();
			
			return;
		}
		
		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		
		AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
		
		if (audioItem == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		
		if (audioItem.type.isLiveStream())
		{
			Toast.makeText
			(
				this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG
			)
			.show();
			
			return;
		}
		
		if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.garnonia.mccaradabrazil.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.garnonia.mccaradabrazil.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.garnonia.mccaradabrazil.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	//---------------------------------------------------------------------------------------------
	private String getRingtoneTypeName(int ringtoneType)
	{
		int resourceId;
		
		// Only the three RingtoneManager types are accepted; any other value throws.
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				resourceId = R.string.ringtone;
				break;
			}
			
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				resourceId = R.string.notification_sound;
				break;
			}
			
			case RingtoneManager.TYPE_ALARM:
			{
				resourceId = R.string.alarm_sound;
				break;
			}
			
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		
		return getString(resourceId);
	}

	//---------------------------------------------------------------------------------------------
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// One Toast is created and reused, so repeated mode changes update the same toast.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	//---------------------------------------------------------------------------------------------
	private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// OK and Cancel share one listener, which tells them apart by which; back or an outside
		// touch goes to cancelListener.
		AlertDialog.Builder helper = new AlertDialog.Builder(this);

		helper.setMessage(prompt)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create().show();
	}

	//---------------------------------------------------------------------------------------------
	private boolean hasNewHtml(String url)
	{
		boolean hasNewHtml;
		
		// False for a null URI or for the URI that last failed; any other URI is fetched.
		hasNewHtml = url != null && !url.equals(lastBadHtml);
		
		return (hasNewHtml);
	}

	//---------------------------------------------------------------------------------------------
	private boolean isCachedFilePresent(String localFile)
	{
		// True only with a connected cache service and a non-empty name whose local path exists.
		return cacheService != null && localFile != null && localFile.length() > 0
			&& new File(cacheService.getLocalPath(localFile)).exists();
	}

	//---------------------------------------------------------------------------------------------
	private void setTrackInfo(AudioItem item, ShoutcastInfo info)
	{
		String shoutcastText;
		
		// ShoutcastInfo.empty() is compared by reference, so only that shared instance counts as
		// no data. A non-empty stream title follows the item title after two line breaks: item
		// "Radio" and stream title "Song" give "Radio", a blank line, then "Song". The status
		// block has five lines: online or offline (status 0 is offline), current and unique
		// listeners, peak, maximum and bitrate.
		if (info != null && info != ShoutcastInfo.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			
			trackInfoTitle = info.getTitle().length() > 0
			? item.title + lineSeparator + lineSeparator + info.getTitle()
			: item.title;
			
			shoutcastText = new StringBuilder()
			.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
			.append(lineSeparator)
			.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
			.append(lineSeparator)
			.append(getString(R.string.metadata_peak_listeners, info.peakListeners))
			.append(lineSeparator)
			.append(getString(R.string.metadata_max_listeners, info.maxListeners))
			.append(lineSeparator)
			.append(getString(R.string.metadata_bitrate, info.bitrate))
			.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year do not apply to streams and are cleared.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	//---------------------------------------------------------------------------------------------
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		// Clears the fetch state at once, so onSaveInstanceState no longer saves a pending track,
		// then posts the switch to the info dialog to the handler.
		trackInfoTask = null;
		pendingTrack = null;
		
		if (handler != null)
		{
			handler.post
			(
				new Runnable()
				{
					@Override
					//-----------------------------------------------------------------------------
					public final void run()
					{
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						setTrackInfo(item, info);
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
						hasNewHtml(item.uri);
					}
				}
			);
		}
	}

	//---------------------------------------------------------------------------------------------
	static void clearTrackInfo(Audio365211 activity)
	{
		// The fetch is over: no task to cancel and no track to resume after recreation.
		activity.trackInfoTask = null;
		activity.pendingTrack = null;
	}

	//---------------------------------------------------------------------------------------------
	static void updateTrackInfoFields(Audio365211 activity)
	{
		// New fields are shown from the top of the dialog.
		activity.trackInfoScrollY = 0;
	}

	//---------------------------------------------------------------------------------------------
	static void prepareTrackInfoDialog(Audio365211 activity)
	{
		// Nothing to do: onPrepareDialog fills the dialog from the fields when it is shown.
	}

	//---------------------------------------------------------------------------------------------
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Hands a newly loaded or expanded playlist to the service without losing the track it is
		// on. If the service's playlist is a different instance but isSamePlaylist the new one, the
		// current track is carried across. It first tries the service's own current index. If that
		// index no longer points at the player's item, it looks the item up in the new list, then
		// by URI. If the service is playing an unrelated playlist, the method returns early and
		// the service keeps it.
		if (audioService != null && newPlaylist != null)
		{
			Playlist audioPlaylist = audioService.getPlaylist();

			if (audioPlaylist != null)
			{
				Playlist.ensureLoaded();

				// A service playlist that matches the activity's field, which the receiver has
				// already set to newPlaylist, needs no index carried over.
				if (!audioPlaylist.matches(playlist))
				{
					if (!audioPlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					
					int itemIndex = audioPlaylist.getCurrentIndex();
					
					// The service's own index is kept when it still points at the player's item;
					// otherwise the item is searched for in the new list by identity and then by
					// URI, and -1 means not found.
					if (itemIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(itemIndex), audioService.getCurrentItem()))
					{
						AudioItem playerItem = audioService.getCurrentItem();
						
						if (playerItem != null)
						{
							itemIndex = newPlaylist.indexOf(playerItem);
							
							if (itemIndex == -1)
							{
								itemIndex = newPlaylist.indexOfUri(playerItem.uri);
							}
						}
						else
						{
							itemIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(itemIndex))
					{
						newPlaylist.setCurrentIndex(itemIndex);
					}
				}
				
				// The new playlist takes the player's state, so the rows show it.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	//---------------------------------------------------------------------------------------------
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute; doInBackground reads the playlist and both services through
		 * it.
		 */
		Audio365211 activity;

		@Override
		//-----------------------------------------------------------------------------------------
		protected final Object doInBackground(Object[] params)
		{
			// Reconciles cache records with files on disk and with the player. With a player: a
			// downloaded flag whose file is gone is cleared, a DOWNLOADED state becomes the flag
			// or is reset to NONE, queued items start downloading when allowed, PLAYING or
			// STREAMING on other tracks becomes STOPPED, and the current track takes the player's
			// state. Without a player only the file checks run. The result says whether rows need
			// redrawing.
			Playlist playlist = activity.playlist;
			boolean dataSetChanged = false;
			
			// Sync cache with current playlist, if any.
			if (playlist != null && activity.cacheService != null)
			{
				boolean canUseStorage = NetworkUtils.canUseStorage();
				boolean canDownload = NetworkUtils.canDownload();

				if (activity.audioService != null)
				{
					boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, the current item is
					// AudioItem.empty(), so no row matches as current.
					AudioItem playerItem = (isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

					// Iterate items in playlist.
					int itemCount = activity.playlist.size();

					// The loop stops early once the task is cancelled.
					for (int i = 0; i < itemCount && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem != null)
						{
							String trackUri = audioItem.uri;
							boolean isCurrentTrack = audioItem.isSameAs(playerItem);

							if (activity.cacheService.hasItem(trackUri))
							{
								CacheItem item = activity.cacheService.getCacheItem(trackUri);

								if (item.downloaded)
								{
									// Check if local file is present.
									if (!(canUseStorage && activity.isCachedFilePresent(item.fileName)))
									{
										activity.cacheService.setItemDownloaded(trackUri, false);
										dataSetChanged = true;
									}
								}
								else
								if (item.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (canUseStorage && activity.isCachedFilePresent(item.fileName))
									{
										activity.cacheService.setItemDownloaded(trackUri, true);
									}
									else
									{
										activity.cacheService.setState(trackUri, CacheItem.CacheState.NONE);
									}

									dataSetChanged = true;
								}

								CacheItem.CacheState cacheState = item.state;

								// Start downloading queued files, if can download now.
								if (canDownload && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
									{
										activity.cacheService.startDownload(audioItem.uri);
									}
								}
								else
								// Reset playing / streaming to stopped, if not current track.
								if ((cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING)
									&& (!isPlayingPlaylist || !isCurrentTrack)
								)
								{
									activity.cacheService.setState(trackUri, CacheItem.CacheState.STOPPED);
									dataSetChanged = true;
								}
							}

							// If is current audio, and playlist is in active state, restore.
							if (isPlayingPlaylist && isCurrentTrack)
							{
								CacheItem.CacheState playerState;

								if (activity.audioService.isPlaying())
								{
									playerState = activity.audioService.isStreaming()
										? CacheItem.CacheState.STREAMING
										: CacheItem.CacheState.PLAYING;
								}
								else
								{
									if (!activity.audioService.isPaused())
									{
										// A stopped player leaves the current row's state
										// unchanged.
										continue;
									}

									playerState = CacheItem.CacheState.PAUSED;
								}

								activity.cacheService.setState(trackUri, playerState);
								dataSetChanged = true;
							}
						}
					}
				}
				else
				{
					// Iterate items in playlist.
					int itemCount = activity.playlist.size();

					for (int i = 0; i < itemCount && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem != null)
						{
							String trackUri = audioItem.uri;

							if (activity.cacheService.hasItem(trackUri))
							{
								CacheItem item = activity.cacheService.getCacheItem(trackUri);

								if (item.downloaded)
								{
									if (canUseStorage && activity.isCachedFilePresent(item.fileName))
									{
										continue;
									}

									activity.cacheService.setItemDownloaded(trackUri, false);
								}
								else
								{
									if (item.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}

									if (canUseStorage && activity.isCachedFilePresent(item.fileName))
									{
										activity.cacheService.setItemDownloaded(trackUri, true);
									}
									else
									{
										activity.cacheService.setState(trackUri, CacheItem.CacheState.NONE);
									}
								}

								dataSetChanged = true;
							}
						}
					}
				}
			}
			else
			if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}

			return dataSetChanged;
		}

		@Override
		//-----------------------------------------------------------------------------------------
		protected final void onPostExecute(Object result)
		{
			// Redraws the list only when something changed and the task was not cancelled.
			final Boolean dataSetChanged = (Boolean) result;

			if (!isCancelled() && dataSetChanged && activity.playlistView != null)
			{
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		//-----------------------------------------------------------------------------------------
		protected final void onCancelled()
		{
		}
	}

	//---------------------------------------------------------------------------------------------
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		//-----------------------------------------------------------------------------------------
		public void onReceive(Context context, Intent intent)
		{
			// Handles player broadcasts. Everything is ignored unless the service is on this
			// playlist, so another playlist's playback never updates these controls.
			final String action = intent.getAction();
			
			// Ignore any notification from services running another playlist.
			if (!isPlayingPlaylist())
			{
				return;
			}
			
			if ("com.garnonia.mccaradabrazil.broadcast.STATE_CHANGED".equals(action))
			{
				final String state = intent.getStringExtra("com.garnonia.mccaradabrazil.extra.STATE");
				
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				
				// The STATE extra must name a PlaybackState constant; valueOf throws otherwise,
				// including on null.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Preparing:
					{
						// Preparing shows the pause button and the new title and resets progress.
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						stopBlinking();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						
						setCurrentTime("0:00");

						break;
					}
					
					case Stopped:
					{
						resetProgress();
						
						updatePlayPauseButtons(false);
						
						stopBlinking();
						
						// On stop a real title is blanked, while the no_track text stays.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						
						break;
					}
					
					case Playing:
					{
						isProgressUpdateEnabled();
						// Playing redraws everything, which also restarts the progress poll.
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					
					case Paused:
					{
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}
					
					default:
					{
						break;
					}
				}
				
				// Rows show playback state, so every state change redraws the list.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				
				return;
			}
			
			if ("com.garnonia.mccaradabrazil.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates need the seek bar, which onStop clears.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra
					(
						"com.garnonia.mccaradabrazil.extra.SEEK_POSITION", 0
					);
					
					seekBar.setProgress(seekPosition);
					String currentTime = TimeFormatter.format(seekPosition);
					
					setCurrentTime(currentTime);
					
					return;
				}
				
				isDebugLogging();
				
				return;
			}
			
			// Stream track title updates.
			if ("com.garnonia.mccaradabrazil.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				isNowPlayingTextEnabled();
				
				String title = intent.getStringExtra("com.garnonia.mccaradabrazil.extra.NOW_PLAYING_TEXT");

				// An empty text shows no_track; a new text that arrives while the player is
				// stopped and a real title is showing blanks the title instead.
				if (title == null || title.length() == 0)
				{
					title = getString(R.string.no_track);
				}
				else
				if (audioService != null
					&& audioService.getState() == AudioService.PlaybackState.Stopped
					&& statusText != null
					&& !statusText.equals(getString(R.string.no_track)))
				{
					title = "";
				}
				
				setTrackTitle(title);
				
				return;
			}
			
			// TRACK_CHANGED changes nothing; an ERROR with a message shows it as the title.
			if (!"com.garnonia.mccaradabrazil.broadcast.TRACK_CHANGED".equals(action)
				&& "com.garnonia.mccaradabrazil.broadcast.ERROR".equals(action))
			{
				final String message = intent.getStringExtra
				(
					"com.garnonia.mccaradabrazil.extra.ERROR_MESSAGE"
				);

				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	//---------------------------------------------------------------------------------------------
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		//-----------------------------------------------------------------------------------------
		public void onReceive(Context context, Intent intent)
		{
			isCacheSupported();
		}
	}

	//---------------------------------------------------------------------------------------------
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		//-----------------------------------------------------------------------------------------
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			if (!"com.garnonia.mccaradabrazil.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.garnonia.mccaradabrazil.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	//---------------------------------------------------------------------------------------------
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		//-----------------------------------------------------------------------------------------
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Load performed successfully.
			if ("com.garnonia.mccaradabrazil.Audio365211.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before playlist is replaced: true when a service exists and holds either
				// no playlist or one that isSamePlaylist the old local list. Example: a service on
				// another playlist gives false, so the service keeps its own.
				boolean updateService = !(audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio365211_PlaylistManager.getLoadedPlaylist();

				if (newPlaylist != null)
				{
					// The loaded list replaces the local one and takes the stored modes; it is
					// then synced to the service, shown and saved, and the controls are redrawn.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					
					refreshPlaylistView();
					updateIndicators();
					
					savePlaylist();
					
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					
					isProgressUpdateEnabled();
					updatePlaybackUi();
					isDebugLogging();
					
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
					
					isCacheSupported();
				}
				
				return;
			}
			
			// Not loaded. We should expand.
			if ("com.garnonia.mccaradabrazil.Audio365211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no usable saved file, the list is rebuilt from resources.
				expandPlaylist();
				return;
			}
			
			if ("com.garnonia.mccaradabrazil.Audio365211.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean updateService = !(audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio365211_PlaylistManager.getLoadedPlaylist();

				if (newPlaylist != null)
				{
					// Same adoption as PLAYLIST_LOADED without the save step, since the EXPAND
					// request already asked the manager to save; the spinner stops even when no
					// list came back.
					playlist = newPlaylist;
					
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					
					refreshPlaylistView();
					updateIndicators();
					
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					
					isCacheSupported();
				}
				
				stopRefreshAnimation();
				
				return;
			}
			
			// An error should only stop the refresh animation when expanding.
			if (!"com.garnonia.mccaradabrazil.Audio365211.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.garnonia.mccaradabrazil.Audio365211.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only an ERROR_EXPANDING status stops the spinner. The status name must match a
				// PlaylistStatus constant or valueOf throws; saved results need no action.
				String statusString = intent.getStringExtra
				(
					"com.garnonia.mccaradabrazil.PlaylistManager.extra.STATUS"
				);
				
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();

							break;
						}

						case ERROR_SAVING:
						case ERROR_LOADING:
						default:
						{
							break;
						}
					}
				}
			}
		} 
	}
}
