/*
 * Drives a playlist screen: it builds or loads the track list, shows it in a RecyclerView with
 * transport controls, and forwards play, pause, seek, shuffle and repeat requests to AudioService
 * through intents and direct calls. onStart binds AudioService and registers local receivers for
 * service state, ringtone results and playlist-manager results; onStop saves an expandable
 * playlist, unbinds and unregisters them, so the connection and receivers live between those two
 * calls. When the connection arrives, the activity and the service settle on one Playlist object,
 * and later loads or expansions from Audio365219_PlaylistManager are merged into the service
 * through syncServicePlaylist. Shuffle and repeat modes are kept in shared preferences and read
 * back through getShuffleMode and getRepeatMode. Track-info lookups run as tasks that feed a
 * dialog, which is rebuilt from saved fields after recreation.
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
 * Serves as its own click listener for the control buttons, as the row-click listener for the
 * playlist adapter and as the builder of each row's context menu, so the adapter calls back into
 * onItemClick and onCreateItemContextMenu.
 */
public class Audio365219 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
    private static boolean defaultEnabled = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable is the
     * only place in this class that consults it.
     */
    private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();

    // The current playlist to play            
    private Playlist playlist;

    // Service and broadcast receiver related
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Registered with the local broadcast manager in onStart, then unregistered and set to null in
     * onStop; null means the receiver is not currently registered.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; all three receivers are registered and unregistered through this
     * in-process manager, so they receive only broadcasts sent inside the app's own process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Background task that reconciles cache states with the files on storage; onStop cancels it
     * and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    // Dialog related
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog id for the indeterminate progress dialog; preparing this dialog is what starts the
     * track-info lookup for pendingTrack.
     */
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Inflated when DIALOG_TRACK_INFO is created, filled in by onPrepareDialog, and read in
     * onSaveInstanceState to capture the current scroll offset.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the track-info text; it is saved with the instance state and
     * reapplied by a posted scrollTo once the dialog has been laid out.
     */
    int trackInfoScrollY;
    /**
     * The track-info texts live in fields rather than only in the dialog, so onSaveInstanceState
     * can store them and onPrepareDialog can redraw the dialog after the activity is recreated; a
     * null or empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched. It is saved as a parcelable, so a recreated activity
     * restores the progress dialog and restarts the lookup. It is cleared once a result is shown
     * or the lookup is cancelled.
     */
    AudioItem pendingTrack;

    /**
     * The running lookup task; it is cancelled when the progress dialog is cancelled and in
     * onDestroy, and set to null whenever a result is shown.
     */
    TrackInfoTask infoTask;
    /**
     * Compared against a stream URL by isNewBadHtml to decide whether that stream's page is
     * fetched. volatile makes a write on one thread visible to reads on others. It is persisted
     * under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Saved and restored with the instance state; onStop and onRestart go through the playlist
     * manager only while this is true.
     */
    private boolean playlistExpandable; // true if playlist can be expanded
    private boolean autoPlayPending; // if true, auto-start playback in onServiceConnected
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs when the activity is recreated for
     * a configuration change, and reset in onPause.
     */
    private boolean configChanging;
    /**
     * Refresh entry of the options menu; it is null before the menu exists or when the entry was
     * removed because refreshNeeded is false.
     */
    private MenuItem refreshItem;
    /**
     * True while a refresh animation has been requested but could not be shown because refreshItem
     * was still null. onCreateOptionsMenu replays the animation, and the flag is saved across
     * recreation.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; it is set when the playlist is
     * expandable.
     */
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog is on screen; its OK button or a cancel clears it, and it
     * gates both the filling of the dialog and the saving of its scroll offset.
     */
    boolean showingTrackInfo;

    /**
     * Request codes for the storage permission. The same values are kept in permissionRequest and
     * come back as requestCode in onRequestPermissionsResult, where they select the ringtone type.
     */
    private static final int PERMISSION_REQUEST_SET_IT_AS_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_IT_AS_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_SET_IT_AS_ALARM = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * The pending set-as-sound action and its row index. Both are -1 when nothing is pending, and
     * they are set and cleared together, so a result from the system can resume the right action
     * on the right row.
     */
    private int permissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Starts at -1; onCreate replaces it with AnalyticsHelper.getAppNameResId, and the share
     * actions pass it to AnalyticsHelper.getAppName.
     */
    int accentColor = -1;

    /**
     * Row to start, taken from the AutoPlayTrack launch extra, or -1 when none was given. It is
     * consumed once, by onServiceConnected or refreshTrackList, whichever first finds both a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;

    // Audio-service related
    private boolean serviceBound = false;
    /**
     * Set when bindService is issued. Together with serviceBound it keeps onStart from binding a
     * second time, and onStop clears both flags.
     */
    private boolean serviceBinding = false;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy; it is null before
     * the connection arrives, which is why callers test it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Views are cached lazily: the setters look them up with findViewById while the field is null,
     * and onStop resets titleView and seekBar so the next refresh looks them up again.
     */
    private SeekBar seekBar;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * with the instance state and compared against the no_track string to decide whether the title
     * may be replaced.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Cache service related
    private AudioCacheService cacheService;
    /**
     * Tracks the cache-service binding; a disconnect also drops pendingCacheAction.
     */
    private boolean cacheBound;
    private AudioCacheControl pendingCacheAction;

    // Theme-related
    private int toolbarColor;
    /**
     * Tint for active controls; applyThemeColors overwrites this starting value with a theme or
     * swatch color.
     */
    private int controlColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators, derived from controlColor in
     * applyThemeColors.
     */
    private int indicatorColor = -536870913;

    /**
     * Created on first use by showToast, so successive messages go through the same Toast object.
     */
    private Toast toast = null;

    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Each flag starts true. onCreateItemContextMenu checks the first four before adding an entry,
     * and onContextItemSelected checks them again before acting. shareButtonEnabled decides
     * whether the toolbar share action stays in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareButtonEnabled = true;

    private boolean blinkVisible = false; // toggles between true and false on each blink

    /**
     * Created with the no-argument constructor while the activity is built, so it posts to the
     * looper of the thread that created the activity; the lookup code uses it to remove and show
     * dialogs.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Rotation of the default display, recorded in onCreate; it stays -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Connection to AudioService, bound in onStart and playTrack. On connect it refreshes the
     * controls and reconciles the activity's playlist with the one the service already holds.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder exposes the service through serviceReference; the checks below still test
            // the result for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Refresh the UI, even if we're reusing a service and didn't
            // start it here.
            refreshPlaybackUi();

            // When the service is paused on this playlist, the current time starts blinking at
            // once, the same as a Paused state broadcast does in AudioServiceReceiver.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                    blinker.start();
            }

            // A non-empty service playlist that is the same playlist replaces the activity's copy,
            // so both sides share one object and one current index. An empty or missing one is
            // replaced by the activity's playlist. A different non-empty playlist is left alone.
            // Each hand-over resets the retry count and switches service auto-play off.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Adopt the service's copy when it holds the same playlist
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;

                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        // The adapter is pointed at the adopted object too, so the rows reflect
                        // the service's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // A launch-requested track plays only when the service is stopped, or is paused on
                // a different playlist. For example, with the service playing another list nothing
                // starts, but autoPlayTrack is still reset to -1, so the request is not repeated
                // on a later connection.
                if (autoPlayTrack >= 0)
                {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // Otherwise a pending auto-play starts the first row.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons are drawn from the persisted modes, not from the service's playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. Once connected, it names the shared cache file and passes
     * the older file named after this activity to mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.setCacheFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio365219_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Losing the service also discards pendingCacheAction.
            cacheBound = false;
            pendingCacheAction = null;
        }
    };

    // The blinker toggles the visibility of the current time while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) // the player may have reloaded in the meantime
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible; // store new value for next toggle
            }
        }
    });

    // Updates the seek bar and current time once per second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // -1 signals an unknown position; the bar still receives the value, but the
                    // label falls back to 0:00.
                    int currentPos = audioService.getCurrentPosition();

                    if (currentPos != -1)
                    {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    }
                    else
                    {
                        seekBar.setProgress(currentPos);
                        setCurrentTime("0:00");
                    }

                    // Rescheduling happens only while playing, so the loop ends on pause or stop;
                    // refreshPlaybackUi posts the runnable again when playback is playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    // Constructs a text to describe the track for the "Share" action
    private String buildTrackLabel(AudioItem audioItem)
    {
        // Worked example: title Song, artist Band, no album and year 1999 give Song (Band, 1999).
        // With no details the label is just Song, and an item without a title uses its URI alone.
        String trackTitle = "";

        if (audioItem != null)
        {
            String name = audioItem.title;

            if (name != null && name.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Add the extra details in the order "Artist, Album, Year"
                if (hasArtist || hasAlbum || hasYear)
                {
                    trackTitle = name + " (";

                    if (hasArtist)
                    {
                        trackTitle += artist;

                        if (hasAlbum)
                            trackTitle += ", " + album;

                        if (hasYear)
                            trackTitle += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        trackTitle += album;

                        if (hasYear)
                            trackTitle += ", " + year;
                    }
                    else if (hasYear)
                        trackTitle += year;

                    trackTitle += ")";
                }
                else
                    trackTitle = name;

                // Remote items also get a space and their URI after the label, for example Song
                // (Band) followed by the stream address.
                if (audioItem.isRemote())
                {
                    if (trackTitle.length() > 0)
                        trackTitle += " ";

                    trackTitle += audioItem.uri;
                }
            }
            else
            {
                String url = audioItem.uri;

                if (url != null && url.length() > 0)
                    trackTitle = audioItem.uri;
            }
        }

        // Add the "listening to" at the start of the track title, and return it
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Runs a set-as-sound action once WRITE_EXTERNAL_STORAGE is granted. The action and row are
     * stored first, so a permission result or the rationale dialog can pick them up. With the
     * permission already held, the action runs at once and both pending values return to -1.
     */
    private void setAsWithPermission(int permissionType, int pendingIndex)
    {
        permissionRequest = permissionType;
        pendingTrackIndex = pendingIndex;

        if (ContextCompat.checkSelfPermission(Audio365219.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            switch (permissionType)
            {
                case PERMISSION_REQUEST_SET_IT_AS_RINGTONE:
                    setTrackAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_SET_IT_AS_NOTIFICATION:
                    setTrackAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_SET_IT_AS_ALARM:
                    setTrackAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequest = -1;
            pendingTrackIndex = -1;
        }
        else
        {
            // When the system advises a rationale, a confirm dialog explains the need first. OK
            // requests the permission with the stored action as the request code, while Cancel,
            // any other button or dismissing the dialog clears the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio365219.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation before asking for the permission again
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission
                                        ActivityCompat.requestPermissions(Audio365219.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                permissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio365219.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            }
        }
    }

    /**
     * Returns audio_event, the lowercased literal with the suffix appended.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio365219_activity_title);
    }

    /**
     * Maps a RingtoneManager type to the label used in error toasts. Any other type throws
     * IllegalArgumentException, and the callers in this class pass only the three handled types.
     */
    private String getSoundTypeLabel(int ringtoneType)
    {
        int stringResId;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                stringResId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                stringResId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                stringResId = R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(stringResId);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared helper, with the material key, whether the parent screen can be
        // navigated to.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * A color of -1 means no swatch: the text color of the theme named by the toolbar_theme
     * attribute is used, and if that attribute is missing controlColor keeps its previous value.
     * indicatorColor starts equal to controlColor and, when the theme exists, becomes its
     * secondary text color derived from controlColor. controlColor then tints the transport
     * buttons, title and times, and indicatorColor tints the shuffle and repeat indicators.
     */
    private void applyThemeColors(int toolbarSwatchColor)
    {
        if (toolbarSwatchColor == -1)
        {
            // Use the control color of the toolbar theme
            int controlsThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (controlsThemeId != 0)
            {
                toolbarSwatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, controlsThemeId));
                controlColor = toolbarSwatchColor;
            }
        }
        else
            controlColor = toolbarSwatchColor;

        indicatorColor = controlColor;

        int controlsThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (controlsThemeId != 0)
            indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, controlsThemeId), controlColor);

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null)
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null)
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null)
            textView.setTextColor(controlColor);

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null)
            textView.setTextColor(controlColor);

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null)
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null)
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null)
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null)
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null)
            textView.setTextColor(controlColor);
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, and the
     * short-circuit keeps Settings.System.canWrite, which exists from API 23, from being called on
     * older systems.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * Asks the playlist manager service to expand the playlist described by the track resource
     * arrays. A builder template carrying the current modes and this class as owner becomes the
     * manager's current playlist before the intent is sent. The manager is told to save the
     * expanded result to Audio365219_playlist.json, and the outcome comes back as a
     * PLAYLIST_EXPANDED or ERROR broadcast, which stops the refresh animation started here.
     */
    private void expandPlaylist()
    {
        Intent expandPlaylistIntent = new Intent("com.garnonia.mccaradabrazil.Audio365219.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio365219_PlaylistManager.class);

        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.path = "Audio365219/playlist_831983_245788_365219";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio365219_PlaylistManager.setCurrentPlaylist(expander.build());

        expandPlaylistIntent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.FILES_RES_ID", R.array.Audio365219_track_files);
        expandPlaylistIntent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio365219_track_titles);
        expandPlaylistIntent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio365219_track_descriptions);
        expandPlaylistIntent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio365219_track_types);
        expandPlaylistIntent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.FILENAME", "Audio365219_playlist.json");
        expandPlaylistIntent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);

        startRefreshAnimation();
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the row is valid, the
     * track isn't a live stream and, for ringtones, that the device has telephony; each failure
     * shows a toast and stops. Otherwise SetRingtoneService receives the item, the playlist folder
     * and the type.
     */
    private void setTrackAsSound(int position, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(Audio365219.this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(Audio365219.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Start the service
                    Intent setRingtoneIntent = new Intent(Audio365219.this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.garnonia.mccaradabrazil.SetRingtoneService.AUDIO_ITEM", audioItem);
                    setRingtoneIntent.putExtra("com.garnonia.mccaradabrazil.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.garnonia.mccaradabrazil.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtoneIntent);
                }
                else
                    Toast.makeText(Audio365219.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(Audio365219.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(Audio365219.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * A null TelephonyManager counts as telephony being present; only a phone type of
     * PHONE_TYPE_NONE returns false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Private preferences file that holds the persisted PLAYLIST_MODE and REPEAT_MODE names.
     */
    private SharedPreferences getActivityPrefs()
    {
        return getSharedPreferences("com.garnonia.mccaradabrazil.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default. valueOf either returns a constant or
     * throws for an unknown name, so the playlist, service and SEQUENTIAL fallbacks below apply
     * only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences settings = getActivityPrefs();
        Playlist.ShuffleMode shuffleMode = null;

        if (settings != null)
        {
            String stringValue = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(stringValue);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Same scheme as getShuffleMode, using REPEAT_MODE with OFF as the default; an unknown stored
     * name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences settings = getActivityPrefs();
        Playlist.RepeatMode repeatMode = null;

        if (settings != null)
        {
            String stringValue = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(stringValue);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index when
     * there is a playlist, in this activity's own preferences; refreshTrackList scrolls back to
     * listIndex. When no row is fully visible, the position -1 is stored as 0. commit writes
     * synchronously before returning.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (pos == -1) // none is visible? set to zero
                pos = 0;

            SharedPreferences settings = getPreferences(MODE_PRIVATE);

            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", pos);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Moves the playlist's cursor to the row. If the adapter has that row and the service is
     * connected, the playlist goes to the service with a play intent carrying the index, and
     * titleView is cleared so the next refreshPlaybackUi rewrites the title. Without a service
     * nothing is sent, although the cursor has already moved.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem newTrack = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (newTrack != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio365219.this, audioService.getClass());
            intent.putExtra("com.garnonia.mccaradabrazil.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Will force a refresh of title text
            titleView = null;

            // After a lost connection, the same play intent is used to bind again; otherwise the
            // controls are refreshed at once.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            }
            else
                refreshPlaybackUi();
        }
    }

    /**
     * True only when a service is connected, the activity has a playlist and the service holds the
     * same playlist; the receivers and controls use it to ignore playback of other lists.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Redraws the seek bar, time labels, title and play/pause buttons from the service, and
     * returns early when the seek bar isn't in the layout. While this playlist plays and is
     * prepared, the bar's range is the duration and the progress loop restarts during playback.
     * Otherwise every playback field is cleared, blinking stops and the list is redrawn.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null)
            return;

        if (audioService != null && isPlayingThisPlaylist())
        {
            seekBar.setEnabled(true);

            if (audioService.isPrepared())
            {
                seekBar.setMax(audioService.getDuration());

                // The title is rewritten only when the cached view was reset, no status exists or
                // the status is no_track, so other status texts set by broadcasts stay in place.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());

                int currentPos = audioService.getCurrentPosition();
                String text;

                if (currentPos != -1)
                {
                    seekBar.setProgress(currentPos);
                    text = TimeFormatter.format(currentPos);
                }
                else
                {
                    seekBar.setProgress(0);
                    text = "0:00";
                }

                setCurrentTime(text);

                int totalTime = audioService.getDuration();

                // A duration of -1 means unknown and shows 0:00.
                if (totalTime != -1)
                    text = TimeFormatter.format(totalTime);
                else
                    text = "0:00";

                setTotalTime(text);

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else
                seekBar.setProgress(0);

            // A user drag seeks only while this playlist is playing, yet the time label follows
            // the thumb in either case; programmatic setProgress calls arrive with fromUser false
            // and are ignored.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                            audioService.seekTo(progress);

                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            // Clear the playback-time related values
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // Force all items to redraw, in case a current track icon is still displayed
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * statusText is updated before the view lookup, so the text reaches onSaveInstanceState even
     * when the title view isn't present.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Among the buttons found, pause is visible only while this playlist is playing and play
     * otherwise, so playback of another playlist shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPause = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Stops the blinker and leaves the time visible; nothing happens while the time view hasn't
     * been looked up yet.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A cache file counts as present only when the cache service is bound, the name is non-empty
     * and a file exists at its local path.
     */
    private boolean cacheFileExists(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getLocalPath(fileName)).exists();
    }

    // Keeps the service's current track when handing it a reloaded playlist
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist currentServicePlaylist = audioService.getPlaylist();

            if (currentServicePlaylist != null)
            {
                // ensureLoaded runs before any of the playlist comparisons below.
                Playlist.ensureLoaded();

                // At the call sites the activity's playlist already refers to newPlaylist, so this
                // compares the service's list with the new one. A different playlist identity ends
                // the method without touching the service, and a match needs no index work.
                if (!currentServicePlaylist.matches(playlist))
                {
                    if (!currentServicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int currentIndex = currentServicePlaylist.getCurrentIndex();

                    // The stored index is trusted only while it points at the item the service is
                    // playing; otherwise that item is searched for in the new list, first as an
                    // item and then by URI. Example: the service plays b.mp3 at index 3, and the
                    // new list has one extra entry before it, so indexOf gives 4 and the cursor
                    // moves to 4. A -1 result leaves the cursor alone.
                    if (currentIndex == -1 || !AudioItem.areSame(currentServicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        // Attempt to re-locate the previous item in the new list
                        AudioItem oldItem = audioService.getCurrentItem();

                        if (oldItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(oldItem);

                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(oldItem.uri);
                        }
                        else
                            currentIndex = -1;
                    }

                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }

                // The service's playback state is copied onto the new list.
                newPlaylist.playerState = audioService.getState();
            }

            // The service receives the new list even when it held none before, and its retry count
            // restarts at zero.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions are ignored.
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids encode the action and item ids carry the row position, which onContextItemSelected
     * reads back: 6 is track info, 1 ringtone, 2 notification, 3 alarm and 4 share. The track-info
     * entry needs a non-null item, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                // With the service on this playlist, the service moves to another track; otherwise
                // only the activity's cursor moves and the list is redrawn to show it.
                case R.id.prev:
                {
                    if (isPlayingThisPlaylist())
                    {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, Audio365219.this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(Audio365219.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    break;
                }
                case R.id.next:
                {
                    if (isPlayingThisPlaylist())
                    {
                        Intent intent = new Intent(audioService.getNextAction(), null, Audio365219.this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(Audio365219.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    break;
                }
                // Play hands the current playlist to the service and starts the current row, or
                // row 0 without a playlist, with player type 0.
                case R.id.play:
                {
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, Audio365219.this, audioService.getClass());
                        intent.putExtra("com.garnonia.mccaradabrazil.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.garnonia.mccaradabrazil.extra.PLAYER_TYPE", 0);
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
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio365219.this, audioService.getClass());
                        startService(intent);
                    }

                    break;
                }
                case R.id.stop:
                {
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio365219.this, audioService.getClass());
                        startService(intent);
                    }

                    break;
                }
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                case R.id.indicator_shuffle:
                {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

                    break;
                }
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                case R.id.indicator_repeat:
                {
                    Playlist.RepeatMode repeatMode = getRepeatMode();

                    switch (repeatMode)
                    {
                        case OFF:
                        {
                            applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK:
                        {
                            applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS:
                        {
                            applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                    }

                    break;
                }
            }
        }
    }

    /**
     * Dispatches by group id, with the item id as the row index. Unknown groups go to the parent,
     * and every handled path returns true, even when its preconditions fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex = item.getItemId();

        // Items without a track position are handled by the parent
        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        // The item is remembered and the progress dialog is shown; that dialog's onPrepareDialog
        // starts the actual lookup.
        if (groupId == 6)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(trackIndex);

                if (audioItem != null)
                {
                    audioItem.type.isLiveStream();
                    pendingTrack = audioItem;
                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
            }

            return true;
        }

        switch (groupId)
        {
            // Setting a sound may need two grants in a row: write-settings through the system
            // screen first, whose result arrives in onActivityResult, then the storage permission
            // in setAsWithPermission, whose result arrives in onRequestPermissionsResult. The
            // action and row travel between those steps in permissionRequest and
            // pendingTrackIndex.
            case 1:
            {
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                        setAsWithPermission(PERMISSION_REQUEST_SET_IT_AS_RINGTONE, trackIndex);
                    else
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_IT_AS_RINGTONE, trackIndex);

                    return true;
                }
                break;
            }
            case 2:
            {
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                        setAsWithPermission(PERMISSION_REQUEST_SET_IT_AS_NOTIFICATION, trackIndex);
                    else
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_IT_AS_NOTIFICATION, trackIndex);

                    return true;
                }
                break;
            }
            case 3:
            {
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                        setAsWithPermission(PERMISSION_REQUEST_SET_IT_AS_ALARM, trackIndex);
                    else
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_IT_AS_ALARM, trackIndex);

                    return true;
                }
                break;
            }
            // Share sends the row's label as plain text, and falls back to listening_to with the
            // app name when the label is empty.
            case 4:
            {
                if (shareMenuEnabled)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null)
                        {
                            String trackTitle = buildTrackLabel(audioItem);

                            if (trackTitle.length() == 0)
                                trackTitle = getString(R.string.listening_to, AnalyticsHelper.getAppName(this, accentColor));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                        }
                        else
                            Toast.makeText(Audio365219.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(Audio365219.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            default:
            {
                switch (groupId)
                {
                    case 11: // Download and play
                    {
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(trackIndex);

                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                            {
                                // Two pending intents are built: one that starts AudioService
                                // playing this row with its playlist id, manager prefix and title,
                                // and a nested one that loads Audio365219_playlist.json through
                                // the manager. Each gets its own request code from
                                // PendingIntentIds.next, because extras are not part of the
                                // system's pending-intent comparison.
                                int intentId = PendingIntentIds.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;
                                Intent playTrackIntent = new Intent("com.garnonia.mccaradabrazil.audio.action.PLAY", null, Audio365219.this, AudioService.class);
                                playTrackIntent.putExtra("com.garnonia.mccaradabrazil.extra.TRACK_INDEX", trackIndex);
                                playTrackIntent.putExtra("com.garnonia.mccaradabrazil.extra.PLAYER_TYPE", 0);

                                if (currentPlaylist != null)
                                    playTrackIntent.putExtra("com.garnonia.mccaradabrazil.extra.PLAYLIST_ID", currentPlaylist.id);

                                playTrackIntent.putExtra("com.garnonia.mccaradabrazil.extra.PLAYLIST_MANAGER_PREFIX", Audio365219_PlaylistManager.getActionPrefix());

                                if (title != null && !title.isEmpty())
                                    playTrackIntent.putExtra("com.garnonia.mccaradabrazil.extra.TITLE", title);

                                Intent loadPlaylistIntent = Audio365219_PlaylistManager.createLoadIntent(this, "Audio365219_playlist.json");
                                playTrackIntent.putExtra("com.garnonia.mccaradabrazil.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, PendingIntentIds.next(), loadPlaylistIntent, 0));

                                // Playback starts once the download has completed
                                PendingIntent startPlaybackIntent = PendingIntent.getService(this, intentId, playTrackIntent, 0);

                                // With the cache service bound, the download is queued directly
                                // with the playback intent; otherwise AudioCacheService is started
                                // with a DOWNLOAD intent carrying the same pending intent as
                                // AUTOPLAY_INTENT.
                                if (startPlaybackIntent != null)
                                {
                                    if (cacheService != null)
                                        cacheService.enqueueDownload(audioItem.uri, false, true, startPlaybackIntent);
                                    else
                                    {
                                        Intent downloadIntent = new Intent("com.garnonia.mccaradabrazil.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.garnonia.mccaradabrazil.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.garnonia.mccaradabrazil.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.garnonia.mccaradabrazil.extra.AUTOPLAY_INTENT", startPlaybackIntent);
                                        startService(downloadIntent);
                                    }

                                    // Leaving the inner switch runs the analytics calls below and
                                    // returns true.
                                    break;
                                }

                                Toast.makeText(Audio365219.this,
                                        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }

                        return true;
                    }
                    case 12: // Download
                    {
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(trackIndex);

                            // Live streams and non-cacheable items are skipped. A bound service
                            // starts the download directly; otherwise AudioCacheService is started
                            // with AUTOPLAY set to false.
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.startDownload(audioItem.uri);
                                    return true;
                                }

                                Intent downloadIntent = new Intent("com.garnonia.mccaradabrazil.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.garnonia.mccaradabrazil.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.garnonia.mccaradabrazil.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                                return true;
                            }
                        }

                        return true;
                    }
                    // Cancelling needs the bound cache service; without it nothing happens.
                    case 13:
                    {
                        if (playlist != null && cacheService != null)
                        {
                            AudioItem audioItem = playlist.getItem(trackIndex);

                            if (audioItem != null)
                            {
                                cacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }

                        return true;
                    }
                    // Both groups start playback of the row.
                    case 14:
                    case 15:
                    {
                        playTrack(trackIndex);
                        break;
                    }
                    case 16: // Pause
                    {
                        // Pause and stop act only when the service plays this playlist and the row
                        // is its current track, so picking them on another row does nothing.
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, Audio365219.this, audioService.getClass());
                            startService(intent);
                            return true;
                        }

                        return true;
                    }
                    case 17: // Stop
                    {
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, Audio365219.this, audioService.getClass());
                            startService(intent);
                            return true;
                        }

                        return true;
                    }
                    case 18: // Rewind to the start
                    {
                        if (audioService != null && playlist != null)
                        {
                            boolean changed = false;

                            // For the current track the service seeks to 0 and the cached progress
                            // resets. For another row only the cached progress resets, which needs
                            // the cache service. The list is redrawn when something changed.
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                            {
                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);

                                if (cacheService != null)
                                    cacheService.setItemProgress(playlist.getUri(trackIndex), 0);

                                changed = true;
                            }
                            else if (cacheService != null)
                            {
                                cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                                changed = true;
                            }

                            if (changed)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }

                        return true;
                    }
                    case 19: // Delete from cache
                    {
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(trackIndex);

                            if (audioItem != null)
                            {
                                // A bound service deletes the file directly; otherwise a DELETE
                                // intent starts AudioCacheService.
                                if (cacheService != null)
                                {
                                    cacheService.deleteCache(audioItem.uri);
                                    return true;
                                }

                                Intent deleteIntent = new Intent("com.garnonia.mccaradabrazil.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.garnonia.mccaradabrazil.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                                return true;
                            }
                        }

                        return true;
                    }
                    default:
                    {
                        return super.onContextItemSelected(item);
                    }
                }

                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
        }

        return true;
    }

    /**
     * Expands the refresh item's action view and clears the flag when the menu exists; otherwise
     * the flag stays set, so onCreateOptionsMenu can start the animation once the item exists.
     */
    private void startRefreshAnimation()
    {
        refreshAnimating = true;

        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        }
    }

    /**
     * Collapses the action view when it is present, and clears the flag in either case.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

        refreshAnimating = false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Returning from the write-settings screen: if the permission is now held, the stored action
     * continues with the storage-permission step; if not, the pending action is dropped. Every
     * request code also reaches the parent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_WRITE_SETTINGS:
            {
                if (canWriteSettings())
                {
                    if (permissionRequest != -1 && pendingTrackIndex != -1)
                        setAsWithPermission(permissionRequest, pendingTrackIndex);
                }
                else
                {
                    permissionRequest = -1;
                    pendingTrackIndex = -1;
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Sets up the screen in this order: inflate the controls stub, attach click listeners,
     * configure the list, restore saved state, read the launch extras, load or build the playlist,
     * show the banner, record the display rotation, then tint the controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio365219_activity_title);

        // Initialize the music controls
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);

        // The stub is replaced by the music_controls layout; NO_ID lets the inflated root keep the
        // id from its own layout, and a null result hides the stub.
        if (controls != null)
        {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);

            if (controls.inflate() == null)
                controls.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);

        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.next);

        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (imageButton != null)
            imageButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(Audio365219.this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = AnalyticsHelper.getAppNameResId(this);

        boolean restoringTrackInfo;

        // Restores the track-info texts, the pending lookup and the menu state. A saved
        // pendingTrack counts as restoring track info even when the dialog wasn't showing, and the
        // LastBad7Html key must match the one onSaveInstanceState writes.
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrack != null)
                restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setTrackTitle(statusText);

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            restoringTrackInfo = false;

        Intent intent = this.getIntent();

        if (intent != null)
        {
            // AutoPlayTrack names a row to play once a service and playlist are available; -1 when
            // absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // With the manager idle, an expandable playlist is loaded from its saved file with a
        // maximum age of 86400000 ms, that is 24 hours, or 0 while a track-info dialog is shown or
        // restored. A fixed playlist is built from the resource arrays and shown at once. With the
        // manager busy, the playlist arrives later through PlaylistManagerReceiver.
        if (!Audio365219_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio365219_track_types,
                    R.array.Audio365219_track_files);

            if (playlistExpandable)
            {
                refreshNeeded = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.path = "Audio365219/playlist_831983_245788_365219";
                Playlist.PlaylistBuilder loaded = expander.fromResources(this, R.array.Audio365219_track_files,
                        R.array.Audio365219_track_titles,
                        R.array.Audio365219_track_descriptions,
                        R.array.Audio365219_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();

                refreshTrackList();
            }
        }
        else
        {
            // A fresh start still decides whether the refresh action belongs in the menu; after
            // recreation the restored values are kept, and a running expansion restarts the
            // animation.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio365219_track_types,
                        R.array.Audio365219_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio365219_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();

        applyThemeColors(-1); // default to the toolbar theme's control color
    }

    /**
     * Creates the two managed dialogs. The track-info dialog only inflates its layout here,
     * because onPrepareDialog fills it each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater factory = LayoutInflater.from(Audio365219.this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            // The OK button and cancelling both clear showingTrackInfo, so
                            // onSaveInstanceState stops recording the dialog as open.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case DIALOG_TRACK_INFO_PROGRESS:
            {
                ProgressDialog dialog = new ProgressDialog(Audio365219.this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    // Cancelling stops the lookup, forgets the track and removes the managed
                    // dialog, so the next request builds a new one; this cleanup runs only while a
                    // task exists.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }

                });

                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the references to the pending track and the service
     * before the parent's teardown.
     */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then tears
     * down what onStart set up: the cache sync task, the playback binding and the three receivers.
     * The cached views are dropped so they are looked up again, and blinking and the refresh
     * animation stop.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio365219_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        stopBlinking();
        stopRefreshAnimation();
    }

    /**
     * Binds AudioService with a START intent unless it is bound or binding, registers the three
     * local receivers if they are absent, and redraws the controls; onServiceConnected redraws
     * them again when the connection arrives.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.garnonia.mccaradabrazil.audio.action.START", null, Audio365219.this, AudioService.class);
            intent.putExtra("com.garnonia.mccaradabrazil.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garnonia.mccaradabrazil.broadcast.STATE_CHANGED");
            filter.addAction("com.garnonia.mccaradabrazil.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garnonia.mccaradabrazil.broadcast.POSITION_CHANGED");
            filter.addAction("com.garnonia.mccaradabrazil.broadcast.TRACK_CHANGED");
            filter.addAction("com.garnonia.mccaradabrazil.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garnonia.mccaradabrazil.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garnonia.mccaradabrazil.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garnonia.mccaradabrazil.Audio365219.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garnonia.mccaradabrazil.Audio365219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garnonia.mccaradabrazil.Audio365219.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garnonia.mccaradabrazil.Audio365219.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garnonia.mccaradabrazil.Audio365219.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        refreshPlaybackUi();
    }

    /**
     * A swatch of -1 leaves the controls' background unchanged; the title color then goes to
     * applyThemeColors, where -1 means using the toolbar theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(titleColor);
    }

    /**
     * For the info dialog, each section is shown or hidden from its field, with heading, divider
     * and text becoming GONE together when the text is empty. For the progress dialog, preparing
     * it starts the lookup, so a recreated activity that reshows the dialog from a restored
     * pendingTrack fetches again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView;
                View lineView;
                View headingView;

                // Set the track-info data values
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                // An empty or missing title is shown as the track_has_no_title text.
                if (textView != null)
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                // If a section has no text, the whole section is hidden.
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Scroll to the stored position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting delays the scroll until after the dialog has laid out its
                            // text.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_TRACK_INFO_PROGRESS) {

            // Live streams: a URL that differs from lastBadHtml is fetched with HtmlFetchTask for
            // stream statistics; otherwise the dialog opens with the empty result.
            final AudioItem item = pendingTrack;

            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    if (isNewBadHtml(item.uri))
                    {
                        pendingTrack = item;

                        HtmlFetchTask.DownloadListener2 callback = new HtmlFetchTask.DownloadListener2() {
                            @Override
                            public void onResult(ShoutcastInfo audioResult) {
                                showTrackInfo(item, audioResult);
                            }
                        };

                        HtmlFetchTask lookupTask = new HtmlFetchTask(callback);
                        infoTask = lookupTask;
                        lookupTask.execute(new String[] {item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    // Files: assets are opened under the playlist folder, so folder music and uri
                    // a.mp3 give music/a.mp3, and are read by AssetInfoTask; other files go to
                    // HttpInfoTask with their URI. Both report to an
                    // Audio365219_TrackInfoListener.
                    pendingTrack = item;

                    // Files show their tags.
                    DialogCallback callback = new Audio365219_TrackInfoListener(this, item);

                    if (item.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        infoTask = assetInfoTask;

                        try {
                            String assetPath = item.uri;
                            String path = playlist != null ? playlist.folder : null;

                            if (path != null && !"".equals(path))
                                assetPath = path + "/" + assetPath;

                            assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });

                        } catch (IOException e) {
                            // An unreadable asset still opens the dialog, without tag data; the
                            // post runs that after the current dialog preparation.
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrack = null;

                            if (uiHandler != null)
                                uiHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                        }
                    }
                    else
                    {
                        HttpInfoTask task = new HttpInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            }
            else
            {
                // Without a pending track, the progress dialog is removed through a post rather
                // than during its own preparation.
                if (uiHandler != null)
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    });
            }
        }
    }

    /**
     * Inflates the menu, and either pins share as an always-visible action with its icon or
     * removes it. Refresh is kept only when refreshNeeded, and a refresh animation requested
     * earlier starts now that refreshItem exists. The three-argument parent call receives the
     * inflater and false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareButtonEnabled)
        {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshAnimating)
                startRefreshAnimation();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Radio items in the shuffle and repeat submenus are checked from the persisted modes each
     * time the menu is prepared; OFF maps to repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the selected menu item for the current mode
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeItem != null)
        {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();

            if (shuffleModeMenu != null)
            {
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();
                int menuItemId = newShuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem item = shuffleModeMenu.findItem(menuItemId);

                if (item != null)
                    item.setChecked(true);
            }
        }

        // Check the selected menu item for the current mode
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeItem != null)
        {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();

            if (repeatModeMenu != null)
            {
                Playlist.RepeatMode newPlaylistMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;

                switch (newPlaylistMode)
                {
                    case ONE_TRACK:
                    {
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    }
                }

                MenuItem item = repeatModeMenu.findItem(menuItemId);

                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled items set result to true; anything left false, including the shuffle entries, is
     * passed to the parent.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {

            case R.id.share:
            {
                // With a prepared service, the share text is listening_to with the now-playing
                // text, unless that equals no_track, plus the URI of a remote item. Without one it
                // is the label of the playlist's current row. If it is still empty, it becomes
                // listening_to with the app name.
                String trackTitle = "";

                // Display track url and, if available, extra details
                if (audioService != null && audioService.isPrepared())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        trackTitle = getString(R.string.listening_to, nowPlaying);

                    AudioItem activeItem = audioService.getCurrentItem();

                    if (activeItem != null && activeItem.isRemote())
                    {
                        if (trackTitle.length() > 0)
                            trackTitle += " ";

                        trackTitle += activeItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    trackTitle = buildTrackLabel(playlist.getCurrentItem());

                if (trackTitle.length() == 0)
                    trackTitle = getString(R.string.listening_to, AnalyticsHelper.getAppName(this, accentColor));

                // Launch share intent
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, trackTitle);
                startActivity(intent);

                result = true;

                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            }

            // The scroll position is saved before expanding, so the rebuilt list can scroll back
            // to it.
            case R.id.refresh:
            {
                saveListPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
            // This entry only reports that there is no current track.
            case R.id.goto_current_track:
            {
                Toast.makeText(Audio365219.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // The repeat entries act only with a playlist; otherwise result stays false and the
            // parent sees the item.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
        }

        // If nothing else has been done, let system deal
        if (!result)
        {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }

        return result;
    }

    /**
     * Saves the list position on each pause and clears configChanging.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    /**
     * An empty result array means the request was cancelled. The pending row is read before both
     * fields are reset at the end, which happens for every request code, including those handed to
     * the parent.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_SET_IT_AS_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_SET_IT_AS_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_SET_IT_AS_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        permissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For an expandable playlist, when the screen returns: a manager status of EXPANDED starts a
     * new expansion, SAVED reloads the saved file with a 24-hour maximum age, and other statuses
     * do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.reset();

            PlaylistStatus status = Audio365219_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    /**
     * Sends a LOAD request for Audio365219_playlist.json with the given maximum age. The manager
     * answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver expand
     * the playlist instead.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent loadPlaylistIntent = new Intent("com.garnonia.mccaradabrazil.Audio365219.PlaylistManager.action.LOAD", null,
                this, Audio365219_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.FILENAME", "Audio365219_playlist.json");
        loadPlaylistIntent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadPlaylistIntent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Clears the task and pending track at once, then posts the rest to uiHandler, which removes
     * the progress dialog and fills the fields. A real result gives a title like Radio One, two
     * line breaks, then the stream title, plus a five-line stream section: online when status is
     * non-zero, then current and unique listeners, peak, maximum and bitrate. Artist, album and
     * year are blanked, and the description comes from the item.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo audioResult)
    {
        // Prepare to recreate the dialog each time
        infoTask = null;
        pendingTrack = null;

        if (uiHandler != null)
        {
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    // ShoutcastInfo.empty() is compared by reference, so only a result from a real
                    // lookup fills in the stream details.
                    if (audioResult != null && audioResult != ShoutcastInfo.empty()) {

                        String lineSeparator = System.getProperty("line.separator");

                        trackInfoTitle = audioResult.getTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + audioResult.getTitle() : audioItem.title;
                        trackInfoShoutcast = getString(audioResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, audioResult.currentListeners, audioResult.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, audioResult.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, audioResult.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, audioResult.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    // The lookup is over: no task to cancel and no track to resume after recreation
    static void clearTrackInfo(Audio365219 activity)
    {
        activity.infoTask = null;
        activity.pendingTrack = null;
    }

    // New info starts at the top of the dialog
    static void updateTrackInfoFields(Audio365219 activity)
    {
        activity.trackInfoScrollY = 0;
    }

    // Nothing to do: onPrepareDialog fills the dialog from the fields when it is shown
    static void prepareTrackInfoDialog(Audio365219 activity)
    {
    }

    // Returns true if the url differs from the last one whose page was considered bad
    private boolean isNewBadHtml(String streamUrl)
    {
        // A null URL is never new, so it is not fetched.
        return streamUrl != null && !streamUrl.equals(lastBadHtml);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Runs when the activity is recreated for a configuration change; the flag is set before the
     * parent's retained object is returned.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Stores the fields onCreate reads back, under the same keys. The scroll offset is read from
     * the live dialog only while it is showing; otherwise no offset is stored and onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                // Remember the scroll position of the track info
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

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Sets the mode on the activity's playlist, and for SHUFFLE shuffles it and redraws the list.
     * The service's playlist gets the mode too, and is shuffled only when its order differs from
     * the activity's, so a shared object shuffled above isn't shuffled again. SEQUENTIAL changes
     * only the mode. The mode is persisted, and the toast appears only for a non-empty message,
     * which the menu path omits.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String element)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            // Only shuffle the service's playlist if it isn't the one already shuffled above
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getActivityPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (element != null && element.length() > 0)
            showToast(element);
    }

    /**
     * Applies the repeat mode to the service and the playlist, updates the icon, persists
     * REPEAT_MODE and shows the message when one is given.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String element)
    {

        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getActivityPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (element != null && element.length() > 0)
            showToast(element);
    }

    /**
     * Stores the pending action, then explains why write-settings is needed. OK opens the system
     * screen for this package, and the result returns through onActivityResult with
     * REQUEST_CODE_WRITE_SETTINGS; Cancel or dismissal drops the pending action.
     */
    private void requestWriteSettingsPermission(int permissionType, int pendingIndex)
    {
        permissionRequest = permissionType;
        pendingTrackIndex = pendingIndex;

        // Inform users why the permission is needed
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                Uri packageUri = Uri.parse("package:com.garnonia.mccaradabrazil");
                                writeSettingsIntent.setData(packageUri);

                                Audio365219.this.startActivityForResult(writeSettingsIntent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        permissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons, which it tells apart by the which argument; dismissing
     * without a button goes to the cancel listener.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener dismissListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(dismissListener)
                .create()
                .show();
    }

    /**
     * Empty texts are ignored; a single Toast object is created on first use and reused for later
     * messages.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(Audio365219.this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon in indicatorColor; SHUFFLE keeps the current icon and tints
     * it with controlColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null)
        {
            int shuffleColor;

            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleColor = indicatorColor;
                    break;
                }
                case SHUFFLE:
                {
                    shuffleColor = controlColor;
                    break;
                }
                default:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            button.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the repeat icon in indicatorColor, while ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the repeat icon, both ending in controlColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        // Set the correct image (for repeat all, repeat single, or no repeat)
        if (imageView != null)
        {
            int controlTint;

            switch (repeatMode)
            {
                case OFF:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    controlTint = indicatorColor;
                    break;
                }
                case ONE_TRACK:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    controlTint = controlColor;
                    break;
                }
                case ALL_TRACKS:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(Audio365219.this, R.attr.colorPrimary));
                    controlTint = controlColor;
                    break;
                }
                default:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            imageView.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The playlist is placed in the manager's current-playlist slot before the SAVE intent starts
     * the manager.
     */
    private void savePlaylist()
    {
        Intent savePlaylistIntent = new Intent("com.garnonia.mccaradabrazil.Audio365219.PlaylistManager.action.SAVE", null,
                this, Audio365219_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.FILENAME", "Audio365219_playlist.json");
        Audio365219_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Attaches the playlist to the list, creating the adapter on first use, and scrolls to the
     * saved listIndex. With a playlist and a connected service it then handles auto-play as
     * onServiceConnected does: a requested row plays if the service is stopped or paused on
     * another playlist, or row 0 plays when autoPlayPending. Without a pending request it returns
     * early.
     */
    private void refreshTrackList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(Audio365219.this, this, this, playlist, R.layout.audio_list_row_audio365219));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);

        if (settings != null)
        {
            int pos = settings.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(pos);
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());

                // Play if the service is stopped, or paused on another playlist
                if (audioService.isStopped() || audioService.isPaused() && playlistChanged)
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending)
                    return;

                boolean playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && playlistChanged)
                    playTrack(0);
            }

            autoPlayPending = false;
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.garnonia.mccaradabrazil.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.garnonia.mccaradabrazil.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives playlist-manager results. For a loaded or expanded playlist it takes the manager's
     * current playlist, applies the persisted modes, merges it into the service, and redraws the
     * list and icons; a loaded one is also saved back and refreshes the controls.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // updatePlayer is computed before playlist is replaced, so it compares the service's
            // list with the previous playlist.
            if ("com.garnonia.mccaradabrazil.Audio365219.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Only hand the playlist to the service if it has none or already plays ours
                boolean updatePlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Copy the playing mode
                Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio365219_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = playlistRepeatMode;
                    playlist.shuffleMode = playlistShuffleMode;

                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saving writes the playlist back with the modes applied above.
                    savePlaylist();

                    if (updatePlayer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();

                    // As in onServiceConnected, a service paused on this playlist starts the time
                    // blinking.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        if (blinker != null)
                            blinker.start();
                }

                return;
            }

            // With no usable saved playlist, the receiver falls back to expanding from the
            // resources.
            if ("com.garnonia.mccaradabrazil.Audio365219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }

            if ("com.garnonia.mccaradabrazil.Audio365219.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updatePlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistShuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio365219_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = playlistRepeatMode;
                    playlist.shuffleMode = playlistShuffleMode;

                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updatePlayer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The animation stops even when the manager returned no playlist.
                stopRefreshAnimation();

                return;
            }

            // ERROR broadcasts carry a PlaylistStatus name, and valueOf throws for an unknown
            // name. Only an expansion error has a visible effect here: stopping the refresh
            // animation.
            if (!"com.garnonia.mccaradabrazil.Audio365219.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.garnonia.mccaradabrazil.Audio365219.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.STATUS");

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
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receives AudioService broadcasts while it is registered, between onStart and onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Only process the event if the service is playing the tracks supplied by this activity
            if (!isPlayingThisPlaylist())
                return;

            if ("com.garnonia.mccaradabrazil.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.garnonia.mccaradabrazil.extra.STATE");
                intent.getIntExtra("com.garnonia.mccaradabrazil.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState constant; a missing
                // or unknown value makes valueOf throw.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);

                // Preparing shows the pause button and resets the time. Stopped clears time,
                // buttons and blinking, and empties the title unless it reads no_track. Playing
                // refreshes the controls. Paused shows play and starts the time blinking.
                switch (newState)
                {
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped:
                    {
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                    }
                    case Playing:
                    {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                            blinker.start();

                        break;
                    }
                }

                // Force all items to redraw, in case a current track icon is still displayed
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();

                return;
            }

            if ("com.garnonia.mccaradabrazil.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are skipped while the seek bar isn't cached, for example after
                // onStop cleared it and before the next refresh.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.garnonia.mccaradabrazil.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }

                return;
            }

            if ("com.garnonia.mccaradabrazil.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text shows no_track; a non-empty one becomes an empty title when the
                // service is stopped and the title doesn't already read no_track.
                String nowPlayingText = intent.getStringExtra("com.garnonia.mccaradabrazil.extra.NOW_PLAYING_TEXT");

                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else
                {
                    // If the service is stopped, clear the title text
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);

                return;
            }

            // An ERROR broadcast shows its message as the title; TRACK_CHANGED has no handling
            // here.
            if (!"com.garnonia.mccaradabrazil.broadcast.TRACK_CHANGED".equals(action)
                    && "com.garnonia.mccaradabrazil.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.garnonia.mccaradabrazil.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Brings the cache states of the playlist's tracks in line with the files
     * on storage and with the current playback state.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Owning activity; it must be assigned before execute, because doInBackground reads its
         * playlist and services.
         */
        Audio365219 activity;

        /**
         * Runs off the UI thread and walks the rows until done or cancelled. With a playback
         * service it also stops stale PLAYING or STREAMING states and marks the playing row as
         * playing, streaming or paused; without one it only reconciles downloaded flags. The
         * returned Boolean tells onPostExecute whether to redraw.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean somethingChanged = false;

            if (currentPlaylist != null && activity.cacheService != null)
            {
                boolean cacheAccessible = NetworkUtils.canUseStorage();
                boolean downloadAllowed = NetworkUtils.canDownload();

                if (activity.audioService != null)
                {
                    boolean activePlayback = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With another playlist playing, AudioItem.empty() is compared in place of the
                    // service's current item.
                    AudioItem currentAudioItem = activePlayback ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();

                    for (int position = 0; position < itemCount && !isCancelled(); position++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(position);

                        if (audioItem == null)
                            continue;

                        String url = audioItem.uri;
                        boolean currentItem = audioItem.isSameAs(currentAudioItem);

                        if (activity.cacheService.hasItem(url))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                            // A downloaded item whose file is missing, or whose storage is
                            // unusable, loses the flag. A DOWNLOADED state without the flag gains
                            // it when the file exists, and drops to NONE otherwise.
                            if (cacheItem.downloaded)
                            {
                                // If the item is downloaded but its file is gone, clear the state
                                if (!(cacheAccessible && activity.cacheFileExists(cacheItem.fileName)))
                                {
                                    activity.cacheService.setItemDownloaded(url, false);
                                    somethingChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cacheAccessible && activity.cacheFileExists(cacheItem.fileName))
                                    activity.cacheService.setItemDownloaded(url, true);
                                else
                                    activity.cacheService.setState(url, CacheItem.CacheState.NONE);

                                somethingChanged = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Queued downloads start only when downloading is allowed and the item
                            // is cacheable and not live. A PLAYING or STREAMING state on a row
                            // that isn't the one being played becomes STOPPED.
                            if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                    activity.cacheService.startDownload(audioItem.uri);
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!activePlayback || !currentItem))
                            {
                                activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                somethingChanged = true;
                            }
                        }

                        // The row the service is playing is marked STREAMING or PLAYING while it
                        // plays, and PAUSED while it is paused.
                        if (activePlayback && currentItem)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);

                                somethingChanged = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                somethingChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    int itemCount = activity.playlist.size();

                    for (int position = 0; position < itemCount && !isCancelled(); position++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(position);

                        if (audioItem == null)
                            continue;

                        String url = audioItem.uri;

                        if (activity.cacheService.hasItem(url))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                            // continue skips rows whose flag already matches the file, so
                            // somethingChanged is set only for rows that were updated.
                            if (cacheItem.downloaded)
                            {
                                if (cacheAccessible && activity.cacheFileExists(cacheItem.fileName))
                                    continue;

                                activity.cacheService.setItemDownloaded(url, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                if (cacheAccessible && activity.cacheFileExists(cacheItem.fileName))
                                    activity.cacheService.setItemDownloaded(url, true);
                                else
                                    activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                            }

                            somethingChanged = true;
                        }
                    }
                }
            }

            return somethingChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // Redraw the list if any cache state changed
            Boolean somethingChanged = (Boolean) obj;

            // A cancelled task or a missing list view skips the redraw.
            if (!isCancelled() && somethingChanged && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
