/*
 * Shows a list of audio tracks and controls their playback through a bound AudioService, with
 * per-track actions offered through long-press context menus. The playlist is either built
 * directly from track array resources or requested from the Audio365225_PlaylistManager service.
 * That service answers with local broadcasts handled by PlaylistManagerReceiver, which adopts the
 * result and merges it into the audio service. AudioServiceReceiver, serviceConnection and
 * progressUpdater keep the seek bar, time labels, title and play/pause buttons in step with the
 * service, but only while the service holds this playlist. Binding and receiver registration
 * happen in onStart and are undone in onStop, so audioService may be null and broadcasts are not
 * received outside that window. Track info is fetched by background tasks started from
 * onPrepareDialog; postTrackInfo then fills fields that onPrepareDialog copies into the info
 * dialog.
 */
package com.garnonia.mccaradabrazil;

import android.Manifest;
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

import com.garnonia.mccaradabrazil.AudioService.PlaybackState;
import com.garnonia.mccaradabrazil.CacheItem.CacheState;
import com.garnonia.mccaradabrazil.Playlist.AdvanceReason;
import com.garnonia.mccaradabrazil.Playlist.PlaylistBuilder;
import com.garnonia.mccaradabrazil.Playlist.PlaylistSource;
import com.garnonia.mccaradabrazil.Playlist.RepeatMode;
import com.garnonia.mccaradabrazil.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Receives clicks from the control bar buttons (View.OnClickListener), row taps from
 * PlaylistAdapter (ItemClickListener), and the request to build a row's long-press menu
 * (ContextMenuCreator).
 */
public class Audio365225 extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

	// Menu item constants

	private static final int MENU_ITEM_PLAYLIST_START = 14;
	/**
	 * These values are used as context menu group ids, not item ids: onCreateItemContextMenu puts
	 * the action here and the playlist position in the item id, and onContextItemSelected switches
	 * on the group id. MENU_ITEM_PLAYLIST_START (14) and MENU_ITEM_PLAY (15) share one branch that
	 * calls playTrack.
	 */
	private static final int MENU_ITEM_RINGTONE = 1;
	private static final int MENU_ITEM_NOTIFICATION_SOUND = 2;
	private static final int MENU_ITEM_ALARM_SOUND = 3;
	private static final int MENU_ITEM_SHARE = 4;
	private static final int MENU_ITEM_CACHE_FILE = 12;
	private static final int MENU_ITEM_STOP_CACHE = 13;
	private static final int MENU_ITEM_DELETE_FROM_CACHE = 19;
	private static final int MENU_ITEM_PLAY = 15;
	private static final int MENU_ITEM_PLAY_AND_CACHE = 11;
	private static final int MENU_ITEM_TRACK_INFO = 6;
	private static final int MENU_ITEM_PAUSE = 16;
	private static final int MENU_ITEM_STOP = 17;
	private static final int MENU_ITEM_CLEAR = 18;

	// Request codes

	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * The three REQUEST_SET_* codes serve as runtime permission request codes and are matched
	 * again in onRequestPermissionsResult. REQUEST_WRITE_SETTINGS (50) is the
	 * startActivityForResult code for the system write-settings screen, and onActivityResult
	 * checks it by value, so it must differ from them.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;

	// Dialog identifiers

	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids passed to showDialog and removeDialog; onCreateDialog builds each dialog once and
	 * onPrepareDialog refills it every time it is shown.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Static fields
	private static boolean enabled = true;
	/**
	 * Static, so one helper is shared by every instance of this activity; it is used by
	 * isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

	/**
	 * Stays -1 until onCreate resolves it with AnalyticsHelper.getAppNameResId; it is later used
	 * to get the app name for the fallback share text.
	 */
	int appId = -1;
	/**
	 * Keep a ringtone request alive across the permission dialogs and the system settings screen;
	 * -1 means no request is pending. pendingTrackType holds the playlist position that is later
	 * passed to setAsRingtone as its track index.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackType = -1;
	/**
	 * Read again from PodcastPreferences in every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	private Toast toast = null;
	/**
	 * Both are overwritten by applyColors: the active color tints the play, pause, previous and
	 * next buttons and the text views, and the inactive one tints shuffle and repeat when they are
	 * off.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	private int toolbarColor;

	// Audio service
	private AudioService audioService;
	/**
	 * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop.
	 * serviceBinding is set when bindService is called, so onStart does not start a second bind
	 * while one is still connecting.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	// Other views and Handler
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	/**
	 * The last text given to setTitleText, kept even when the view is missing. It is saved and
	 * restored across recreation, and compared with the no_track string to tell whether the title
	 * shows a real track.
	 */
	private String statusText;

	// Broadcast receiver
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	// Playlist
	private Playlist playlist;
	/**
	 * True when the track resources describe a playlist that PlaylistManager must expand. It
	 * decides between load and direct build in onCreate, saving in onStop and reloading in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * autoPlayTrack comes from the launching Intent's "AutoPlayTrack" extra. Whichever of
	 * refreshAdapter or onServiceConnected first has both a playlist and the service consumes the
	 * request and resets the field to -1, so it runs at most once.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance, which runs before onPause on a
	 * configuration change, and back to false in onPause.
	 */
	private boolean configChanging;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Refresh button and asynchronous track info parsing
	private MenuItem refreshItem;
	/**
	 * refreshInProgress records that the refresh spinner should run even though the menu item does
	 * not exist yet; onCreateOptionsMenu starts it once the item is found. needRefreshAction
	 * decides whether the Refresh item stays in the menu at all.
	 */
	private boolean refreshInProgress;
	private boolean needRefreshAction;

	/**
	 * Each flag gates both adding its item in onCreateItemContextMenu and acting on it in
	 * onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;

	/**
	 * shareMenuEnabled gates the per-track share entry in the context menu; shareButtonEnabled
	 * gates the share action in the toolbar menu.
	 */
	private boolean shareMenuEnabled = true;
	private boolean shareButtonEnabled = true;

	// Track info dialog
	private View trackInfoView;
	/**
	 * The track-info fields hold the text that onPrepareDialog copies into the dialog, and
	 * onSaveInstanceState stores them so an open dialog survives recreation. pendingTrackInfo is
	 * the item whose info is being fetched and infoTask is the running fetch; cancelling the
	 * progress dialog or destroying the activity cancels that task.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrackInfo;
	TrackInfoTask infoTask;
	/**
	 * URI of the last live stream whose status fetch gave no info; isNewHtml uses it to skip
	 * fetching that URI again. It is volatile, so a write from one thread is seen by others.
	 */
	volatile String lastBadHtml;

	// Time blink
	private boolean blinkVisible = false;

	/**
	 * Created while the activity is constructed, so it is tied to that thread's Looper and its
	 * posted runnables run there; postTrackInfo and onPrepareDialog use it to reach the UI thread.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * audioCacheService stays null until cacheServiceConnection connects, so every use checks it
	 * or falls back to starting AudioCacheService with an Intent.
	 */
	private AudioCacheControl cacheRefresher;
	private CacheSyncTask cacheTask;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	/**
	 * Builds the share text for one item. With title "Song", album "Best", no year and composer
	 * "X", the description is "Song (Best, X)"; a remote item then gets a space and its URI
	 * appended. Without a title the URI alone is used, and for a null item the description is "".
	 * The result is always run through the listening_to format string.
	 */
	private String describeItem(AudioItem item) {
		// Builds a short description of the given playlist item for sharing

		String description = "";

		if (item != null) {
			description = item.title;
			if ((description != null) && (description.length() > 0)) {
				String album = item.album;
				String year = item.year;
				String composer = item.composer;
				boolean addSeparator = false;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				boolean hasComposer = (composer != null && composer.length() > 0);

				// The parenthesis is added only when at least one of album, year or composer is
				// present, and addSeparator puts ", " only between parts that are present.
				if (hasAlbum || hasYear || hasComposer) {
					description += " (";
					if (hasAlbum) {
						description += album;
						addSeparator = true;
					}
					if (hasYear) {
						if (addSeparator)
							description += ", ";
						description += year;
						addSeparator = true;
					}
					if (hasComposer) {
						if (addSeparator)
							description += ", ";
						description += composer;
					}
					description += ")";
				}

				// Only remote items get their URI appended to the description.
				if (item.isRemote()) {
					if (description.length() > 0)
						description += " ";
					description += item.uri;
				}
			} else {
				// With no title, the description falls back to the item's URI, or stays "" when
				// that is missing too.
				description = "";
				if ((item.uri != null) && (item.uri.length() > 0))
					description = item.uri;
			}
		}

		// Get the localized "Listening to:" message to prepend to the description
		String message = getString(R.string.listening_to, description);

		return message;
	}

	/**
	 * From API 23 (M) the WRITE_SETTINGS permission is granted by the user in system settings and
	 * has to be checked with Settings.System.canWrite; on older versions it is granted at install
	 * time, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}
	
	/**
	 * A missing TelephonyManager counts as telephony being present; only an explicit
	 * PHONE_TYPE_NONE makes this false. The result hides the Ringtone context entry and blocks
	 * setting a ringtone.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = false;
		
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE))
			hasTelephony = true;
		
		return hasTelephony;
	}

	/**
	 * First stage of setting a sound on API 23 and later. The request is remembered, and
	 * confirming opens the system write-settings screen; onActivityResult then continues with
	 * requestPermissionForType. Declining, or dismissing the dialog, clears the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackType) {
		// Request the WRITE_SETTINGS permission
		pendingRequestCode = requestCode;
		pendingTrackType = trackType;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// showConfirmDialog passes this one listener for both buttons, so the button is
				// told apart by which.
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The "package:" URI opens the write-settings page for this app's own
						// package.
						intent.setData(Uri.parse("package:com.garnonia.mccaradabrazil"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackType = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackType = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Second stage: the storage permission. When it is already granted, the sound is set at once
	 * and the pending request is cleared. Otherwise the pending fields must stay set, because
	 * onRequestPermissionsResult reads pendingTrackType once the user answers.
	 */
	private void requestPermissionForType(int requestCode, int trackType) {
		pendingRequestCode = requestCode;
		pendingTrackType = trackType;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user; the permission is requested
				// again when the user confirms

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,	int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the pending code stored on entry, so
								// onRequestPermissionsResult can route the answer to the right
								// sound type.
								ActivityCompat.requestPermissions(Audio365225.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackType = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackType = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
				// Maps each request code to its RingtoneManager type; any other code sets nothing
				// and only clears the pending fields.
				case REQUEST_SET_RINGTONE:
					setAsRingtone(trackType, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_SET_NOTIFICATION_SOUND:
					setAsRingtone(trackType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_SET_ALARM_SOUND:
					setAsRingtone(trackType, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackType = -1;
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the item is not a live stream, and that a phone ringtone is not requested on
	 * a device without telephony. Each failure ends with a long toast. On success,
	 * SetRingtoneService gets the item, the playlist folder and the type, and its outcome comes
	 * back as a broadcast to SetRingtoneReceiver.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		// There are three types of ringtone: RingtoneManager.TYPE_RINGTONE,
		// RingtoneManager.TYPE_NOTIFICATION, and RingtoneManager.TYPE_ALARM.
		// The type determines which ringtone is set to the passed-in sound file.
		// The ringtone itself is set by the SetRingtoneService.

		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				String audioFolder = playlist.folder;

				if (playlist.isValidIndex(trackIndex))
					item = playlist.getItem(trackIndex);

				if (item != null) {
					if (item.type.isLiveStream()) {
						// Live streams can't be used as ringtones
						String ringtoneTypeString = getTypeLabel(ringtoneType);
						String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeString);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.garnonia.mccaradabrazil.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.garnonia.mccaradabrazil.SetRingtoneService.AUDIO_FOLDER", audioFolder);
						intent.putExtra("com.garnonia.mccaradabrazil.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					// The selected item could not be found in the playlist
					String message = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			} else {
				// There is no playlist
				String message = getString(R.string.error_no_playlist);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		} else {
			String ringtoneTypeString = getTypeLabel(ringtoneType);
			String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeString);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Every call in this class passes one of the three RingtoneManager constants; any other value
	 * throws IllegalArgumentException.
	 */
	private String getTypeLabel(int ringtoneType) {
		// There are three types of ringtone: RingtoneManager.TYPE_RINGTONE,
		// RingtoneManager.TYPE_NOTIFICATION, and RingtoneManager.TYPE_ALARM.
		// This method returns a type string suitable for use in toasts.

		int resourceId = 0;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		String typeString = getString(resourceId);
		return typeString;
	}

	/**
	 * Asks PlaylistManager to read the saved JSON playlist, passing maxAge in milliseconds as
	 * MAX_AGE_MILLISECS. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
	 * second leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		// Request the Audio_PlaylistManager service to load the playlist file, if any
		Intent intent = new Intent("com.garnonia.mccaradabrazil.Audio365225.PlaylistManager.action.LOAD", null, this, Audio365225_PlaylistManager.class);
		intent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.FILENAME", "Audio365225_playlist.json");
		intent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Clears the pending item and the task reference right away, so neither the progress dialog's
	 * cancel listener nor onSaveInstanceState acts on a fetch that has already finished. The UI
	 * work is posted through uiHandler because the result may be delivered off the UI thread.
	 */
	void postTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		pendingTrackInfo = null;
		infoTask = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				// This runnable is run on the UI thread by a Handler

				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String trackInfo;
					String ls = System.getProperty("line.separator");

					// Reference comparison with ShoutcastInfo.empty(): only a non-null result that
					// is not that exact object is treated as status info.
					if ((info != null) && (info != ShoutcastInfo.empty())) {
						trackInfoTitle = item.title;
						String infoTitle = info.getTitle();
						// For a live stream the station's own title is appended after two line
						// separators, below the playlist title.
						if ((infoTitle.length() > 0))
							trackInfoTitle += ls + ls + infoTitle;

						String status;
						// A status of 0 is shown as offline and any other value as online.
						if (info.status != 0)
							status = getString(R.string.metadata_status_online);
						else
							status = getString(R.string.metadata_status_offline);

						trackInfo = status + ls +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + ls +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + ls +
								getString(R.string.metadata_max_listeners, info.maxListeners) + ls +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						// With no status info the dialog shows only the title and the item
						// description; the other sections stay empty and are hidden by
						// onPrepareDialog.
						trackInfoTitle = item.title;
						trackInfo = "";
					}

					trackInfoShoutcast = trackInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// New info is shown from the top, even when an earlier dialog had been
					// scrolled.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The fetch is over: no task to cancel and no track to fetch again after recreation.
	 */
	static void clearTrackInfo(Audio365225 activity) {
		activity.infoTask = null;
		activity.pendingTrackInfo = null;
	}

	/**
	 * New fields are shown from the top of the dialog.
	 */
	static void updateTrackInfoFields(Audio365225 activity) {
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Nothing to do: onPrepareDialog fills the dialog from the fields when it is shown.
	 */
	static void prepareTrackInfoDialog(Audio365225 activity) {
	}

	/**
	 * The view is looked up again when the field is null, because onStop and playTrack clear
	 * titleView; statusText is updated even when no view is found.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * When the menu has not been created yet there is no refreshItem to expand, so
	 * refreshInProgress is set instead and onCreateOptionsMenu starts the spinner once the item
	 * exists.
	 */
	private void startRefreshSpinner() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		refreshInProgress = (refreshItem == null);
	}

	private void stopRefreshSpinner() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		refreshInProgress = false;
	}

	/**
	 * Unlike the direct build in onCreate, this builder gets no track arrays; the playlist is
	 * handed to PlaylistManager through setCurrentPlaylist, and the four parallel array resources
	 * go to the service by id. The service saves the result to the JSON file because
	 * SAVE_AFTER_EXPANDING is true, then broadcasts PLAYLIST_EXPANDED, which stops the spinner
	 * started here.
	 */
	private void expandPlaylist() {
		// Tell PlaylistManager to expand the playlist from the track array resources
		Intent intent = new Intent("com.garnonia.mccaradabrazil.Audio365225.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio365225_PlaylistManager.class);
		PlaylistBuilder builder = new PlaylistBuilder(this);
		builder.path = "Audio365225/playlist_831983_245788_365225";
		builder.source = PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist p = builder.build();
		Audio365225_PlaylistManager.setCurrentPlaylist(p);

		intent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.FILES_RES_ID", R.array.Audio365225_track_files);
		intent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio365225_track_titles);
		intent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio365225_track_descriptions);
		intent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio365225_track_types);
		intent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.FILENAME", "Audio365225_playlist.json");
		intent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on the first call and only swaps its playlist afterwards, then scrolls
	 * to the row saved by savePlaybackState. Auto-play follows when both the playlist and the
	 * service exist.
	 */
	private void refreshAdapter() {

		if (recyclerView == null)
			return;

		// Create the RecyclerView adapter if necessary
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio365225));
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			// Scroll down to the last recorded scroll position, if any
			int listPos = settings.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listPos);
		}

		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				// Play the requested track unless this playlist is already playing
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// Plays only when the service is stopped, or paused on another playlist. For
				// example, if the service is paused on this same playlist, nothing is played and
				// resuming is left to the user; if it is playing anything, nothing happens either.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(autoPlayTrack);

				// Reset only inside this branch; when the playlist or the service is still
				// missing, the request stays for onServiceConnected.
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				// Start playing the new playlist, unless it already is playing
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(0);
			}

			autoPlayPending = false;
		}
	}

	/**
	 * A named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from
	 * getPreferences, which holds this activity's scroll position and player state.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.garnonia.mccaradabrazil.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads the stored enum name, with OFF as the default. A stored name that is not a RepeatMode
	 * constant makes valueOf throw IllegalArgumentException. The fallback to the playlist, the
	 * service and then OFF runs only when no preferences object is returned.
	 */
	private RepeatMode getSavedRepeatMode() {
		RepeatMode mode = null;

		SharedPreferences settings = getAppPreferences();
		if (settings != null) {
			String modeString = settings.getString("REPEAT_MODE", RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(modeString);
		}

		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * Same scheme as getSavedRepeatMode, under the key PLAYLIST_MODE with SEQUENTIAL as the
	 * default.
	 */
	private ShuffleMode getSavedShuffleMode() {
		ShuffleMode mode = null;

		SharedPreferences settings = getAppPreferences();
		if (settings != null) {
			String modeString = settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			mode = ShuffleMode.valueOf(modeString);
		}

		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible (NO_POSITION), plus the
	 * player state and current index when a playlist exists. Nothing is written while
	 * layoutManager is null. commit writes synchronously before returning.
	 */
	private void savePlaybackState() {
		String playerStateKey = "playerState";
		String currentTrackKey = "currentTrack";
		String listIndexKey = "listIndex";

		int oldestPos = 0;
		if (layoutManager != null) {
			oldestPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (oldestPos == RecyclerView.NO_POSITION)
				oldestPos = 0;

			// Save the scroll position and the player state
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt(listIndexKey, oldestPos);
					if (playlist != null) {
						editor.putString(playerStateKey, playlist.playerState.name());
						editor.putInt(currentTrackKey, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Reuses one Toast, so quick repeated taps replace its text instead of queueing several
	 * toasts; null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void updatePlayPauseVisibility(boolean visible) {
		// Shows the pause button while this playlist is playing, otherwise the play button

		if (visible && isPlayingPlaylist())
			visible = true;
		else
			visible = false;

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		// Exactly one of play and pause is visible: pause while playing, play otherwise.
		if (playButton != null) {
			if (visible)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (visible)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Both buttons share one listener, so callers must switch on the button id; dismissing the
	 * dialog with back or a touch outside calls cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * False for null and for the URI whose last status fetch failed.
	 */
	private boolean isNewHtml(String html) {
		return ((html != null) && !html.equals(lastBadHtml));
	}

	/**
	 * Maps the cache file name to a local path through the cache service and checks the disk;
	 * false when the service is not connected or the name is null or empty. CacheSyncTask calls it
	 * on a background thread.
	 */
	private boolean cachedFileExists(String path) {
		return (audioCacheService != null) && (path != null) && (path.length() > 0)
				&& new File(audioCacheService.getLocalPath(path)).exists();
	}

	/**
	 * A color of -1 means "take the text color of the toolbar theme"; the inactive color is then
	 * derived from the active one as the theme's secondary text color. When the theme attribute
	 * resolves to 0, the inactive color stays equal to the active one.
	 */
	private void applyColors(int newColor) {
		if (newColor == -1) {
			int selectedTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (selectedTheme != 0) {
				int color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, selectedTheme));

				activeColor = color;
			}
		} else
			activeColor = newColor;

		inactiveColor = activeColor;

		int selectedTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (selectedTheme != 0) {
			int color = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, selectedTheme), activeColor);
			inactiveColor = color;
		}

		// SRC_IN keeps each icon's shape and replaces its pixels with the given color.
		ImageView v = (ImageView)findViewById(R.id.play);
		if (v != null)
			v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		v = (ImageView)findViewById(R.id.pause);
		if (v != null)
			v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(activeColor);

		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setTextColor(activeColor);

		v = (ImageView)findViewById(R.id.prev);
		if (v != null)
			v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		v = (ImageView)findViewById(R.id.next);
		if (v != null)
			v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		v = (ImageView)findViewById(R.id.indicator_shuffle);
		if (v != null)
			v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		v = (ImageView)findViewById(R.id.indicator_repeat);
		if (v != null)
			v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setTextColor(activeColor);
	}

	/**
	 * The mode goes to the service, the playlist, the icon and the shared preferences; the toggles
	 * in onClick and onPrepareOptionsMenu read it back from the preferences.
	 */
	private void setRepeatMode(RepeatMode mode, String tooltip) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null) {
			mode = playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences settings = getAppPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((tooltip != null) && (tooltip.length() > 0))
			showToast(tooltip);
	}

	/**
	 * OFF uses the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
	 * active color, and ALL_TRACKS the plain icon in the active color; any other mode gets the
	 * plain icon in the inactive color.
	 */
	private void updateRepeatIcon(RepeatMode mode) {
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeatButton != null) {
			int color = inactiveColor;

			switch (mode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Shuffling reorders this activity's playlist and redraws the list. The service's playlist can
	 * be a different object; it is shuffled only when hasSameOrder reports it differs from the one
	 * just shuffled, so a shared object is not shuffled twice.
	 */
	private void setShuffleMode(ShuffleMode mode, String tooltip) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		Playlist localPlaylist = (audioService != null) ? audioService.getPlaylist() : null;

		if (localPlaylist != null) {
			localPlaylist.shuffleMode = mode;
			if ((mode == ShuffleMode.SHUFFLE) && ((playlist == null) || !localPlaylist.hasSameOrder(playlist)))
				localPlaylist.shuffle();
		}

		updateShuffleIcon(mode);

		SharedPreferences settings = getAppPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((tooltip != null) && (tooltip.length() > 0))
			showToast(tooltip);
	}

	/**
	 * SHUFFLE keeps the current drawable and only switches to the active color.
	 */
	private void updateShuffleIcon(ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null) {
			int color = inactiveColor;

			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * True when the service holds this playlist, whatever the playback state; callers use it to
	 * mean "the service is on our playlist", including while paused or stopped.
	 */
	private boolean isPlayingPlaylist() {
		boolean result = ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
		return result;
	}

	/**
	 * Forces the time back to visible, so stopping mid-blink never leaves it hidden.
	 */
	private void stopBlinking() {
		if ((blinkController != null) && (currentTimeView != null)) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each tick flips the current time between visible and invisible; it is started when playback
	 * is paused and stopped by stopBlinking.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * The item is taken from the adapter, so the adapter must already exist, and nothing happens
	 * while the service is not connected. The playlist is installed in the service with a zero
	 * retry count and auto-play off, then the play action is sent through startService with the
	 * track index.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		AudioItem item = null;		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
			item = (AudioItem) adapter.getItem(trackIndex);

		if (item != null) {
			// Tell the media service to play the specified item

			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.garnonia.mccaradabrazil.extra.TRACK_INDEX", trackIndex);
				startService(intent);

				// Clearing titleView makes the next setTitleText look the view up again.
				titleView = null;
				// If binding has not completed, binding now lets onServiceConnected refresh the
				// controls later; otherwise they are refreshed at once.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else
					updatePlayerControls();
			}
		}
	}

	/**
	 * PlaylistManager reads the playlist from its static slot, so setCurrentPlaylist must run
	 * before the save request; the PLAYLIST_SAVED answer is ignored.
	 */
	private void savePlaylistFile() {
		// Request the Audio_PlaylistManager service to save the playlist file

		Intent intent = new Intent("com.garnonia.mccaradabrazil.Audio365225.PlaylistManager.action.SAVE", null, this, Audio365225_PlaylistManager.class);
		intent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.FILENAME", "Audio365225_playlist.json");
		Audio365225_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		String eventName = "Audio".toLowerCase() + "_event";
		return eventName;
	}

	/**
	 * Reconciles the cache service's records with the files on disk and with the service's
	 * playback. It clears the downloaded flag when a file is missing, settles records left in
	 * DOWNLOADED state, starts queued downloads when a network is available, and marks the items
	 * that are playing, streaming or paused. doInBackground returns whether anything changed, and
	 * onPostExecute then redraws the list on the UI thread. The activity field must be set before
	 * execute, because doInBackground dereferences it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio365225 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;

			if (!isCancelled() && changed && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
            String uri;
            CacheState itemState;
            boolean haveFile;
            boolean canUseStorage;
            boolean changed;

            changed = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                canUseStorage = NetworkUtils.canUseStorage();
                boolean canDownload = NetworkUtils.canDownload();
                boolean adjust;

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem pendingItem;

                    // When the service is on another playlist, the empty item is compared against
                    // instead of the service's current one.
                    if (samePlaylist)
                        pendingItem = activity.audioService.getCurrentItem();
                    else
                        pendingItem = AudioItem.empty();

                    AudioItem item = null;
                    adjust = false;
                    int trackCount = activity.playlist.size();

                    // The loop checks isCancelled on each track, so cancel(true) from onStop ends
                    // the scan early.
                    for (int track = 0; (track < trackCount) && !isCancelled(); ++track) {
                        item = activity.playlist.getItem(track);

                        if (item != null) {
                            uri = item.uri;

                            boolean samePlayingItem = item.isSameAs(pendingItem);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.downloaded) {
                                    // haveFile is false whenever storage can't be used, even if the
                                    // file exists, so a pinned item is then marked not downloaded.
                                    haveFile = canUseStorage && activity.cachedFileExists(cacheItem.fileName);

                                    if (!haveFile) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        adjust = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    haveFile = canUseStorage && activity.cachedFileExists(cacheItem.fileName);

                                    if (haveFile)
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    else
                                        activity.audioCacheService.setState(uri, CacheState.NONE);

                                    adjust = true;
                                }

                                itemState = cacheItem.state;

                                // Queued items start downloading only with a network, and only for
                                // remote items that are not live streams.
                                if (canDownload && (itemState == CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                        activity.audioCacheService.startDownload(item.uri);
                                } else if ((itemState == CacheState.PLAYING) || (itemState == CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING mark on an item that is not the
                                    // service's current item in this playlist is out of date and
                                    // becomes STOPPED.
                                    if (!samePlaylist || !samePlayingItem) {
                                        activity.audioCacheService.setState(uri, CacheState.STOPPED);
                                        adjust = true;
                                    }
                                }
                            }

                            // The current item's state is rewritten on every pass from the
                            // service: STREAMING or PLAYING while playing, PAUSED while paused,
                            // and left alone when stopped. adjust is set even when the state did
                            // not change, so the list is redrawn.
                            if (samePlaylist && samePlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setState(uri, CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setState(uri, CacheState.PLAYING);
                                    adjust = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheState.PAUSED);
                                    adjust = true;
                                }
                            }
                        }
                    }

                    changed = adjust;
                } else {
                    // Without the audio service, only the file checks run; queued downloads and
                    // playback marks are left alone.
                    AudioItem item = null;
                    int trackCount = activity.playlist.size();
                    adjust = false;

                    for (int track = 0; (track < trackCount) && !isCancelled(); ++track) {
                        item = activity.playlist.getItem(track);

                        if (item != null) {
                            uri = item.uri;

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.downloaded) {
                                    haveFile = canUseStorage && activity.cachedFileExists(cacheItem.fileName);

                                    if (!haveFile) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        adjust = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    haveFile = canUseStorage && activity.cachedFileExists(cacheItem.fileName);

                                    if (haveFile)
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    else
                                        activity.audioCacheService.setState(uri, CacheState.NONE);

                                    adjust = true;
                                }
                            }
                        }
                    }

                    changed = adjust;
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

			return changed;
		}
	}

	/**
	 * The seek bar is looked up fresh on each call. While the service holds this playlist it is
	 * enabled and, once prepared, filled with duration, position and both time labels; otherwise
	 * every control is reset to "0:00" and the no_track title.
	 */
	private final void updatePlayerControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// Show the now playing text if no track title is shown yet
					if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
						setTitleText(audioService.getNowPlayingText());

					String timeString;
					int currentPosition = audioService.getCurrentPosition();
					// A position or duration of -1 means the service cannot report it, and the
					// label shows "0:00". For example, a position of 65000 ms is passed to
					// TimeFormatter.format for the current time.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						timeString = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
						timeString = "0:00";
					}

					setCurrentTimeText(timeString);

					int duration = audioService.getDuration();
					if (duration != -1)
						timeString = TimeFormatter.format(duration);					
					else
						timeString = "0:00";

					setTotalTimeText(timeString);

					// progressUpdater keeps itself going once per second while playing, so it is
					// started only in that state.
					if (audioService.isPlaying()) 
						seekBar.postDelayed(progressUpdater, 1000);
				} else
					seekBar.setProgress(0);

				// Installed again on each call. Seeking happens only when the user drags and the
				// service still holds this playlist, while the current time label follows the drag
				// either way.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {	
							// This is the SeekBar listener
							@Override
							public void onProgressChanged(SeekBar sb, int position, boolean fromUser) {
								// Seek only on changes made by the user
								if (fromUser && (audioService != null)) {
									if (isPlayingPlaylist())
										audioService.seekTo(position);
									setCurrentTimeText(TimeFormatter.format(position));
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
							}                   
						}
						);

				updatePlayPauseVisibility(audioService.isPlaying());
			} else { 
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseVisibility(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTitleText(getString(R.string.no_track));
				stopBlinking();

				// Redraws every row so no row keeps a playing or paused mark after playback moved
				// elsewhere.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Handles the answers from PlaylistManager. PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt the
	 * manager's current playlist, apply the saved modes and merge it into the service.
	 * PLAYLIST_NOT_LOADED starts an expansion, and ERROR stops the spinner when expanding failed.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		// This class is instantiated in the activity so that its methods run in the UI thread
		// The action codes are broadcast by the Audio_PlaylistManager service

		@Override
		public void onReceive(Context context, Intent intent) {               
			String action = intent.getAction();

			if ("com.garnonia.mccaradabrazil.Audio365225.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean playing;
				if (audioService != null) {
					Playlist current = audioService.getPlaylist();

					// Worked out before the field is replaced, against the old playlist. If the
					// service has no playlist, playing is true and the new playlist is handed to
					// it below.
					playing = ((current == null) || current.isSamePlaylist(playlist));
				} else
					playing = false;

				// Copy the saved repeat and shuffle modes to the new playlist
				RepeatMode repeatMode = getSavedRepeatMode();
				ShuffleMode shuffleMode = getSavedShuffleMode();

				Playlist loadedPlaylist = Audio365225_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeToService(playlist);

					refreshAdapter();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					// A loaded playlist is saved back to the file; the expanded case skips this,
					// because the manager already saved it.
					savePlaylistFile();
					if (playing) {
						if (audioService != null) {
							audioService.setPlaylist(playlist);
							audioService.retryCount = 0;
						}
					}

					updatePlayerControls();

					// When the service is paused on this playlist, the time starts blinking again.
					if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == PlaybackState.Paused)) {
						if (blinkController != null)
							blinkController.start();
					}
				}
			} else if ("com.garnonia.mccaradabrazil.Audio365225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist: expand it from the resources
				expandPlaylist();
			} else if ("com.garnonia.mccaradabrazil.Audio365225.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playing;
				if (audioService != null) {
					Playlist current = audioService.getPlaylist();

					playing = ((current == null) || current.isSamePlaylist(playlist));
				} else
					playing = false;

				// Get the saved shuffle mode and repeat mode
				RepeatMode repeatMode = getSavedRepeatMode();
				ShuffleMode shuffleMode = getSavedShuffleMode();

				Playlist loadedPlaylist = Audio365225_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeToService(playlist);

					refreshAdapter();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());

					if (playing) {
						if (audioService != null) {
							audioService.setPlaylist(playlist);
							audioService.retryCount = 0;
						}
					}
				}

				// Stopped even when the manager returned no playlist.
				stopRefreshSpinner();
			} else if ("com.garnonia.mccaradabrazil.Audio365225.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {				
				// Nothing to do
			} else if ("com.garnonia.mccaradabrazil.Audio365225.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.STATUS");

				if (statusString != null) {               			
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						// Only an expansion error has a spinner to stop; loading and saving errors
						// do nothing here.
						case ERROR_EXPANDING:
							stopRefreshSpinner();				
							// Fall through

						case ERROR_LOADING:
							break;               			

						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		// This class is instantiated in the activity so that its methods run in the UI thread
		// The action codes are broadcast by the SetRingtoneService

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.garnonia.mccaradabrazil.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Ringtone set: Do nothing

			} else if ("com.garnonia.mccaradabrazil.SetRingtoneService.ERROR".equals(action)) {
				// Ringtone error: Do nothing
			}
		}
	}

	/**
	 * Reposts itself every 1000 ms while the service is playing; the chain ends once playback
	 * pauses or stops, or once onStop has cleared seekBar. A position of -1 is passed to
	 * setProgress as is, and the bar clamps it to 0.
	 */
	private Runnable progressUpdater = new Runnable() {			 
		public void run() {
			if (audioService != null) { 
				if (seekBar != null) {
					String text;
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						text = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(currentPosition);
						text = "0:00";
					}

					setCurrentTimeText(text);

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Every message is dropped unless the service holds this playlist. STATE_CHANGED updates the
	 * controls for the new state and then redraws the list, so each row's state mark follows the
	 * service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		// This class is instantiated in the activity so that its methods run in the UI thread
		// The action codes are broadcast by the Audio Service

		@Override
		public void onReceive(Context context, Intent intent) {               
			String action = intent.getAction();

			if (!isPlayingPlaylist())
				return; // Ignore status messages when another playlist is playing

			if ("com.garnonia.mccaradabrazil.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.garnonia.mccaradabrazil.extra.STATE");
				int playerType = intent.getIntExtra("com.garnonia.mccaradabrazil.extra.PLAYER_TYPE", 0);

				// Preparing shows the now-playing text and the pause button and resets the
				// position to zero before playback starts.
				switch (PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null)                 			
							setTitleText(audioService.getNowPlayingText());

						updatePlayPauseVisibility(true);
						stopBlinking();

						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);

						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");

						updatePlayPauseVisibility(false);

						stopBlinking();

						// Stopped blanks the title unless it already shows the no_track message,
						// which is kept.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
							setTitleText("");
						break;

					case Playing:
						updatePlayerControls();
						updatePlayPauseVisibility(true);
						stopBlinking();
						break;

					// Paused shows the play button and starts the blinking time.
					case Paused:
						updatePlayPauseVisibility(false);
						if (blinkController != null)
							blinkController.start();
						break;

					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();             			

			} else if ("com.garnonia.mccaradabrazil.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.garnonia.mccaradabrazil.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.garnonia.mccaradabrazil.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// The now playing text changed
				String nowPlayingText = intent.getStringExtra("com.garnonia.mccaradabrazil.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the no_track message. When the service is stopped and the
				// title shows a real track, the text is blanked to match what Stopped did.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
					nowPlayingText = getString(R.string.no_track);
				else if ((audioService != null) && (audioService.getState() == PlaybackState.Stopped) &&
						(statusText != null) && !statusText.equals(getString(R.string.no_track)))
					nowPlayingText = "";
				setTitleText(nowPlayingText);
			} else if ("com.garnonia.mccaradabrazil.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.garnonia.mccaradabrazil.broadcast.ERROR".equals(action)) {
				// An error occurred
				String errorMessage = intent.getStringExtra("com.garnonia.mccaradabrazil.extra.ERROR_MESSAGE");

				if (errorMessage != null)
					setTitleText(errorMessage);
			}
		}
	}

	/**
	 * Adopts the service's copy of this playlist when the service holds a non-empty playlist that
	 * isSamePlaylist. That keeps the current index and state in step. When the service holds nothing, or
	 * an empty playlist, this playlist is pushed to it. A different non-empty playlist is left
	 * playing.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds a reference to the service; audioService is null if that reference
			// has already been cleared, and every use below checks for that.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			updatePlayerControls();

			if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == PlaybackState.Paused)) {
				if (blinkController != null)
					blinkController.start();
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist current = audioService.getPlaylist();

				if ((current != null) && (current.size() != 0)) {
					if (playlist.isSamePlaylist(current)) {
						// Use the service's copy of this playlist
						playlist = current;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(current);					
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}

				// Like refreshAdapter, this plays the pending track only if the service is stopped,
				// or paused on another playlist. Both flags are cleared, so the request runs once.
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// The autoPlayPending branch below plays track 0 without checking the service
				// state.
				if (autoPlayTrack >= 0) {
					// Do what the Intent asks and play a specified track
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Both icons come from the saved preferences, not from the service.
			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Installs newPlaylist as the service's playlist, keeping the service on the track it is
	 * playing. Both callers assign the field first, so `playlist` and `newPlaylist` are the same
	 * object here. If the service has no playlist, newPlaylist is installed as is. If the service
	 * holds a different playlist that neither matches nor isSamePlaylist, the method returns and the
	 * service is left alone.
	 */
	private void mergeToService(Playlist newPlaylist) {
		// Nothing happens until both the service and a playlist exist.
		if ((audioService == null) || (newPlaylist == null))
			return;

		Playlist currentPlaylist = audioService.getPlaylist();

		if (currentPlaylist != null) {
			// Runs before matches is called on the service's playlist.
			Playlist.ensureLoaded();
			// When matches is true, the index search is skipped and only the player state is
			// copied.
			if (!currentPlaylist.matches(playlist)) {
				if (!currentPlaylist.isSamePlaylist(newPlaylist))
					return;

				// Find the track that the service is playing in the new playlist
				int playingTrackIndex = currentPlaylist.getCurrentIndex();
				// The service's own index is trusted only while it still points at the item the
				// service plays. Otherwise that item is looked up in the new playlist, first as
				// the same object and then by URI. For example, if the service plays the item at
				// index 3 and a reload moved it to index 5, indexOfUri returns 5 and newPlaylist
				// is set to 5.
				if ((playingTrackIndex == -1) || !AudioItem.areSame(currentPlaylist.getItem(playingTrackIndex), audioService.getCurrentItem())) {
					AudioItem playingTrack = audioService.getCurrentItem();

					if (playingTrack != null) {
						playingTrackIndex = newPlaylist.indexOf(playingTrack);
						if (playingTrackIndex == -1)
							playingTrackIndex = newPlaylist.indexOfUri(playingTrack.uri);
					} else
						playingTrackIndex = -1;
				}

				// An index of -1, or one outside the new playlist, leaves the playlist's current
				// index as it was.
				if (newPlaylist.isValidIndex(playingTrackIndex))
					newPlaylist.setCurrentIndex(playingTrackIndex);
			}

			newPlaylist.playerState = audioService.getState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.retryCount = 0;
	}

	// Menus

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item is shown as a toolbar action when there is room; without
		// shareButtonEnabled it is removed.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareButtonEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

				if (item != null) {                     
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);

		// refreshItem is kept only while the Refresh action is wanted; startRefreshSpinner relies
		// on it being null otherwise.
		if (needRefreshAction) {                      
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress)
				startRefreshSpinner();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Calling the superclass method provides its implementation with the inflater
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * The three repeat entries need a playlist and consume the click. The two shuffle entries set
	 * handled to false, so the superclass also receives them after the mode is applied.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		RepeatMode repeatMode;
		ShuffleMode shuffleMode;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			// The scroll position and player state are saved before the playlist is rebuilt, so
			// refreshAdapter can return to the same row afterwards.
			case R.id.refresh:
				// Remote refresh
				savePlaybackState();
				expandPlaylist();
				handled = true;
				String eventName = getEventName();
				String analyticsTitle = getActivityTitleForAnalytics();

				break;
			case R.id.share:
				String textToBroadcast = "";

				// While the service is prepared, its now-playing text is shared, plus the URI for
				// a remote item; otherwise the playlist's current item is described by
				// describeItem.
				if ((audioService != null) && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();

					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
						textToBroadcast = getString(R.string.listening_to, title);

					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isRemote()) {
						if (textToBroadcast.length() > 0)
							textToBroadcast += " ";
						textToBroadcast += currentItem.uri;
					}
				} else {
					if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
						AudioItem currentItem = playlist.getCurrentItem();
						textToBroadcast = describeItem(currentItem);
					}
				}

				// With nothing to describe, the app name is shared through the same listening_to
				// format.
				if (textToBroadcast.length() == 0) {
					String appName = AnalyticsHelper.getAppName(this, appId);
					textToBroadcast = getString(R.string.listening_to, appName);
				}

				Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, textToBroadcast);

				startActivity(share);                   
				handled = true;
				break;

			// The stop action goes to the service through startService, so it is handled even if
			// the service is not bound.
			case R.id.stop:
				if (audioService != null) {

					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;                   		
		}

		// Items not handled here go to the superclass.
		if (!handled) {
			boolean superResult = super.onOptionsItemSelected(item);
			if (superResult)
				return true;
			return false;
		}

		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);		
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return Audio365225.helper.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Checks the shuffle and repeat radio items from the saved preferences each time the menu is
	 * shown, so they match changes made with the control bar buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				ShuffleMode mode = getSavedShuffleMode();
				// Any mode other than SEQUENTIAL checks the "on" item.
				int shuffleModeRadioId = (mode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off :
						R.id.shuffle_mode_on;
				MenuItem radioItem = shuffleSubMenu.findItem(shuffleModeRadioId);
				if (radioItem != null)
					radioItem.setChecked(true);
			}           	

		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				RepeatMode mode = getSavedRepeatMode();
				int repeatModeRadioId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						repeatModeRadioId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeRadioId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem radioItem = repeatSubMenu.findItem(repeatModeRadioId);
				if (radioItem != null)
					radioItem.setChecked(true);
			}             	
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

	}

	/**
	 * The inflated info view is kept in trackInfoView, so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll position. OK or cancel clears showingTrackInfo, so
	 * the dialog is not shown again after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// DIALOG_TRACK_INFO shows the track information
		// DIALOG_GETTING_TRACK_INFO is a ProgressDialog shown while the information is fetched

		Dialog dialog = null;
		AlertDialog.Builder builder;

		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				builder = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener(){
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}
								);
				dialog = builder.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				// This is a ProgressDialog

				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and forgets the pending item,
				// so postTrackInfo is not expected to follow.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackInfo = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = pd;
				break;
			default:
				dialog = super.onCreateDialog(id);
                break;
		}

		return dialog;
	}

	/**
	 * DIALOG_TRACK_INFO copies the fields into the view and DIALOG_GETTING_TRACK_INFO starts the
	 * fetch. Because the fetch starts here, it starts again whenever the progress dialog is
	 * prepared, including after recreation with a restored pendingTrackInfo.
	 */
	@Override
	protected void onPrepareDialog (int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				// This is the dialog that shows actual track info

				if (showingTrackInfo && (trackInfoView != null)) {
					TextView textView;
					String message;

					textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0))
							message = getString(R.string.track_has_no_title);
						else
							message = trackInfoTitle;
						textView.setText(message);
						textView = null;
					}

					// Each section (artist, album, year, status, description) hides its heading,
					// its divider line and its text together when the field is null or empty, and
					// shows all three otherwise.
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);                 	
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					} else {
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					artistHeading = null;
					artistLine = null;
					textView = null;                  	

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);                 	
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);                        
					} else {
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					albumHeading = null;
					albumLine = null;
					textView = null;

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);                 	
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);                        
					} else {
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}                    	                    	
					}
					yearHeading = null;
					yearLine = null;
					textView = null;

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);                 	
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);                        
					} else {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					shoutcastHeading = null;
					shoutcastLine = null;
					textView = null;

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);                 	
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);                        
					} else {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);                        
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);                        
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// Scroll back to the last saved scroll position

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
								scrollView.post(new Runnable() { 
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}	                    	
					}
					descriptionHeading = null;
					descriptionLine = null;
					textView = null;
				}
				break;

			case DIALOG_GETTING_TRACK_INFO:
				// Starts the task that fetches the track info for the pending item

				if (pendingTrackInfo != null) {
					final AudioItem item = pendingTrackInfo;

					// Live streams fetch their status page with HtmlFetchTask. A result that is
					// null or ShoutcastInfo.empty() records the URI in lastBadHtml, so the next
					// request for the same URI skips the network and shows empty info at once.
					if (item.type.isLiveStream()) {
						// Don't fetch the status page again for a URL that already failed
						if (isNewHtml(item.uri)) {
							pendingTrackInfo = item;

							HtmlFetchTask htmlTask = new HtmlFetchTask(new HtmlFetchTask.DownloadListener2() {
								@Override
								public void onResult(ShoutcastInfo info) {
									if ((info == null) || (info == ShoutcastInfo.empty()))
										lastBadHtml = item.uri;

									postTrackInfo(item, info);
								}
							});
							infoTask = htmlTask;
							htmlTask.execute(new String[] { item.uri });
						} else {
							ShoutcastInfo info = ShoutcastInfo.empty();
							postTrackInfo(item, info);
						}
					} else {
						pendingTrackInfo = item;
						// Other items get their info through Audio365225_TrackInfoListener: asset
						// items are read from an AssetFileDescriptor by AssetInfoTask, and the
						// rest from their URI by HttpInfoTask.
						DialogCallback handler = new Audio365225_TrackInfoListener(this, item);

						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(handler);
							infoTask = assetTask;

							try {
								String url = item.uri;
								// The asset path joins the playlist folder and the item URL:
								// folder "audio" with url "a.mp3" gives "audio/a.mp3". A null or
								// empty folder uses the URL alone.
								String folderPath = (playlist != null) ? playlist.folder : null;
								String filePath;

								if ((folderPath == null) || "".equals(folderPath))
									filePath = url;
								else
									filePath = folderPath + "/" + url;

								AssetFileDescriptor afd = getAssets().openFd(filePath);
								assetTask.execute(new AssetFileDescriptor[] { afd });
							}
							catch (IOException iox) {
								iox.printStackTrace();
								infoTask = null;
								pendingTrackInfo = null;

								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);

											postTrackInfo(item, ShoutcastInfo.empty());
										}
									});
								}
							}
						} else {
							HttpInfoTask httpTask = new HttpInfoTask(handler);
							infoTask = httpTask;
							httpTask.execute(new String[] { item.uri });
						}
					}
				} else {
					// Nothing to fetch: remove the progress dialog
					if (uiHandler != null) {
						// Posted rather than called directly, so the removal runs after
						// onPrepareDialog has returned.
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								Audio365225.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
				break;
		}
	}

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Once connected, the cache service is pointed at the shared "audio_cache.dat" file,
			// and the activity's own cache file name is passed to mergeAndDelete.
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheServiceBound = true;

			audioCacheService.setCacheFile("audio_cache.dat");                           
			audioCacheService.mergeAndDelete("Audio365225_cache.dat"); 
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheRefresher = null;
		}
	};

	// Activity event handlers

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio365225_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id, which is why
			// findViewById(R.id.music_controls) still finds the button bar in
			// onToolbarSwatchReady.
			stub.setInflatedId(ViewStub.NO_ID);

			View inflatedStub = stub.inflate();
			if (inflatedStub == null)
				stub.setVisibility(View.GONE);
		}

		playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The row count does not change the RecyclerView's own size, so adapter updates do not
		// trigger a relayout of the view itself.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		final Audio365225 ThisActivity = this;

		if (appId == -1)
			appId = AnalyticsHelper.getAppNameResId(ThisActivity);

		boolean trackInfoPending = false;

		// A non-null pending item means a fetch was in progress, so trackInfoPending is set and
		// the playlist load below uses a max age of 0.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfo != null)
				trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);                
			}
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);        	
		}

		autoPlayPending = false;

		if (!Audio365225_PlaylistManager.isLoadingOrExpanding(this)) {

			// No pending load or expand: This is a normal launch of the activity

			playlistExpandable = Playlist.isExpandable(this, R.array.Audio365225_track_types, R.array.Audio365225_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				boolean remote = !showingTrackInfo && !trackInfoPending;
				// With no track info dialog to restore, the max age is 86400000 ms (24 hours);
				// otherwise it is 0.
				long timeout = (remote ? 86400000 : 0);
				loadPlaylist(timeout);
			} else {
				// Create the playlist from the track array resources
				PlaylistBuilder builder = new PlaylistBuilder(this);
				builder.path = "Audio365225/playlist_831983_245788_365225";
				builder = builder.fromResources(this, R.array.Audio365225_track_files, R.array.Audio365225_track_titles, R.array.Audio365225_track_descriptions, R.array.Audio365225_track_types);
				builder.source = PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getSavedShuffleMode();
				builder.repeatMode = getSavedRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshAdapter();
			}
		} else {
			// There is a pending load or expand: Restore the indeterminate progress animation
			// on the Refresh button

			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio365225_track_types, R.array.Audio365225_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio365225_PlaylistManager.isExpanding(this))
				startRefreshSpinner();
		}

		// Makes the volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null)
			displayRotation = d.getRotation();

		applyColors(-1);
	}

	/**
	 * A pressed color of -1 leaves the control bar background alone; the unpressed color goes to
	 * applyColors, where -1 means the theme's text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int pressedColor, int unpressedColor)
	{
		if (pressedColor != -1) {
			toolbarColor = pressedColor;

			LinearLayout buttonBar = (LinearLayout)findViewById(R.id.music_controls);
			if (buttonBar != null)
				buttonBar.setBackgroundColor(toolbarColor);
		}
		applyColors(unpressedColor);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio365225_activity_title);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Back from the system write-settings screen: if access was granted and a request is pending,
	 * it continues with the storage permission stage; otherwise the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingTrackType != -1))
					requestPermissionForType(pendingRequestCode, pendingTrackType);
			} else {
				pendingRequestCode = -1;
				pendingTrackType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The answer is routed by request code, and the sound is set only when the first result is a
	 * grant. The pending request is cleared after every case, including the one passed to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsRingtone(pendingTrackType, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_SET_NOTIFICATION_SOUND:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsRingtone(pendingTrackType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_SET_ALARM_SOUND:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsRingtone(pendingTrackType, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackType = -1;
	}

	/**
	 * Saves the scroll position and player state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		configChanging = false;
	}

	@Override
	protected void onRestart()
	{
		// On return to an expandable playlist, the manager's status decides the refresh: EXPANDED
		// expands again from resources and SAVED reloads the file with a 24-hour max age; any
		// other status does nothing.
		super.onRestart();

		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio365225_PlaylistManager.getStatus(this);

			if(status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if(status == PlaylistStatus.SAVED)
				loadPlaylist(86400000);
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// This code is executed before onPause on a configuration change
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);    	
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Keys must match the ones onCreate reads. The scroll position is read live from the dialog
	 * only while the info dialog is showing; otherwise the last stored value is kept.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfo != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfo);        	
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View jumpView = trackInfoView.findViewById(R.id.scrollview);
			if (jumpView != null) {
				trackInfoScrollY = jumpView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);            	
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service with BIND_AUTO_CREATE, which creates it if needed, and registers
	 * three local receivers. LocalBroadcastManager delivers only broadcasts sent inside this app's
	 * process.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		// Bind the AudioService to a ServiceConnection such that we can control it
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.garnonia.mccaradabrazil.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.garnonia.mccaradabrazil.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only if its field is null; onStop unregisters them and
		// clears the fields, so the next onStart registers them again.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garnonia.mccaradabrazil.broadcast.STATE_CHANGED");
			filter.addAction("com.garnonia.mccaradabrazil.broadcast.NOW_PLAYING_TEXT_CHANGED");	
			filter.addAction("com.garnonia.mccaradabrazil.broadcast.POSITION_CHANGED");
			filter.addAction("com.garnonia.mccaradabrazil.broadcast.TRACK_CHANGED");
			filter.addAction("com.garnonia.mccaradabrazil.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garnonia.mccaradabrazil.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.garnonia.mccaradabrazil.SetRingtoneService.ERROR");	
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garnonia.mccaradabrazil.Audio365225.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.garnonia.mccaradabrazil.Audio365225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.garnonia.mccaradabrazil.Audio365225.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.garnonia.mccaradabrazil.Audio365225.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.garnonia.mccaradabrazil.Audio365225.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Usually runs before the service connects; the controls then show their reset state until
		// onServiceConnected updates them.
		updatePlayerControls();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist file is not saved while the manager is still saving or expanding.
		if (playlistExpandable && !Audio365225_PlaylistManager.isSavingOrExpanding(this))
			savePlaylistFile();

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding does not end playback started with startService in playTrack or onClick.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Views are cleared so the next call looks them up again.
		titleView = null;
		seekBar = null;

		stopBlinking();
		stopRefreshSpinner();
	}

	/**
	 * A fetch still running is cancelled, and the service reference is dropped before the
	 * superclass tears the activity down.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingTrackInfo = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0)
			return;
		playTrack(position);

		String eventName = getEventName();
		String analyticsTitle = getActivityTitleForAnalytics();

	}

	@Override
	public void onClick(View v) {
		int id;

		if (v != null) {
			id = v.getId();

			// Play resumes the playlist's current index, or index 0 when there is no playlist,
			// after installing this playlist in the service.
			if (id == R.id.play) {
				// Tell the media service to play the current item
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.garnonia.mccaradabrazil.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.garnonia.mccaradabrazil.extra.PLAYER_TYPE", 0);
					startService(intent);

					String eventName = getEventName();
					String analyticsTitle = getActivityTitleForAnalytics();

				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// While the service holds this playlist it moves to the previous track; otherwise
				// only the playlist's current index moves and the list is redrawn, with nothing
				// played.
				if (isPlayingPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter(); 
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.next(AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not on the
				// playlist's own field.
				ShuffleMode oldShuffleMode = getSavedShuffleMode();
				ShuffleMode shuffleMode;
				String shuffleTooltip;

				if (oldShuffleMode == ShuffleMode.SEQUENTIAL) {
					shuffleMode = ShuffleMode.SHUFFLE;
					shuffleTooltip = getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = ShuffleMode.SEQUENTIAL;
					shuffleTooltip = getString(R.string.audio_shuffle_is_off);
				}

				setShuffleMode(shuffleMode, shuffleTooltip);
			} else if (id == R.id.indicator_repeat) {
				RepeatMode oldRepeatMode = getSavedRepeatMode();
				RepeatMode repeatMode;
				String repeatTooltip;

				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a
				// tooltip for each.
				switch (oldRepeatMode) {
					case OFF:
						repeatMode = RepeatMode.ONE_TRACK;
						repeatTooltip = getString(R.string.repeating_current_song);

						setRepeatMode(repeatMode, repeatTooltip);
						break;
					case ONE_TRACK:
						repeatMode = RepeatMode.ALL_TRACKS;
						repeatTooltip = getString(R.string.repeating_all_songs);

						setRepeatMode(repeatMode, repeatTooltip);
						break;
					case ALL_TRACKS:
						repeatMode = RepeatMode.OFF;
						repeatTooltip = getString(R.string.repeat_is_off);

						setRepeatMode(repeatMode, repeatTooltip);
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Each entry uses its action constant as the group id and the row position as the item id.
	 * Track info is added only for an existing item, and the ringtone entry only on devices with
	 * telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Called during creation of long-press context menu for an item in the list

		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				String title = item.title;
				menu.setHeaderTitle(title);

				menu.add(MENU_ITEM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneMenuEnabled && hasTelephony())
				menu.add(MENU_ITEM_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

			if (notificationMenuEnabled)
				menu.add(MENU_ITEM_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);

			if (alarmMenuEnabled)
				menu.add(MENU_ITEM_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);

			if (shareMenuEnabled)
				menu.add(MENU_ITEM_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	// Context menu listener

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// This method is called when an item in the context menu is tapped

		int position = item.getItemId();

		// An item id of -1 is not a playlist position, so such items go to the superclass.
		if (position == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();

		if (groupId != MENU_ITEM_TRACK_INFO) {
			// Items in MENU_ITEM_RINGTONE through MENU_ITEM_ALARM_SOUND are used to set ringtones

			switch (groupId) {
				// Setting a sound takes up to two permission stages: write settings first when
				// canWriteSettings is false, then storage in requestPermissionForType.
				case MENU_ITEM_RINGTONE:
					if (ringtoneMenuEnabled) {
						if (canWriteSettings())
                            requestPermissionForType(REQUEST_SET_RINGTONE, position);
						else
							requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
					}
					break;
				case MENU_ITEM_NOTIFICATION_SOUND:
					if (notificationMenuEnabled) {
						if (canWriteSettings())
                            requestPermissionForType(REQUEST_SET_NOTIFICATION_SOUND, position);
						else
							requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
					}
					break;
				case MENU_ITEM_ALARM_SOUND:
					if (alarmMenuEnabled) {
						if (canWriteSettings())
                            requestPermissionForType(REQUEST_SET_ALARM_SOUND, position);
						else
							requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, position);
					}
					break;
				case MENU_ITEM_SHARE:
					if (shareMenuEnabled) {
						if (playlist != null) {
							// Shares describeItem's text for the selected row, or the app name
							// when that text is empty.
							AudioItem selectedItem = playlist.getItem(position);

							if (selectedItem != null) {
								// Get the info text
								String infoText = describeItem(selectedItem);

								if (infoText.length() == 0) {
									// Fall back to sharing the app name
									String appName = AnalyticsHelper.getAppName(this, appId);
									infoText = getString(R.string.listening_to, appName);
								}

								Intent share = new Intent(android.content.Intent.ACTION_SEND);
								share.setType("text/plain");
								share.putExtra(Intent.EXTRA_TEXT, infoText);

								startActivity(share);
								share = null;
							} else {
								// The selected item could not be found in the playlist
								String message = getString(R.string.error_could_not_get_selected_item);
								Toast.makeText(this, message, Toast.LENGTH_LONG).show();
							}
						} else {
							// There is no playlist
							String message = getString(R.string.error_no_playlist);
							Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						}
					}
					break;
				// Item ids hold playlist positions and group ids hold the action. Each
				// PendingIntent gets its own request code from PendingIntentIds, because with flags 0 a
				// PendingIntent that differs only in extras would reuse an existing one with its
				// old extras. The play intent carries the playlist id, the manager prefix and a
				// pending load intent alongside the track index.
				case MENU_ITEM_PLAY_AND_CACHE:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
							int requestCode = PendingIntentIds.next();
							Playlist playIntentPlaylist = playlist;
							String playIntentTitle = selectedItem.title;

							Intent playIntent = new Intent("com.garnonia.mccaradabrazil.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.garnonia.mccaradabrazil.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.garnonia.mccaradabrazil.extra.PLAYER_TYPE", 0);

							if (playIntentPlaylist != null)
								playIntent.putExtra("com.garnonia.mccaradabrazil.extra.PLAYLIST_ID", playIntentPlaylist.id);

							playIntent.putExtra("com.garnonia.mccaradabrazil.extra.PLAYLIST_MANAGER_PREFIX", Audio365225_PlaylistManager.getPackagePrefix());

							if (playIntentTitle != null && !playIntentTitle.isEmpty())
								playIntent.putExtra("com.garnonia.mccaradabrazil.extra.TITLE", playIntentTitle);

							Intent loadIntent = Audio365225_PlaylistManager.createLoadIntent(this, "Audio365225_playlist.json");
							playIntent.putExtra("com.garnonia.mccaradabrazil.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, PendingIntentIds.next(), loadIntent, 0));

							PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

							if (playPendingIntent != null) {
								// With the cache service connected, the download is queued
								// directly with the play PendingIntent; otherwise
								// AudioCacheService is started with a DOWNLOAD intent that carries
								// the same PendingIntent and AUTOPLAY true.
								if (audioCacheService != null) {
									audioCacheService.enqueueDownload(selectedItem.uri, false, true, playPendingIntent);
								} else {
									Intent downloadIntent = new Intent("com.garnonia.mccaradabrazil.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.garnonia.mccaradabrazil.extra.FROM_URI", selectedItem.uri);
									downloadIntent.putExtra("com.garnonia.mccaradabrazil.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.garnonia.mccaradabrazil.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(downloadIntent);
								}

								getEventName();
								getActivityTitleForAnalytics();
								return true;
							}

							// A null PendingIntent ends with a toast; the menu event is still
							// reported as handled.
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
					break;
				case MENU_ITEM_CACHE_FILE:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						// Only cacheable items that are not live streams are downloaded; a
						// connected cache service starts the download itself, otherwise a DOWNLOAD
						// intent with AUTOPLAY false is sent.
						if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(selectedItem.uri);
								return true;
							}
							Intent downloadIntent = new Intent("com.garnonia.mccaradabrazil.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.garnonia.mccaradabrazil.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("com.garnonia.mccaradabrazil.extra.AUTOPLAY", false);
							startService(downloadIntent);
							return true;
						}
					}
					break;
				case MENU_ITEM_STOP_CACHE:
					// Cancelling a download needs the connected cache service; without it, the
					// event falls through as unhandled.
					if ((playlist != null) && (audioCacheService != null)) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							audioCacheService.cancelDownload(selectedItem.uri);
							return true;
						}
					}
					break;
				case MENU_ITEM_PLAYLIST_START:
				case MENU_ITEM_PLAY:
					playTrack(position);

					getEventName();
					getActivityTitleForAnalytics();
					return true;
				// Pause and stop apply only to the row the service is playing in this playlist;
				// for any other row the event falls through as unhandled.
				case MENU_ITEM_PAUSE:
					if ((audioService != null) && (playlist != null)
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);

						Intent commandIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(commandIntent);
						return true;
					}
					break;
				case MENU_ITEM_STOP:
					if ((audioService != null) && (playlist != null)
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);

						Intent commandIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(commandIntent);
						return true;
					}
					break;
				case MENU_ITEM_CLEAR: {
					// Stops the item if it is playing and clears its playback position in the cache
					if ((audioService != null) && (playlist != null)) {
						boolean sendUpdate = false;

						// The item playing in this playlist is also rewound with seekTo(0). Any
						// other item only has its stored progress reset, which needs the cache
						// service.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (audioCacheService != null)
								audioCacheService.setItemProgress(playlist.getUri(position), 0);
							sendUpdate = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
							sendUpdate = true;
						}

						if (sendUpdate) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				}
				case MENU_ITEM_DELETE_FROM_CACHE:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							// A connected cache service deletes the file directly; otherwise a
							// DELETE intent is sent to AudioCacheService.
							if (audioCacheService != null) {
								audioCacheService.deleteCache(selectedItem.uri);
								return true;
							}
							Intent deleteIntent = new Intent("com.garnonia.mccaradabrazil.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.garnonia.mccaradabrazil.extra.FROM_URI", selectedItem.uri);
							startService(deleteIntent);
							return true;
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
		} else if (playlist != null) {
			// Context menu: Track Info
			AudioItem selectedItem = playlist.getItem(position);

			if (selectedItem != null) {
				// The track info is shown in a dialog when it becomes available
				selectedItem.type.isLiveStream();

				// Only records the item and shows the progress dialog; onPrepareDialog starts the
				// fetch, and postTrackInfo replaces the progress dialog with the info dialog.
				pendingTrackInfo = selectedItem;
				showDialog(DIALOG_GETTING_TRACK_INFO);
			}
		}

		return true;
	}
}
