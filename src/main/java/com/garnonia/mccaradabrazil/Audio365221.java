/*
 * Runs an audio playlist screen: it builds or loads a playlist, hands it to a bound AudioService
 * for playback, and keeps the seek bar, time labels, title, play and pause buttons and list rows
 * in step with the service's state. onStart binds the service and registers local receivers for
 * playback, ringtone and playlist-manager broadcasts, and onStop saves an expandable playlist,
 * unbinds the service and unregisters those receivers. Expandable playlists are loaded or expanded
 * by Audio365221_PlaylistManager, which hands its result back through its static current playlist
 * and a broadcast caught by PlaylistManagerReceiver. Shuffle and repeat modes are kept in named
 * shared preferences and applied to both the local and the service playlist. Context-menu actions
 * are picked by group id, and each entry's item id carries the track index.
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
import android.content.res.AssetManager;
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
 * Audio playlist activity.
 */
public class Audio365221 extends AndromoActivity
        implements
            View.OnClickListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ContextMenuCreator
{
    /** Master enable/disable flag of the component. */
    private static boolean ENABLED = true;

    /** Helper object to check the content editions and other platform constraints. */
    private static ActivityHelper helper = new ActivityHelper();

    /** Toolbar background color. */
    private int toolbarColor;

    /** Track title or status message. */
    private String statusText;

    /** Instance of the local AudioService object. */
    private AudioService audioService;

    /** Broadcast receiver that receives broadcast messages from AudioService. */
    private AudioServiceReceiver audioServiceReceiver;

    /** Flag set when a connection to the AudioCacheService object has been made. */
    private boolean cacheBound;

    /** Instance of the local AudioCacheService object. */
    private AudioCacheService cacheService;

    /** Broadcast receiver that receives broadcast messages from SetRingtoneService. */
    private SetRingtoneReceiver setRingtoneReceiver;

    /** Broadcast receiver that receives broadcast messages from PlaylistManager. */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** Used to register the local broadcast receivers. */
    private LocalBroadcastManager localBroadcastManager;

    /** Asynchronous task used to update user interface based on cache status changes. */
    private CacheSyncTask cacheSyncTask;

    /** View shown in the track info dialog. */
    View trackInfoView;

    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState saves it and
     * onPrepareDialog reapplies it, and it is reset to 0 whenever new track info is filled in, so
     * fresh info always opens at the top.
     */
    int trackInfoScrollY;
    /**
     * Text fields shown by the track info dialog (id 2). onPrepareDialog shows the heading,
     * divider line and text for a field only when its value is non-empty, and hides all three
     * otherwise. Every field is saved in onSaveInstanceState and restored in onCreate.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream status text built by showTrackInfo from a ShoutcastInfo result. It is set
     * to an empty string for tracks read from tags, which hides the stream section of the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info lookup is pending while the progress dialog (id 3) shows. It is saved as a
     * parcelable across recreation and is cleared as soon as a lookup ends, fails or is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task. The progress dialog's cancel handler and onDestroy cancel it, and each
     * result callback sets it back to null.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Stream address compared by isNewHtml. A live stream whose address equals this value skips
     * the network lookup and shows empty stream info at once. It is saved and restored under the
     * key LastBad7Html.
     */
    volatile String lastBadHtml;

    /** Flag set when the playlist can be expanded by the playlist manager. */
    private boolean playlistExpandable;

    /** Flag used to automatically play the first playlist track. */
    private boolean pendingAutoPlay;

    /** Flag to indicate the activity is retaining non-configuration data across configuration changes. */
    private boolean retainingInstance;

    /** List showing the playlist tracks. */
    protected RecyclerView recyclerView;
    /**
     * Used by savePlaylistState to record the first fully visible row and by refreshPlaylistView
     * to scroll back to that row.
     */
    protected LinearLayoutManager layoutManager;

    /** The refresh item in the toolbar. */
    private MenuItem refreshItem;

    /** Flag set when progress spinner needs to start spinning once the associated action is attached. */
    private boolean progressWhenReady;

    /** Flag checked by the menu creator (onCreateOptionsMenu) to show the refresh action. */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is meant to show. The dialog's OK and cancel handlers clear
     * it, onPrepareDialog fills the dialog only while it is set, and onCreate uses it to choose a
     * playlist max age of 0.
     */
    boolean showingTrackInfo;

    /** Audio file playlist. */
    private Playlist playlist;

    /** Cleared when the cache service disconnects. */
    private AudioCacheControl pendingTask;

    /** Progress bar associated to the track playback. */
    private SeekBar seekBar;

    /** Text showing the current track time. */
    private TextView currentTimeView;
    /** Text showing the total track time. */
    private TextView totalTimeView;

    /** Track title or status message view. */
    private TextView trackTitleView;

    /**
     * Cached play and pause buttons. When both exist, updatePlayPauseButtons keeps exactly one of
     * them visible.
     */
    private ImageButton playButton, pauseButton;

    /**
     * App name resource id from AnalyticsHelper, looked up once in onCreate (-1 means not yet
     * looked up). It is used to build the share text when no track text is available.
     */
    int analyticsKey = -1;

    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track index of a set-sound action
     * that waits on a permission dialog or the write-settings screen. Both go back to -1 when the
     * action runs or is declined, and onActivityResult resumes only when both differ from -1.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;

    /**
     * Read from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /** Toast reused for the status messages. */
    private Toast toast = null;

    /**
     * Tints for active controls and for inactive indicators. Both start at the same value and are
     * set by applyThemeColor, which runs in onCreate and again in onToolbarSwatchReady.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /** Flag set when a connection to the AudioService object has been made. */
    private boolean serviceBound = false;
    /** Flag set when a connection to the AudioService object has been requested. */
    private boolean bindRequested = false;

    /** Ringtone enabled/disabled indicator. */
    private boolean ringtoneEnabled = true;

    /** Notification enabled/disabled indicator. */
    private boolean notificationEnabled = true;

    /** Alarm enabled/disabled indicator. */
    private boolean alarmEnabled = true;

    /** Share enabled/disabled indicator. */
    private boolean shareEnabled = true;
    /** Flag used to show the share item as an action. */
    private boolean showShareAction = true;

    /** Flag used to track blinking text visibility. */
    private boolean titleBlinkOn = false;

    /** Handler used to post track info dialog updates to the UI thread. */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, read in onCreate; -1 until it has been read.
     */
    private int displayRotation = -1;

    /** Index of the track to play automatically, or -1. */
    private int autoPlayTrack = -1;

    /**
     * Managed dialog ids. 2 shows the filled-in track info, and 3 is the progress dialog whose
     * preparation starts the lookup. Some callers pass the plain numbers 2 and 3 instead of these
     * names.
     */
    final static private int TRACK_INFO_DIALOG = 2;
    final static private int SHOW_TRACK_INFO_DIALOG = 3;

    /** Binder connection to AudioService Binder object. */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        // Runs when the bind from onStart or playTrack completes. It takes the service from the
        // binder, brings the playlists of activity and service into agreement, and serves any
        // auto-play request.
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            // audioService is checked for null again below before each use of the service.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Redraws seek bar, times and buttons now that the service is known.
            updateServiceState();

            // A service paused on this activity's playlist makes the current time blink, just as a
            // Paused broadcast would.
            if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                if (blinkController != null)
                {
                    blinkController.start();
                }
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist currentPlaylist = audioService.getPlaylist();

                // When the service already holds a non-empty playlist, it is adopted only if it is
                // the same playlist, so the service's current track and state show in the list. A
                // different playlist is left running in the service untouched.
                if ((currentPlaylist != null) && (currentPlaylist.size() != 0))
                {
                    if (playlist.isSamePlaylist(currentPlaylist))
                    {
                        // Adopting the service's own instance means activity and service then work
                        // on one shared Playlist object.
                        playlist = currentPlaylist;

                        audioService.retryCount = 0;

                        // Clears the service's auto-play flag so that connecting does not by
                        // itself start playback.
                        audioService.setAutoPlay(false);

                        PlaylistAdapter pva = (PlaylistAdapter) recyclerView.getAdapter();
                        if (pva != null)
                        {
                            pva.setPlaylist(currentPlaylist);
                        }
                    }
                } else
                {
                    // An absent or empty service playlist is replaced by this activity's playlist.
                    audioService.setPlaylist(playlist);

                    audioService.retryCount = 0;

                    audioService.setAutoPlay(false);
                }

                // The AutoPlayTrack index from the launching intent plays only when the service is
                // stopped, or paused on a different playlist. The index is consumed either way, so
                // reconnecting later does not play it again.
                if (autoPlayTrack >= 0)
                {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay)
                {
                    playTrack(0);

                    pendingAutoPlay = false;
                }
            }

            // Indicators follow the stored modes, which getShuffleMode and getRepeatMode read from
            // preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /** Binder connection to AudioCacheService Binder object. */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Takes the cache service from the binder and points it at the shared cache file.
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // The shared cache file is selected before this activity's own older file is merged
            // into it, on every connect.
            cacheService.setCacheFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio365221_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // A pending cache task is dropped together with the connection.
            cacheBound = false;

            pendingTask = null;
        }
    };

    /** Blinking text controller, toggles the current time while playback is paused. */
    private BlinkController blinkController = new BlinkController(new Runnable()
    {
        // Each call flips the current-time label between visible and invisible, so repeated calls
        // make it blink. stopBlinking stops the controller and leaves the label visible.
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (titleBlinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /** Handler that triggers updating the seek position in the audio progress bar. */
    private Runnable progressRunnable = new Runnable()
    {
        // Copies the service's position into the seek bar and current-time label, then posts
        // itself again one second later only while the service is still playing. Updates therefore
        // stop on their own after a pause or stop, and updateServiceState restarts them.
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);

                        setCurrentTime(TimeFormatter.format(position));
                    } else
                    {
                        // A position of -1 means none is known, so the label shows 0:00.
                        seekBar.setProgress(position);

                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Build message to share the current selected track.
     * @param item track to share
     * @return 'listening to' string for the selected track
     */
    private String buildTrackText(AudioItem item)
    {
        // Builds "title (artist, album, year)" and leaves out missing parts, so title Song, artist
        // A and year 2001 give "Song (A, 2001)". A remote item adds a space and its address.
        // Without a title only the address is used. The result is always wrapped in the
        // listening_to string, even when item is null and the text is empty.
        String text = "";

        if (item != null)
        {
            String itemTitle = item.title;
            if ((itemTitle != null) && (itemTitle.length() > 0))
            {
                String itemArtist = item.artist;
                String itemAlbum = item.album;
                String itemYear = item.year;
                boolean hasArtist = ((itemArtist != null) && (itemArtist.length() > 0));
                boolean hasAlbum = ((itemAlbum != null) && (itemAlbum.length() > 0));
                boolean hasYear = ((itemYear != null) && (itemYear.length() > 0));

                text = itemTitle;

                // The parentheses are added only when at least one of artist, album or year is
                // present. Album plus year alone gives "Song (B, 2001)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    text += " (";

                    if (hasArtist)
                    {
                        text += itemArtist;

                        if (hasAlbum)
                        {
                            text += ", " + itemAlbum;
                        }

                        if (hasYear)
                        {
                            text += ", " + itemYear;
                        }
                    } else if (hasAlbum)
                    {
                        text += itemAlbum;

                        if (hasYear)
                        {
                            text += ", " + itemYear;
                        }
                    } else if (hasYear)
                    {
                        text += itemYear;
                    }

                    text += ")";
                }

                // Remote items add their address so the shared text carries a link. The title is
                // non-empty in this branch, so the space separator is always added.
                if (item.isRemote())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else
            {
                // With no title, the address alone is used, and a track with neither gives an
                // empty text inside the listening_to string.
                String itemUrl = item.uri;
                if ((itemUrl != null) && (itemUrl.length() > 0))
                {
                    text = item.uri;
                }
            }
        }

        return (Audio365221.this.getString(R.string.listening_to, text));
    }

    /**
     * Checks external-storage write permission before setting a ringtone, notification or alarm
     * sound, where requestCode 1, 2 or 3 picks the type. Without permission it shows a rationale
     * dialog or asks the system directly, and onRequestPermissionsResult finishes the action with
     * the saved index. With permission it calls setAudioType at once.
     */
    private void setAudioWithPermission(int requestCode, int itemIndex)
    {
        // Save these values since this method may be called after a permissions dialog has been displayed
        permissionRequestCode = requestCode;
        permissionItemIndex = itemIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog is shown only when the platform asks for it, such as after an
            // earlier refusal. Otherwise the system prompt is shown straight away.
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (showRationale)
            {
                String dialogMessage = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code goes through the system and back to
                                // onRequestPermissionsResult, which uses it to pick the sound
                                // type.
                                ActivityCompat.requestPermissions(Audio365221.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining, or any other button, clears the pending action so it
                                // cannot resume later.
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                };

                showPermissionDialog(dialogMessage, clickListener, cancelListener);
            } else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else
        {
            // Permission is already granted, so the action runs now. An unknown code does nothing
            // but still clears the saved values.
            switch (requestCode)
            {
                case 1:
                    setAudioType(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAudioType(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAudioType(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            permissionItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge in
     * milliseconds. onCreate passes one day (86,400,000 ms) or 0, and onRestart passes one day.
     * The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistWithMaxAge(long maxAge)
    {
        Intent playlistIntent = new Intent("com.garnonia.mccaradabrazil.Audio365221.PlaylistManager.action.LOAD", null, this, Audio365221_PlaylistManager.class);

        playlistIntent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.FILENAME", "Audio365221_playlist.json");
        playlistIntent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(playlistIntent);
    }

    /**
     * Builds the event name by lowercasing the type name, which gives audio_event.
     */
    private static String getEventName()
    {
        String constName = "Audio";
        return (constName.toLowerCase() + "_event");
    }

    /**
     * Fills the track info fields for a live stream from a lookup result and shows dialog 2. The
     * work is posted to handler, which was created with the activity on the UI thread, so the
     * dialog calls run there whichever thread delivers the result.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // The lookup is over, so the task and pending item are cleared first. That way a
        // recreation does not start the lookup again.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Removes the progress dialog before the info dialog opens.
                    removeDialog(3);

                    String ls = System.getProperty("line.separator");

                    String shoutcast = "";

                    // ShoutcastInfo.empty() is compared by reference. Only a real result fills in
                    // the stream details, and the title then gets the server name two line breaks
                    // below it.
                    if ((info != null) && (info != ShoutcastInfo.empty()))
                    {
                        String serverName = info.getTitle();

                        if (serverName.length() > 0)
                        {
                            trackInfoTitle = item.title + ls + ls + serverName;
                        } else
                        {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status shows as online and zero as offline. The lines after
                        // it show current and unique listeners, peak and maximum listeners and
                        // bitrate, each on its own line.
                        shoutcast += Audio365221.this.getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += ls;
                        shoutcast += Audio365221.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcast += ls;
                        shoutcast += Audio365221.this.getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcast += ls;
                        shoutcast += Audio365221.this.getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcast += ls;
                        shoutcast += Audio365221.this.getString(R.string.metadata_bitrate, info.bitrate);
                    } else
                    {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Streams have no tag fields, so artist, album and year are emptied, which
                    // hides their rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // views only while it is true.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    void clearTrackInfo()
    {
        // The lookup is over: no task to cancel and no item to resume after recreation.
        trackInfoTask = null;
        trackInfoItem = null;
    }

    void updateTrackInfoFields()
    {
        // New fields are shown from the top of the dialog.
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog()
    {
        // Nothing to do: onPrepareDialog fills the dialog from the fields when it is shown.
    }

    /**
     * Tints the shuffle button. SHUFFLE keeps the current drawable with the active color, while
     * SEQUENTIAL and any other mode get the plain shuffle drawable with the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            int color;

            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this activity's playlist and to the service's, updates the icon,
     * stores the mode in preferences, and shows the message when it is non-empty. It works with
     * neither playlist present too, storing the mode for later.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = newMode;

            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Turning shuffle on reorders the local playlist, so the list is redrawn. Turning
                // it off only changes the mode field here.
                playlist.shuffle();

                RecyclerView.Adapter rva = recyclerView.getAdapter();

                if (rva != null)
                {
                    rva.notifyDataSetChanged();
                }
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = newMode;

            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's playlist is reshuffled only when its order differs from the
                // freshly shuffled local one, so a playlist already in the same order is not
                // shuffled twice.
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                // Stored by enum name; getShuffleMode turns it back into a mode with valueOf.
                prefsEditor.putString("PLAYLIST_MODE", newMode.name());
                prefsEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Sets the repeat icon and tint. OFF shows the plain icon in the inactive color, ONE_TRACK the
     * repeat-one icon in the active color, and ALL_TRACKS the plain icon in the active color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            int color;

            switch (mode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // This primary-color filter is replaced by the active-color filter at the end
                    // of the method.
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, updates the icon and stores the
     * mode name. The message is shown only when it is non-empty, so menu callers pass null to stay
     * silent.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = newMode;
        }

        updateRepeatIcon(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", newMode.name());
                prefsEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. Back or a
     * touch outside the dialog goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Shows pause only when started is true and the service holds this activity's playlist, and
     * shows play in every other case. Buttons are looked up only when not already cached.
     */
    private void updatePlayPauseButtons(final boolean started)
    {
        final boolean isPlaying = started && isPlayingPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            } else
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
            } else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Tests if the cached file for the given path exists on the device.
     */
    private boolean cachedFileExists(String path)
    {
        // Returns false for a missing cache service or an empty path. Otherwise it checks whether
        // a file exists at the local path the cache service maps the path to.
        return ((cacheService != null) &&
            (path != null) &&
            (path.length() > 0) &&
            new File(cacheService.getLocalPath(path)).exists());
    }

    /**
     * True for any non-null address other than lastBadHtml; a null address always gives false.
     */
    private boolean isNewHtml(String url)
    {
        return ((url != null) && !url.equals(lastBadHtml));
    }

    /**
     * Explains the need to change system settings. OK opens the system screen that manages
     * write-settings permission for this package with request code 50, and onActivityResult
     * resumes the saved action if the permission was then granted.
     */
    private void requestWriteSettings(int requestCode, int itemIndex)
    {
        // Save these values so we'll be able to call setAudio when permission has been granted
        permissionRequestCode = requestCode;
        permissionItemIndex = itemIndex;

        final String dialogMessage = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.garnonia.mccaradabrazil");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        };

        this.showPermissionDialog(dialogMessage, clickListener, cancelListener);
    }

    /**
     * Hands the new playlist to the audio service, keeping the current track selected when the
     * service is already playing the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null)
            {
                // Called on the playlist class before the service's playlist is compared.
                Playlist.ensureLoaded();

                // If the service's playlist does not match this activity's, a different playlist
                // is left in the service and nothing is handed over. The same playlist instead has
                // its current track carried into newPlaylist.
                if (!currentPlaylist.matches(playlist))
                {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The service's current index is trusted only if the item at that index is the
                    // one the service reports. Otherwise the playing item is searched for in
                    // newPlaylist, first as an item and then by address. For example, if the
                    // service sits at 4 but its item now sits at 2 in newPlaylist, index 2 is
                    // chosen.
                    int newTrack = currentPlaylist.getCurrentIndex();
                    if ((newTrack == -1) ||
                        !AudioItem.areSame(currentPlaylist.getItem(newTrack), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            newTrack = newPlaylist.indexOf(item);
                            if (newTrack == -1)
                            {
                                newTrack = newPlaylist.indexOfUri(item.uri);
                            }
                        } else
                        {
                            newTrack = -1;
                        }
                    }

                    // A result of -1 or any other invalid index leaves newPlaylist's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(newTrack))
                    {
                        newPlaylist.setCurrentIndex(newTrack);
                    }
                }

                // The new playlist takes over the service's playback state, so rows can show
                // playing or paused correctly.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached when the service had no playlist, or when it holds the same or a matching
            // playlist. The retry count restarts with the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * One Toast is created on first use and then reused with new text for every later status
     * message. Null or empty messages show nothing.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(Audio365221.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A value of -1 asks for the toolbar theme's text color, and any other value is used directly
     * as the active color. The inactive color is the theme's secondary text color derived from the
     * active one, or equals the active color when the theme attribute is absent. Controls get the
     * active tint, and shuffle and repeat indicators get the inactive tint.
     */
    private void applyThemeColor(int accentColorValue)
    {
        // If the toolbar theme attribute is missing here, activeColor keeps whatever value it had
        // before.
        if (accentColorValue == -1)
        {
            int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0)
            {
                accentColorValue = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                activeColor = accentColorValue;
            }
        } else
        {
            activeColor = accentColorValue;
        }

        // Starts equal to the active color, so it stays that way when no toolbar theme is set.
        inactiveColor = activeColor;

        int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeRes), activeColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
        {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
        {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(activeColor);
        }

        TextView curTime = (TextView) findViewById(R.id.time_current);
        if (curTime != null)
        {
            curTime.setTextColor(activeColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null)
        {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null)
        {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Needs mounted external storage, a playlist and a valid track index. Live streams are
     * refused, and ringtones also need a phone service. Otherwise SetRingtoneService is started
     * with the item, the playlist folder and the RingtoneManager type. Each refusal shows a long
     * toast naming the reason.
     */
    private void setAudioType(int itemIndex, int type)
    {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (mounted)
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex))
                {
                    item = playlist.getItem(itemIndex);
                }

                if (item != null)
                {
                    // Live streams have no file to use, so the message names the sound type that
                    // could not be set.
                    if (item.type.isLiveStream())
                    {
                        Toast
                            .makeText(
                                Audio365221.this,
                                getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                                Toast.LENGTH_LONG)
                            .show();
                    } else if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast
                            .makeText(
                                Audio365221.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                            .show();
                    } else
                    {
                        Intent ringtoneIntent = new Intent(Audio365221.this, SetRingtoneService.class);

                        ringtoneIntent.putExtra("com.garnonia.mccaradabrazil.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.garnonia.mccaradabrazil.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.garnonia.mccaradabrazil.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(ringtoneIntent);
                    }
                } else
                {
                    Toast
                        .makeText(
                            Audio365221.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                        .show();
                }
            } else
            {
                Toast
                    .makeText(
                        Audio365221.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                    .show();
            }
        } else
        {
            Toast
                .makeText(
                    Audio365221.this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                    Toast.LENGTH_LONG)
                .show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws, so callers pass only
     * the ringtone, notification and alarm types.
     */
    private String getTypeName(int type)
    {
        int resId;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return (getString(resId));
    }

    /**
     * Called when the activity is starting, after setContentView has been called.
     *
     * @param savedInstanceState If the activity is being re-initialized after previously
     *            being shut down then this Bundle contains the data it most recently supplied in onSaveInstanceState(Bundle). Note: Otherwise it is null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Create the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio365221_activity_title);

        // Inflates the music controls layout into its stub. NO_ID leaves the inflated root's own
        // id unchanged.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Every control button sends its clicks to onClick, which tells them apart by view id.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView is used without a null check in many methods, so the layout must provide
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (analyticsKey == -1)
        {
            analyticsKey = AnalyticsHelper.getAppNameResId(this);
        }

        // Set when the saved state shows the info dialog open or a lookup pending. Either case
        // forces a max age of 0 below.
        boolean similarToAllTracksPlayed = false;

        if (savedInstanceState != null)
        {
            similarToAllTracksPlayed = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = similarToAllTracksPlayed;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A pending lookup item comes back here, and the lookup starts again when dialog 3 is
            // prepared.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                similarToAllTracksPlayed = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle also puts the restored text back into statusText.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Restores the flags that onCreateOptionsMenu reads when it rebuilds the refresh
            // action and spinner.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get initial track index
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // Only build the playlist when the playlist manager is not already loading it
        if (!Audio365221_PlaylistManager.isBusyLoading(this))
        {
            // Whether the playlist can be expanded depends on the track types and files resource
            // arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio365221_track_types, R.array.Audio365221_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                final long ONE_DAY_MILLISECS = (24 * 60 * 60 * 1000);

                // A fresh start accepts a saved playlist file up to one day old (24*60*60*1000 =
                // 86,400,000 ms). A restore with the info dialog open or a lookup pending passes 0
                // instead.
                long maxAge = ((!showingTrackInfo && !similarToAllTracksPlayed) ? ONE_DAY_MILLISECS : 0);

                loadPlaylistWithMaxAge(maxAge);
            } else
            {
                // A playlist that cannot be expanded is built at once from the resource arrays
                // with the stored modes, and then shown.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.path = "Audio365221/playlist_831983_245788_365221";
                expander = expander.fromResources(this,
                    R.array.Audio365221_track_files,
                    R.array.Audio365221_track_titles,
                    R.array.Audio365221_track_descriptions,
                    R.array.Audio365221_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshPlaylistView();
            }
        } else
        {
            // After a restore these flags came from the saved bundle, so they are recomputed only
            // on a fresh start.
            if (savedInstanceState == null)
            {
                needRefreshAction = Playlist.isExpandable(this, R.array.Audio365221_track_types, R.array.Audio365221_track_files);
                playlistExpandable = needRefreshAction;
            }

            // An expansion already running shows the spinner. If the menu is not built yet,
            // startProgress defers it.
            if (Audio365221_PlaylistManager.isExpanding(this))
            {
                startProgress();
            }
        }

        // Volume keys control the music stream while this screen shows.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.showBanner(this, adLayout);

        WindowManager wm = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
        Display display = wm.getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // A value of -1 takes colors from the toolbar theme until onToolbarSwatchReady supplies a
        // text color.
        applyThemeColor(-1);
    }

    /**
     * A preference file named explicitly, which holds the shuffle and repeat modes. The list
     * position and player state go to getPreferences, a separate file for this activity.
     */
    private SharedPreferences getPrefs()
    {
        return (getSharedPreferences("com.garnonia.mccaradabrazil.AudioActivity", MODE_PRIVATE));
    }

    /**
     * The stored name comes first and defaults to OFF. valueOf never returns null and throws on a
     * name that is not a RepeatMode constant, so the playlist and service fallbacks run only when
     * prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode newMode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            newMode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (newMode == null)
        {
            if (playlist != null)
            {
                newMode = playlist.repeatMode;
            } else if (audioService != null)
            {
                newMode = audioService.getRepeatMode();
            } else
            {
                newMode = Playlist.RepeatMode.OFF;
            }
        }

        return (newMode);
    }

    /**
     * Same lookup as getRepeatMode: the stored name defaults to SEQUENTIAL, and the fallbacks run
     * only when prefs is null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode newMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String shuffleModeText = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            newMode = Playlist.ShuffleMode.valueOf(shuffleModeText);
        }

        if (newMode == null)
        {
            if (playlist != null)
            {
                newMode = playlist.shuffleMode;
            } else if (audioService != null)
            {
                newMode = audioService.getShuffleMode();
            } else
            {
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return (newMode);
    }

    /**
     * Stores the first fully visible row (0 when none is visible) and, when a playlist exists, its
     * player state and current index in this activity's own preferences. refreshPlaylistView later
     * scrolls back to listIndex.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);

            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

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
     * True when the service's playlist is the same playlist as this activity's, whatever the
     * playback state. Most service-driven UI changes and the receiver's broadcasts are gated on
     * it.
     */
    private boolean isPlayingPlaylist()
    {
        return ((audioService != null) &&
            (playlist != null) &&
            playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Checks if the app has permission to write to device settings
     *
     * @return true if app has permission
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;

        // Before Android 6.0 the permission is granted at install time
        if (Build.VERSION.SDK_INT >= 23)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Tests if the device has a phone service.
     *
     * @return true if the device has a phone service
     */
    private boolean hasPhoneService()
    {
        // A missing telephony manager counts as having phone service, so only PHONE_TYPE_NONE
        // means no phone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null) ||
            (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Starts the progress spinner in the toolbar.
     */
    private void startProgress()
    {
        // If the refresh item is not in the menu yet, progressWhenReady is set so
        // onCreateOptionsMenu starts the spinner once the item exists.
        boolean startWhenReady = true;

        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        }

        progressWhenReady = startWhenReady;
    }

    /**
     * Stops the progress spinner in the toolbar.
     */
    private void stopProgress()
    {
        // Clears the deferred request too, so a later menu rebuild does not restart the spinner.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressWhenReady = false;
    }

    /**
     * Update the player based on the current data.
     */
    private void updateServiceState()
    {
        // Looks the seek bar up again each call, because onStop clears it. When the service holds
        // this playlist, the bar is enabled, filled from the service if prepared, and given a seek
        // listener, the title is set if none shows, and polling starts if playing. Otherwise every
        // control goes back to the no-track state.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if ((audioService != null) && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when no title view is
                    // cached, no status was set, or the status is the no-track text. A message set
                    // earlier, such as an error, therefore stays.
                    if ((trackTitleView == null) ||
                        (statusText == null) ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();

                    String currentTime;

                    if (position != -1)
                    {
                        seekBar.setProgress(position);

                        currentTime = TimeFormatter.format(position);
                    } else
                    {
                        seekBar.setProgress(0);

                        currentTime = "0:00";
                    }

                    setCurrentTime(currentTime);

                    int duration = audioService.getDuration();

                    // A duration of -1 shows as 0:00.
                    setCacheTotal((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying())
                    {
                        // Starts the once-per-second progressRunnable loop, which ends by itself
                        // when playback stops.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar1, int progress, boolean fromUser)
                    {
                        if (fromUser && (audioService != null))
                        {
                            // Dragging the thumb moves playback only while the service holds this
                            // playlist, but the time label follows the thumb either way.
                            if (isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar1)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar1)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else
            {
                seekBar.setEnabled(false);

                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");

                setCacheTotal("0:00");

                setTrackTitle(getString(R.string.no_track));

                // The no-track state also stops the paused blink and redraws rows so no track
                // shows as playing.
                stopBlinking();

                RecyclerView.Adapter rva = recyclerView.getAdapter();
                if (rva != null)
                {
                    rva.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the playlist to the manager through its static current playlist before the save
     * starts, because the intent carries only the file name.
     */
    private void savePlaylistFile()
    {
        Intent serviceIntent = new Intent("com.garnonia.mccaradabrazil.Audio365221.PlaylistManager.action.SAVE", null, this, Audio365221_PlaylistManager.class);
        serviceIntent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.FILENAME", "Audio365221_playlist.json");
        Audio365221_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Stops the blinking of the current track time and makes it visible again.
     */
    private void stopBlinking()
    {
        if ((blinkController != null) && (currentTimeView != null))
        {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getEventName();

        getActivityTitleForAnalytics();
    }

    /**
     * Called when the context menu for a playlist row is being built.
     *
     * @param menu The context menu that is being built.
     * @param index The index of the track the menu is built for.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // Each entry's group id picks the action in onContextItemSelected and its item id is the
        // track index: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. Track info
        // needs a non-null item, and ringtone also needs a phone service.
        if ((playlist != null) && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return (getString(R.string.Audio365221_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ("Audio");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return (false);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isDetailActivity()
    {
        return (false);
    }

    /**
     * Whether the parent screen can be reached is decided by ActivityHelper for the material key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return (helper.isReachable(this, "material"));
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return (true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write settings screen
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Resumes only a pending action saved by requestWriteSettings. The storage
                // permission check in setAudioWithPermission still follows.
                if ((permissionRequestCode != -1) && (permissionItemIndex != -1))
                {
                    setAudioWithPermission(permissionRequestCode, permissionItemIndex);
                }
            } else
            {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();
        if (id == R.id.play)
        {
            // Play always hands this activity's playlist to the service and starts it at the
            // playlist's current index (0 with no playlist). Pressing play therefore switches the
            // service to this playlist.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.garnonia.mccaradabrazil.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.garnonia.mccaradabrazil.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev)
        {
            // Previous and next go through the service only while it holds this playlist.
            // Otherwise they just move the local current index and redraw the list, without
            // starting playback.
            if (isPlayingPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter rva = recyclerView.getAdapter();
                if (rva != null)
                {
                    rva.notifyDataSetChanged();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter rva = recyclerView.getAdapter();
                if (rva != null)
                {
                    rva.notifyDataSetChanged();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            switch (getRepeatMode())
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Handles events from context menu items.
     *
     * @param menuItem The menu item that was selected.
     *
     * @return boolean Return false to allow normal menu processing to proceed, true to consume it here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // Context menu items carry the track index as their item id and the action as their group
        // id, as set in onCreateItemContextMenu. An item id of -1 is not a track.
        int itemIndex = menuItem.getItemId();
        if (itemIndex == -1)
        {
            return (super.onContextItemSelected(menuItem));
        }

        // Groups 1 to 3 set a sound and need two permissions: write-settings first, then external
        // storage inside setAudioWithPermission. Every known group consumes the event even when
        // its feature flag is off.
        switch (menuItem.getGroupId())
        {
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setAudioWithPermission(1, itemIndex);
                    } else
                    {
                        requestWriteSettings(1, itemIndex);
                    }
                }
                return (true);

            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setAudioWithPermission(2, itemIndex);
                    } else
                    {
                        requestWriteSettings(2, itemIndex);
                    }
                }
                return (true);

            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setAudioWithPermission(3, itemIndex);
                    } else
                    {
                        requestWriteSettings(3, itemIndex);
                    }
                }
                return (true);

            case 4:
                if (shareEnabled)
                {
                    Intent i = null;

                    if (playlist != null)
                    {
                        // The share text is built from the row's item and sent as plain text
                        // through the system chooser.
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null)
                        {
                            String text = buildTrackText(item);

                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, AnalyticsHelper.getAppName(this, analyticsKey));
                            }

                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, text);
                        } else
                        {
                            Toast.makeText(Audio365221.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        Toast.makeText(Audio365221.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (i != null)
                    {
                        startActivity(i);
                    }
                }
                return (true);

            // Stores the item and opens dialog 3. Its onPrepareDialog starts the matching lookup.
            case 6:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null)
                    {
                        item.type.isLiveStream();

                        trackInfoItem = item;

                        showDialog(3);
                    }
                }
                return (true);

            // Queues a download that should start playback when done. A PendingIntent to play this
            // index in AudioService, which carries a further PendingIntent to reload the playlist
            // file, goes to the bound cache service or to a DOWNLOAD intent.
            case 11:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemIndex);
                    if ((item != null) && item.isCacheable() && !item.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from PendingIntentIds. That
                        // matters because intents that differ only in extras would otherwise
                        // resolve to one shared PendingIntent.
                        int requestCode = PendingIntentIds.next();

                        Playlist currentPlaylist = playlist;

                        String title = item.title;

                        Intent requestIntent = new Intent("com.garnonia.mccaradabrazil.audio.action.PLAY", null, this, AudioService.class);

                        requestIntent.putExtra("com.garnonia.mccaradabrazil.extra.TRACK_INDEX", itemIndex);
                        requestIntent.putExtra("com.garnonia.mccaradabrazil.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null)
                        {
                            requestIntent.putExtra("com.garnonia.mccaradabrazil.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        requestIntent.putExtra("com.garnonia.mccaradabrazil.extra.PLAYLIST_MANAGER_PREFIX", Audio365221_PlaylistManager.getActionPrefix());

                        if ((title != null) && !title.isEmpty())
                        {
                            requestIntent.putExtra("com.garnonia.mccaradabrazil.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio365221_PlaylistManager.createLoadIntent(this, "Audio365221_playlist.json");
                        PendingIntent playlistLoadIntent = PendingIntent.getService(this, PendingIntentIds.next(), loadIntent, 0);

                        requestIntent.putExtra("com.garnonia.mccaradabrazil.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, requestIntent, 0);

                        // Without a PendingIntent nothing is queued and a toast explains it.
                        if (pendingIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return (true);
                        }

                        if (cacheService != null)
                        {
                            cacheService.enqueueDownload(item.uri, false, true, pendingIntent);
                        } else
                        {
                            Intent cacheIntent = new Intent("com.garnonia.mccaradabrazil.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("com.garnonia.mccaradabrazil.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.garnonia.mccaradabrazil.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.garnonia.mccaradabrazil.extra.AUTOPLAY_INTENT", pendingIntent);

                            startService(cacheIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return (true);

            // Downloads the track for offline use without playing it afterwards, through the bound
            // cache service or a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemIndex);
                    if ((item != null) && item.isCacheable() && !item.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.startDownload(item.uri);
                        } else
                        {
                            Intent intent = new Intent("com.garnonia.mccaradabrazil.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.garnonia.mccaradabrazil.extra.FROM_URI", item.uri);

                            intent.putExtra("com.garnonia.mccaradabrazil.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }
                return (true);

            // Cancelling a download needs a bound cache service; otherwise nothing happens.
            case 13:
                if ((playlist != null) && (cacheService != null))
                {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null)
                    {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                return (true);

            // Both groups play the track and log the same analytics calls.
            case 14:
            case 15:
                playTrack(itemIndex);

                getEventName();
                getActivityTitleForAnalytics();
                return (true);

            // Pause applies only when the track is the current one of the playlist the service
            // holds. Any other row does nothing.
            case 16:
                if ((audioService != null) && (playlist != null) &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(itemIndex))
                {
                    audioService.retryCount = 0;

                    audioService.setAutoPlay(false);

                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return (true);

            // Stop uses the same check as pause: only the current track of the playlist the
            // service holds.
            case 17:
                if ((audioService != null) && (playlist != null) &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(itemIndex))
                {
                    audioService.retryCount = 0;

                    audioService.setAutoPlay(false);

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return (true);

            // For the current track of the playing playlist, rewind seeks to 0 and clears saved
            // progress. For any other track it only clears saved progress, which needs the cache
            // service. The list is redrawn only if something changed.
            case 18:
                if ((audioService != null) && (playlist != null))
                {
                    boolean modified = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                    {
                        audioService.retryCount = 0;

                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);

                        if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                        }

                        modified = true;
                    } else if (cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.getUri(itemIndex), 0);

                        modified = true;
                    }

                    if (modified)
                    {
                        RecyclerView.Adapter rva = recyclerView.getAdapter();
                        if (rva != null)
                        {
                            rva.notifyDataSetChanged();
                        }
                    }
                }
                return (true);

            // Deletes the cached file through the bound cache service or, when unbound, through a
            // DELETE intent.
            case 19:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCache(item.uri);
                        } else
                        {
                            Intent intent = new Intent("com.garnonia.mccaradabrazil.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.garnonia.mccaradabrazil.extra.FROM_URI", item.uri);

                            startService(intent);
                        }
                    }
                }
                return (true);

            default:
                return (super.onContextItemSelected(menuItem));
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            // The info layout is inflated when the dialog is created and kept in trackInfoView for
            // onPrepareDialog to fill. Closing by OK or cancel clears showingTrackInfo.
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return (new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create());

            case SHOW_TRACK_INFO_DIALOG:
            {
                // Indeterminate progress dialog shown during a lookup. Cancelling it stops the
                // task and clears the pending item, so recreation does not restart the lookup, and
                // removeDialog drops the managed instance.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(SHOW_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return (dialog);
            }

            default:
                return (super.onCreateDialog(id));
        }
    }

    /**
     * Called when the activity is no longer in the foreground.
     */
    @Override
    protected void onPause()
    {
        // The row position is saved on every pause so refreshPlaylistView can restore it.
        // retainingInstance stays set from onRetainCustomNonConfigurationInstance until this
        // point.
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // A color of -1 leaves the controls' background as it is. textColor goes to
        // applyThemeColor, where -1 falls back to the toolbar theme.
        if (color != -1)
        {
            toolbarColor = color;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(textColor);
    }

    @Override
    protected void onStop()
    {
        // Undoes onStart. An expandable playlist is saved unless a save is already running, cache
        // sync is cancelled, the service is unbound and the receivers are unregistered. Cached
        // views are dropped so the next updateServiceState looks them up again.
        super.onStop();

        if (playlistExpandable && !Audio365221_PlaylistManager.isBusySaving(this))
        {
            savePlaylistFile();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            // Clearing bindRequested lets the next onStart bind again.
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;

        seekBar = null;

        stopBlinking();

        stopProgress();
    }

    /**
     * This is called when the activity is finally finished.
     */
    @Override
    protected void onDestroy()
    {
        // A running lookup is cancelled so its result does not try to show a dialog on a destroyed
        // activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestart()
    {
        // Returning to the screen asks for fresh ads. It re-runs expansion if the manager reports
        // the playlist as expanded, or reloads a saved file up to a day old if it reports it as
        // saved. Other statuses do nothing.
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.reset();

            PlaylistStatus status = Audio365221_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistWithMaxAge(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Callback used to receive and process broadcast messages from the PlaylistManager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the playlist loaded, expanded, saved and error broadcasts.
         *
         * @param context The Context in which this receiver is running.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles the manager's load, not-loaded, expanded, saved and error results, taking
            // the playlist from the manager's static current playlist.
            String action = intent.getAction();

            if ("com.garnonia.mccaradabrazil.Audio365221.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // wasPlaying is true when the service is bound and either has no playlist or holds
                // the same playlist as the old local one. It is computed before the local playlist
                // is replaced.
                boolean wasPlaying = true;
                if ((audioService == null) ||
                    ((audioService.getPlaylist() != null) &&
                    !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    wasPlaying = false;
                }

                // The stored modes are read before the swap and override whatever modes the loaded
                // playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio365221_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;

                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track into the new playlist before handing it
                    // over.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist is written back to its file right away.
                    savePlaylistFile();

                    // wasPlaying can only be true if audioService was non-null when it was
                    // checked.
                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);

                        audioService.retryCount = 0;
                    }

                    updateServiceState();

                    if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinkController != null)
                        {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.garnonia.mccaradabrazil.Audio365221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved file could be used, so the playlist is expanded from the resource
                // arrays instead.
                expandPlaylist();
            } else if ("com.garnonia.mccaradabrazil.Audio365221.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as for a loaded playlist, but without saving, because the expand
                // request already asked the manager to save. The spinner stops whether or not a
                // playlist came back.
                boolean wasPlaying = true;
                if ((audioService == null) ||
                    ((audioService.getPlaylist() != null) &&
                    !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    wasPlaying = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio365221_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;

                    playlist.repeatMode = repeatMode;

                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);

                        audioService.retryCount = 0;
                    }
                }

                stopProgress();
            } else if ("com.garnonia.mccaradabrazil.Audio365221.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            } else if ("com.garnonia.mccaradabrazil.Audio365221.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only an expansion error needs the spinner stopped. valueOf throws on a status
                // name that is not a PlaylistStatus constant.
                String status = intent.getStringExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    switch (PlaylistStatus.valueOf(status))
                    {
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopProgress();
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

    /**
     * Callback used to receive broadcast messages from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Ignores every broadcast it receives.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Synchronizes the cache states of the playlist tracks with the files on the device and the
     * playback state of the audio service.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        /**
         * Activity whose playlist and services the task reads. doInBackground dereferences it, so
         * it must be set before execute.
         */
        Audio365221 activity;

        /**
         * Reconciles each track's cache entry with the files on the device and with playback, and
         * returns whether anything changed so onPostExecute can redraw. The loop checks
         * isCancelled on each track so a cancelled task stops early.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean modified = false;

            Playlist currentPlaylist = activity.playlist;

            if ((currentPlaylist != null) && (activity.cacheService != null))
            {
                // Storage and network state are read once per pass, so every track in this pass is
                // judged against the same state.
                boolean canUseStorage = NetworkUtils.canUseStorage();
                boolean connected = NetworkUtils.canDownload();

                AudioCacheService cache = activity.cacheService;

                // With the audio service bound, cache states are also matched to playback. Without
                // it, only the downloaded flags are checked against the files.
                if (activity.audioService != null)
                {
                    boolean isPlayingService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service plays another playlist, the empty item is compared, so no
                    // track here counts as currently playing.
                    AudioItem playingItem = isPlayingService ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();

                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;

                            boolean currentlyPlaying = item.isSameAs(playingItem);

                            if (cache.hasItem(url))
                            {
                                CacheItem cacheItem = cache.getCacheItem(url);
                                // A saved item stays marked downloaded only while storage can be
                                // used and while its cached file exists.
                                if (cacheItem.downloaded)
                                {
                                    if (!(canUseStorage && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        cache.setItemDownloaded(url, false);

                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (canUseStorage && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        cache.setItemDownloaded(url, true);
                                    } else
                                    {
                                        cache.setState(url, CacheItem.CacheState.NONE);
                                    }

                                    modified = true;
                                }

                                // state comes from the cacheItem fetched before the updates above.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading once a download is possible,
                                // except live streams and items that cannot be cached.
                                if (connected && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        cache.startDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                {
                                    if (!isPlayingService || !currentlyPlaying)
                                    {
                                        cache.setState(url, CacheItem.CacheState.STOPPED);

                                        modified = true;
                                    }
                                }
                            }

                            // The track actually playing gets STREAMING, PLAYING or PAUSED from
                            // the service, even if it had no cache entry before.
                            if (isPlayingService && currentlyPlaying)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        cache.setState(url, CacheItem.CacheState.STREAMING);
                                    } else
                                    {
                                        cache.setState(url, CacheItem.CacheState.PLAYING);
                                    }

                                    modified = true;
                                } else if (activity.audioService.isPaused())
                                {
                                    cache.setState(url, CacheItem.CacheState.PAUSED);

                                    modified = true;
                                }
                            }
                        }
                    }
                } else
                {
                    // The same downloaded-flag checks as above, without any playback states.
                    int count = activity.playlist.size();

                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;

                            if (cache.hasItem(url))
                            {
                                CacheItem cacheItem = cache.getCacheItem(url);
                                if (cacheItem.downloaded)
                                {
                                    if (!(canUseStorage && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        cache.setItemDownloaded(url, false);

                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (canUseStorage && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        cache.setItemDownloaded(url, true);
                                    } else
                                    {
                                        cache.setState(url, CacheItem.CacheState.NONE);
                                    }

                                    modified = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            return modified;
        }

        /**
         * Refreshes the list when the cache states changed.
         *
         * @param result The result of the computation.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            // The result is the Boolean from doInBackground. A cancelled task, an unchanged cache
            // or a missing list skips the redraw.
            Boolean modified = (Boolean) result;

            if (!isCancelled() && modified && (activity.recyclerView != null))
            {
                RecyclerView.Adapter rva = activity.recyclerView.getAdapter();
                if (rva != null)
                {
                    rva.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Callback used to receive broadcast messages from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Reads the action; neither the success nor the error broadcast changes the screen.
            String action = intent.getAction();

            if (!"com.garnonia.mccaradabrazil.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.garnonia.mccaradabrazil.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Callback used to receive and process broadcast messages from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Updates the player controls from the state, position, text and error broadcasts.
         *
         * @param context The Context in which this receiver is running.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this activity's playlist, so
            // playback started from another screen does not change these controls.
            if (!isPlayingPlaylist())
            {
                return;
            }

            if ("com.garnonia.mccaradabrazil.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("com.garnonia.mccaradabrazil.extra.STATE");
                intent.getIntExtra("com.garnonia.mccaradabrazil.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateText))
                {
                    // Preparing shows the new title and the pause button and resets the position
                    // to zero.
                    case Preparing:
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

                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // Stopped blanks a shown status but keeps the no-track text.
                        if ((statusText != null) &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Playing restarts the progress polling through updateServiceState.
                    case Playing:
                        updateServiceState();

                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;

                    // Paused shows the play button and makes the current time blink.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkController != null)
                        {
                            blinkController.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws rows so each track's playback mark is current.
                RecyclerView.Adapter rva = recyclerView.getAdapter();

                if (rva != null)
                {
                    rva.notifyDataSetChanged();
                }
            } else if ("com.garnonia.mccaradabrazil.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.garnonia.mccaradabrazil.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.garnonia.mccaradabrazil.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String trackTitle = intent.getStringExtra("com.garnonia.mccaradabrazil.extra.NOW_PLAYING_TEXT");

                // Empty text shows the no-track string. While the service is stopped and a status
                // shows, the title is blanked instead of updated.
                if ((trackTitle == null) || (trackTitle.length() == 0))
                {
                    trackTitle = getString(R.string.no_track);
                } else if ((audioService != null) &&
                    (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                    (statusText != null) &&
                    !statusText.equals(getString(R.string.no_track)))
                {
                    trackTitle = "";
                }

                setTrackTitle(trackTitle);
            } else if ("com.garnonia.mccaradabrazil.broadcast.TRACK_CHANGED".equals(action))
            {
            } else if ("com.garnonia.mccaradabrazil.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.garnonia.mccaradabrazil.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Initialize the contents of the Activity's standard options menu.
     *
     * @param menu The options menu in which you place your items.
     * @return boolean You must return true for the menu to be displayed; if you return false it will not be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is shown as an always-visible toolbar action with its icon when enabled, and
        // removed from the menu otherwise.
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. A spinner requested before the
        // menu existed starts now.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressWhenReady)
            {
                startProgress();
            }
        } else
        {
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    /**
     * Called when the delayed ads are ready to be loaded.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.showBanner(this, adLayout);
    }

    /**
     * Handles events from menu items in the OptionsMenu.
     *
     * @param item The menu item that was selected.
     *
     * @return boolean Return false to allow normal menu processing to proceed, true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch (item.getItemId())
        {
            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            // Refresh saves the row position, then expands the playlist again from resources with
            // the spinner running.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // Without a playlist the repeat entries do nothing and the item goes on to the
            // superclass.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                } else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;
                } else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;
                } else
                {
                    handled = false;
                }
                break;

            // A prepared service gives its now-playing text plus the address of a remote item.
            // Otherwise the playlist's current item is formatted by buildTrackText, and an empty
            // text falls back to the app name.
            case R.id.share:
            {
                String text = "";

                if ((audioService != null) && audioService.isPrepared())
                {
                    String trackTitle = audioService.getNowPlayingText();

                    if ((trackTitle != null) &&
                        (trackTitle.length() > 0) &&
                        !trackTitle.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }

                        text += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    text = buildTrackText(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AnalyticsHelper.getAppName(this, analyticsKey));
                }

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(i);

                handled = true;
                break;
            }

            // The shuffle entries apply the mode, and because handled stays false the item also
            // goes on to the superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return (handled);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case TRACK_INFO_DIALOG:
                // Dialog 2 fills the title (or a no-title text), then for artist, album, year,
                // stream info and description shows the heading, divider and text when the value
                // is non-empty, and hides all three otherwise. Nothing is filled unless
                // showingTrackInfo is set.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        String title;

                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        {
                            title = trackInfoTitle;
                        } else
                        {
                            title = Audio365221.this.getString(R.string.track_has_no_title);
                        }

                        textView.setText(title);
                    }

                    View view = trackInfoView.findViewById(R.id.artist_heading);

                    View view2 = trackInfoView.findViewById(R.id.artist_line);

                    TextView textView2 = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.VISIBLE);
                        }

                        if (view2 != null)
                        {
                            view2.setVisibility(View.VISIBLE);
                        }

                        if (textView2 != null)
                        {
                            textView2.setText(trackInfoArtist);

                            textView2.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.GONE);
                        }

                        if (view2 != null)
                        {
                            view2.setVisibility(View.GONE);
                        }

                        if (textView2 != null)
                        {
                            textView2.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);

                    view2 = trackInfoView.findViewById(R.id.album_line);

                    textView2 = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.VISIBLE);
                        }

                        if (view2 != null)
                        {
                            view2.setVisibility(View.VISIBLE);
                        }

                        if (textView2 != null)
                        {
                            textView2.setText(trackInfoAlbum);

                            textView2.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.GONE);
                        }

                        if (view2 != null)
                        {
                            view2.setVisibility(View.GONE);
                        }

                        if (textView2 != null)
                        {
                            textView2.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);

                    view2 = trackInfoView.findViewById(R.id.year_line);

                    textView2 = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.VISIBLE);
                        }

                        if (view2 != null)
                        {
                            view2.setVisibility(View.VISIBLE);
                        }

                        if (textView2 != null)
                        {
                            textView2.setText(trackInfoYear);

                            textView2.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.GONE);
                        }

                        if (view2 != null)
                        {
                            view2.setVisibility(View.GONE);
                        }

                        if (textView2 != null)
                        {
                            textView2.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);

                    view2 = trackInfoView.findViewById(R.id.shoutcast_line);

                    textView2 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.VISIBLE);
                        }

                        if (view2 != null)
                        {
                            view2.setVisibility(View.VISIBLE);
                        }

                        if (textView2 != null)
                        {
                            textView2.setText(trackInfoShoutcast);

                            textView2.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.GONE);
                        }

                        if (view2 != null)
                        {
                            view2.setVisibility(View.GONE);
                        }

                        if (textView2 != null)
                        {
                            textView2.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);

                    view2 = trackInfoView.findViewById(R.id.description_line);

                    textView2 = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.VISIBLE);
                        }

                        if (view2 != null)
                        {
                            view2.setVisibility(View.VISIBLE);
                        }

                        if (textView2 != null)
                        {
                            textView2.setText(trackInfoDescription);

                            textView2.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll restore is posted so it runs after the new text has
                                // been laid out.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.GONE);
                        }

                        if (view2 != null)
                        {
                            view2.setVisibility(View.GONE);
                        }

                        if (textView2 != null)
                        {
                            textView2.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case SHOW_TRACK_INFO_DIALOG:
            {
                final AudioItem item = trackInfoItem;

                // With no pending item, the progress dialog is removed through a post to the
                // handler and no lookup starts.
                if (item == null)
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(SHOW_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                } else if (item.type.isLiveStream())
                {
                    // Live streams are queried for stream status by HtmlFetchTask unless their
                    // address equals lastBadHtml, in which case empty info is shown at once.
                    if (isNewHtml(item.uri))
                    {
                        trackInfoItem = item;

                        HtmlFetchTask lookupTask = new HtmlFetchTask(new HtmlFetchTask.DownloadListener2()
                        {
                            @Override
                            public void onResult(ShoutcastInfo result)
                            {
                                showTrackInfo(item, result);
                            }
                        });

                        trackInfoTask = lookupTask;

                        lookupTask.execute(new String[]{item.uri});
                    } else
                    {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else
                {
                    trackInfoItem = item;

                    // File lookups share one callback. It clears the task, then on the UI thread
                    // replaces the progress dialog with dialog 2 filled from the tags, using the
                    // playlist title when the tag title is empty and the playlist description in
                    // all cases.
                    DialogCallback callback = new DialogCallback()
                    {
                        @Override
                        public void onTrackInfo(final TrackInfo info)
                        {
                            // Unreadable tags (null) show the playlist's own fields.
                            final String title = info != null ? info.title : null, artist = info != null ? info.artist : null, album = info != null ? info.album : null, year = info != null ? info.year : null;
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(SHOW_TRACK_INFO_DIALOG);

                                        trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;

                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    };

                    // Asset tracks are opened from the app's assets under the playlist folder. For
                    // example, folder tracks and address a.mp3 give tracks/a.mp3, and an empty
                    // folder uses the address alone.
                    if (item.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);

                        trackInfoTask = assetInfoTask;

                        try
                        {
                            String filePath = item.uri;

                            String folder = (playlist != null) ? playlist.folder : null;
                            String filename;

                            if ((folder != null) && !"".equals(folder))
                            {
                                filename = folder + "/" + filePath;
                            } else
                            {
                                filename = filePath;
                            }

                            AssetManager am = Audio365221.this.getAssets();
                            AssetFileDescriptor descriptor = am.openFd(filename);
                            assetInfoTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e)
                        {
                            // An asset that cannot be opened ends the lookup and closes the
                            // progress dialog without showing any info.
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(SHOW_TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    } else
                    {
                        // Other tracks are read from their address by HttpInfoTask.
                        HttpInfoTask downloadTask = new HttpInfoTask(callback);
                        trackInfoTask = downloadTask;
                        downloadTask.execute(new String[]{item.uri});
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;

        // Checks the submenu entries that match the stored shuffle and repeat modes. Any repeat
        // mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                int resId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(resId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                item = subMenu.findItem(resId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return (super.onPrepareOptionsMenu(menu));
    }

    /**
     * Called with the result of a storage permission request.
     *
     * @param requestCode The request code.
     * @param permissions The permissions.
     * @param grantResults The grant results.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 come from setAudioWithPermission, and when granted the saved index is used.
        // The saved values are cleared after any result, granted or not, including codes passed on
        // to the superclass.
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    this.setAudioType(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    this.setAudioType(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    this.setAudioType(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    /**
     * Retain non-configuration state for this activity.
     *
     * @return the Object's state
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks the activity as being recreated for a configuration change; onPause clears the
        // flag.
        retainingInstance = true;

        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves what onCreate reads back: track info fields, dialog and lookup state, lastBadHtml,
        // the spinner and refresh flags, and the status text.
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The info dialog's scroll offset is read from its view only while the dialog shows.
        // Otherwise the key is left out and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Called when the activity is about to be visible.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Binds only once: bindRequested stops a second bind while the first connection is still
        // pending. Each receiver is registered only if it is not already, matching the
        // unregistering in onStop.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            Intent bindIntent = new Intent("com.garnonia.mccaradabrazil.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.garnonia.mccaradabrazil.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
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

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garnonia.mccaradabrazil.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.garnonia.mccaradabrazil.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garnonia.mccaradabrazil.Audio365221.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.garnonia.mccaradabrazil.Audio365221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garnonia.mccaradabrazil.Audio365221.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garnonia.mccaradabrazil.Audio365221.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garnonia.mccaradabrazil.Audio365221.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs last. With the service not yet connected, it shows the no-track state until
        // onServiceConnected updates it.
        updateServiceState();
    }

    /**
     * Sets the content view for this activity.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Writes the total track time label, looking the view up only when not cached.
     */
    private void setCacheTotal(String total)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(total);
        }
    }

    /**
     * Writes the current time label, which the blink controller also hides and shows.
     */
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

    private void setTrackTitle(String title)
    {
        // statusText is updated even when no view exists, because it is saved with the instance
        // state and compared by other methods.
        this.statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Generate a new playlist expander and kick off the playlist manager to expand
     * the playlist.
     */
    private void expandPlaylist()
    {
        // Seeds the manager's static current playlist with a playlist built from only path,
        // source, stored modes and owner class. It then starts an EXPAND with the resource array
        // ids and SAVE_AFTER_EXPANDING. The result comes back as PLAYLIST_EXPANDED or an ERROR
        // broadcast, and the spinner runs until then.
        Intent playlistIntent = new Intent("com.garnonia.mccaradabrazil.Audio365221.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio365221_PlaylistManager.class);

        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);

        expander.path = "Audio365221/playlist_831983_245788_365221";

        expander.source = Playlist.PlaylistSource.AUTOMATIC;

        expander.shuffleMode = getShuffleMode();

        expander.repeatMode = getRepeatMode();

        expander.ownerClassName = getClass().getName();

        Audio365221_PlaylistManager.setCurrentPlaylist(expander.build());

        playlistIntent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio365221_track_files);

        playlistIntent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio365221_track_titles);

        playlistIntent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio365221_track_descriptions);

        playlistIntent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio365221_track_types);

        playlistIntent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.FILENAME", "Audio365221_playlist.json");

        playlistIntent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistIntent);

        startProgress();
    }

    /**
     * Create our adapter for the track files and setup the list.
     */
    private void refreshPlaylistView()
    {
        // Creates the adapter on first use and otherwise swaps in the current playlist, then
        // scrolls to the saved row. With a playlist and a connected service, a waiting auto-play
        // request is served.
        if (recyclerView == null)
        {
            return;
        }

        RecyclerView.Adapter rva = recyclerView.getAdapter();

        if (rva == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio365221));
        } else
        {
            PlaylistAdapter pva = (PlaylistAdapter) rva;
            if (pva != null)
            {
                pva.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int top = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(top);
            }
        }

        if ((this.playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                // A stopped service always takes the auto-play track, a service paused on another
                // playlist takes it too, and a playing service never does.
                boolean sameService = this.playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !sameService). A stopped service always takes the auto-play track. A paused
                // service takes it only when it is paused on a different playlist. A playing
                // service never does.
                if (audioService.isStopped() || audioService.isPaused() && !sameService)
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (pendingAutoPlay)
            {
                boolean sameService = this.playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameService)
                {
                    playTrack(0);
                }
            } else
            {
                // With no auto-play request there is nothing to consume, so the flags are left as
                // they are.
                return;
            }

            // Reached only after an auto-play branch; the request is consumed even if nothing
            // played.
            pendingAutoPlay = false;
        }
    }

    /**
     * Starts playback of a playlist track in the audio service.
     *
     * @param trackIndex Index of track to play.
     */
    private void playTrack(int trackIndex)
    {
        // Sets the local current index, then starts the service on this playlist at that index.
        // Nothing is started when the adapter returns no item for the index or the service is not
        // connected.
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter pva = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem track = ((pva != null) ?
            (AudioItem) pva.getItem(trackIndex) :
            null);

        if ((track != null) &&
            (audioService != null))
        {
            audioService.setPlaylist(playlist);

            audioService.retryCount = 0;

            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.garnonia.mccaradabrazil.extra.TRACK_INDEX", trackIndex);

            startService(playIntent);

            // Cleared so the next setTrackTitle looks the title view up again.
            trackTitleView = null;

            // If the service is not bound, binding with the play intent connects it and
            // onServiceConnected refreshes the controls. Otherwise they are refreshed now.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else
            {
                updateServiceState();
            }
        }
    }
}
