/*
 * Runs a screen that lists one playlist and drives its playback through a bound AudioService, with
 * play, pause, previous, next, shuffle, repeat, a seek bar and a blinking elapsed-time label. The
 * playlist is either built at once from resource arrays or, when it can be expanded, loaded,
 * expanded and saved by Audio365212_PlaylistManager, which answers through local broadcasts
 * handled by PlaylistManagerReceiver. Playback changes reach AudioServiceReceiver as local
 * broadcasts and are acted on only while the service holds this screen's playlist, and
 * progressUpdater polls the position once a second while playing. Each track's context menu leads
 * to ringtone, notification or alarm setting after permission checks, to sharing, to a track info
 * dialog filled by background tasks, and to cache downloads. onStart binds the service and
 * registers receivers, and onStop unbinds, unregisters and drops view references, so most helpers
 * accept a null view or service.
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

import java.io.File;
import java.io.IOException;

/**
 * Lists the tracks of the Audio365212 playlist and controls their playback through the AudioService.
 */
public class Audio365212 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuCreator {

    private static boolean enabled = true;

    /**
     * Decides whether the parent activity is reachable.
     */
    private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();

    /**
     * The background color of the audio controls, taken from the toolbar swatch.
     */
    private int toolbarColor;

    /**
     * The text shown as track title or status.
     */
    private String statusText;

    /**
     * Value passed to AnalyticsHelper when building the share text.
     */
    int themeColor = -1;

    /**
     * The view displayed in the track info dialog.
     */
    private View trackInfoView;

    /**
     * The scroll position of the track info dialog.
     */
    int trackInfoScrollY;

    /**
     * The texts displayed in the track info dialog.
     */
    String trackInfoTitle;
    /**
     * showTrackInfo resets album, artist and year to empty strings, so onPrepareDialog hides those
     * three sections unless a saved bundle brought values back in onCreate.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The AudioItem for which track info is currently being loaded.
     */
    AudioItem pendingItem;

    /**
     * The task that loads the track info.
     */
    TrackInfoTask loadTask;

    /**
     * The URL of the last live stream whose info was fetched.
     */
    volatile String lastHtml;

    /**
     * A flag that indicates whether or not the playlist can be expanded.
     */
    private boolean mPlaylistExpandable;

    /**
     * A flag that indicates whether playback of the first track was requested but has not yet begun.
     */
    private boolean mAutoPlayPending;

    /**
     * A flag that indicates whether configuration data has been retained for the next instance of this activity.
     */
    private boolean configRetained;

    /**
     * The request code and the track index of a pending ringtone request.
     */
    private int pendingRequestCode = -1;
    /**
     * Both stay -1 when no request waits. onActivityResult resumes only when both differ from -1,
     * and each way out of the permission flow (grant handled, decline, cancel) resets them
     * together.
     */
    private int pendingItemIndex = -1;

    /**
     * A flag that indicates whether or not the track info dialog is showing.
     */
    boolean fourth;

    /**
     * Reference to the RecyclerView and its layout manager.
     */
    protected RecyclerView recyclerView;
    /**
     * savePlaybackState reads the first fully visible row from it, and refreshPlaylistAdapter
     * scrolls it back to that saved row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Reference to the refresh MenuItem.
     */
    private MenuItem refreshMenuItem;

    /**
     * A flag that indicates that the refresh animation must start once the refresh item exists.
     */
    private boolean refreshAnimating;

    /**
     * A flag that indicates that the options menu needs a refresh item.
     */
    private boolean mNeedRefresh;

    /**
     * The list the adapter shows. It can be swapped for the service's instance in
     * onServiceConnected or for the manager's instance in PlaylistManagerReceiver, so comparisons
     * with the service's list go through isSamePlaylist rather than reference equality.
     */
    private Playlist mPlaylist;
    /**
     * Set to null when the cache service disconnects.
     */
    private AudioCacheControl cacheController;

    /**
     * Reference to the seek bar.
     */
    private SeekBar mSeekBar;

    /**
     * Reference to the TextView that displays the current position.
     */
    private TextView mCurrentTimeView;

    /**
     * Reference to the TextView that displays the total duration of the current item.
     */
    private TextView mTotalTimeView;

    /**
     * Reference to the TextView that displays the track title.
     */
    private TextView mTrackTitle;

    /**
     * Reference to the Play button.
     */
    private ImageButton playButton;

    /**
     * Reference to the Pause button.
     */
    private ImageButton pauseButton;

    /**
     * The type of player set in the preferences.
     */
    private PlayerType mPlayerType = PlayerType.STREAM;

    /**
     * A Toast object that is reused so there is never more than one showing at any time.
     */
    private Toast toast = null;

    /**
     * The color for active audio control icons; loaded from the current theme in applyThemeColors().
     */
    private int activeColor = -0x20000001;

    /**
     * The color for inactive audio control icons; loaded from the current theme in applyThemeColors().
     */
    private int inactiveColor = -0x20000001;

    /**
     * The bound AudioService.
     */
    private AudioService mAudioService;

    /**
     * A flag that indicates whether this activity is bound to the AudioService.
     */
    private boolean mServiceBound = false;

    /**
     * A flag that indicates whether a bind to the AudioService has been requested, but not yet completed.
     */
    private boolean mBindRequested = false;

    /**
     * Created and registered in onStart only while null, and unregistered and set to null in
     * onStop, so at most one registration is live at a time.
     */
    private AudioServiceReceiver mAudioServiceReceiver;

    /**
     * The bound AudioCacheService.
     */
    private boolean mCacheServiceBound;
    /**
     * Set from the binder in cacheServiceConnect. Callers test it for null and, where they can,
     * fall back to sending an intent to AudioCacheService instead.
     */
    private AudioCacheService cacheService;

    /**
     * Follows the same register-in-onStart, unregister-in-onStop pairing as mAudioServiceReceiver.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receives the loaded, not-loaded, saved, expanded and error broadcasts from
     * Audio365212_PlaylistManager.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; all three receivers are registered and unregistered through it, so
     * they only hear broadcasts sent through LocalBroadcastManager within this app.
     */
    private LocalBroadcastManager mBroadcastManager;
    /**
     * Cancelled and cleared in onStop so its worker loop ends once the activity stops.
     */
    private CacheSyncTask syncTask;

    /**
     * A flag that indicates whether media may be set as a ringtone.
     */
    private boolean mRingtoneEnabled = true;

    /**
     * A flag that indicates whether media may be set as a notification sound.
     */
    private boolean mNotificationEnabled = true;

    /**
     * A flag that indicates whether media may be set as an alarm sound.
     */
    private boolean mAlarmEnabled = true;

    /**
     * A flag that indicates whether content may be shared using external apps.
     */
    private boolean mShareEnabled = true;

    /**
     * A flag that indicates whether to enable the Share item on the options menu.
     */
    private boolean mShareMenuEnabled = true;

    /**
     * This flag is toggled together with the time text display to make it blink.
     */
    private boolean mBlinkVisible = false;

    /**
     * A Handler that runs on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * The display rotation when onCreate was called.
     */
    private int mLastRotation = -1;

    /**
     * The index of the track to play automatically; a value less than 0 means no track was requested.
     */
    private int mPendingAutoPlayTrack = -1;

    /**
     * Handles the connection to the AudioService.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service is taken from the binder's serviceReference; the later blocks test
            // mAudioService for null again because get() can return null.
            mAudioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            mServiceBound = true;
            // The controls are refreshed before the playlist hand-off; while the service holds
            // some other list they show the idle state.
            updatePlaybackUi();

            // A service already paused on this list gets the blinking time label right away, since
            // no Paused broadcast will arrive to start it.
            if ((mAudioService != null) && isPlayingThisPlaylist()
                    && (mAudioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            /////////////////////////////////////////////////
            // If the service isn't playing the playlist,
            // provide the service with a list now.
            /////////////////////////////////////////////////

            if ((mPlaylist != null) && (mAudioService != null)) {
                Playlist list = mAudioService.getPlaylist();

                // A service without a list, or with an empty one, takes this screen's list with
                // retries reset and auto-play off, so binding alone does not start playback.
                if ((list == null) || (list.size() == 0)) {
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.retryCount = 0;
                    mAudioService.setAutoPlay(false);
                }
                else if (mPlaylist.isSamePlaylist(list)) {
                    // When the service already holds the same playlist, its instance replaces the
                    // local one, so both share one current index and player state, and the adapter
                    // is pointed at that instance.
                    mPlaylist = list;
                    mAudioService.retryCount = 0;
                    mAudioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(list);
                    }
                }

                // A track index from the launching intent takes precedence over mAutoPlayPending.
                // It plays only when the service is stopped, or paused on a different playlist;
                // e.g. AutoPlayTrack 3 with the service paused on this same list leaves the paused
                // track alone. Either way both requests are consumed.
                if (mPendingAutoPlayTrack >= 0) {
                    boolean samePlaylist = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
                    if (mAudioService.isStopped() || (mAudioService.isPaused() && !samePlaylist)) {
                        playTrack(mPendingAutoPlayTrack);
                    }
                    mPendingAutoPlayTrack = -1;
                    mAutoPlayPending = false;
                }
                else if (mAutoPlayPending) {
                    // Plays from index 0 when a generic auto-play was requested and no specific
                    // track was given.
                    playTrack(0);
                    mAutoPlayPending = false;
                }
            }

            // Update the shuffle and repeat mode icons.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag drops; mAudioService keeps its last reference, and
            // mBindRequested keeps its value.
            mServiceBound = false;
        }
    };

    /**
     * Handles the connection to the AudioCacheService.
     */
    private ServiceConnection cacheServiceConnect = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Points the cache service at the shared audio_cache.dat and hands it
            // Audio365212_cache.dat through mergeAndDelete.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            mCacheServiceBound = true;
            cacheService.setCacheFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio365212_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Clears the bound flag and cacheController; cacheService itself keeps its last
            // reference.
            mCacheServiceBound = false;
            cacheController = null;
        }
    };

    /**
     * Makes the current time text blink.
     */
    private BlinkController mBlinkTimer = new BlinkController(
            new Runnable() {
                @Override
                public final void run() {
                    if (mCurrentTimeView != null) {
                        // Toggles the visibility of mCurrentTimeView to create a blink effect,
                        // and toggles the visibility flag in preparation for the next call.
                        mCurrentTimeView.setVisibility(mBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                        mBlinkVisible = !mBlinkVisible;
                    }
                }
            });

    /**
     * This Runnable is called every second while the current track plays.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (mAudioService != null) {
                if (mSeekBar != null) {
                    // getCurrentPosition returns -1 when there is no position. A real value, e.g.
                    // 83000 ms, moves the bar to 83000 and the label to TimeFormatter's text for
                    // it, while -1 labels the time 0:00.
                    int milliseconds = mAudioService.getCurrentPosition();

                    if (milliseconds != -1) {
                        mSeekBar.setProgress(milliseconds);
                        setCurrentTime(TimeFormatter.format(milliseconds));
                    }
                    else {
                        mSeekBar.setProgress(milliseconds);
                        setCurrentTime("0:00");
                    }

                    if (mAudioService.isPlaying()) {
                        // Reposts itself only while the service reports playing, so the loop ends
                        // on its own on pause or stop. onStop clears mSeekBar, which also ends
                        // it.
                        mSeekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the text that is shared for a track.
     * @param item The track.
     * @return The formatted "listening to" string.
     */
    private String getItemDescription(AudioItem item) {
        // Starts empty so a null item, or one with neither title nor uri, yields an empty
        // description inside the listening_to text.
        String description = "";

        // Builds "title (artist, album, year)", leaving out empty parts and dropping the
        // parentheses when all three are empty. E.g. title Song, artist A, no album, year 1999
        // gives "Song (A, 1999)"; title Song with only album B gives "Song (B)".
        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);
            description = item.title;

            if (hasArtist || hasAlbum || hasYear) {
                description += " (";

                if (hasArtist) {
                    description += artist;

                    if (hasAlbum) {
                        description += ", " + album;
                    }

                    if (hasYear) {
                        description += ", " + year;
                    }
                }
                else if (hasAlbum) {
                    description += album;

                    if (hasYear) {
                        description += ", " + year;
                    }
                }
                else if (hasYear) {
                    description += year;
                }

                description += ")";
            }

            // Remote items then get a space and their uri appended, e.g. "Song (A, 1999) "
            // followed by the stream address.
            if (item.isRemote()) {
                if (description.length() > 0) {
                    description += " ";
                }

                description += item.uri;
            }
        }
        else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
            // Without a usable title the uri alone becomes the description, with no parentheses or
            // metadata.
            description = item.uri;
        }

        // The description is the format argument of the listening_to string resource.
        return getString(R.string.listening_to, description);
    }

    /**
     * Sets a track as ringtone, notification or alarm sound, requesting the storage permission first if it isn't granted.
     */
    private void applyWithPermission(final int requestCode, final int trackIndex) {
        // The request is stored first because the dialog callbacks and onRequestPermissionsResult
        // receive only a request code and need the track index from these fields.
        pendingRequestCode = requestCode;
        pendingItemIndex = trackIndex;

        // WRITE_EXTERNAL_STORAGE is checked at runtime. If granted, the sound is set at once
        // below; if not, the system prompt follows, preceded by an explanation dialog when the
        // platform reports that one should be shown.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain to the user why the permission is needed before requesting it.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),   // message
                        new DialogInterface.OnClickListener() { // listener
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Passes the stored pendingRequestCode, equal to
                                        // requestCode here, so onRequestPermissionsResult maps 1,
                                        // 2 and 3 back to ringtone, notification and alarm.
                                        ActivityCompat.requestPermissions(Audio365212.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining clears the pending pair, so a later permission
                                        // or settings result cannot resume this request.
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },

                        new DialogInterface.OnCancelListener() {    // cancelListener
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without a button has the same effect as
                                // declining.
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            }
            else {
                // No explanation needed, so the system prompt is shown directly; the pending pair
                // stays set until onRequestPermissionsResult clears it.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Codes 1, 2 and 3 are the same numbers used as context menu group IDs, and map to the
            // three RingtoneManager types; any other code does nothing.
            switch (requestCode) {
                case 1:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Clean up.
            pendingRequestCode = -1;
            // The request was handled synchronously, so the pending pair is cleared.
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the PlaylistManager service to load the playlist.
     */
    private void loadPlaylist(long maxAge) {
        // maxAge is passed as MAX_AGE_MILLISECS: callers use 86400000 (24 hours) for a normal load
        // and 0 when track info is being restored. The result comes back as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
        Intent intent = new Intent("com.garnonia.mccaradabrazil.Audio365212.PlaylistManager.action.LOAD", null, this, Audio365212_PlaylistManager.class);
        intent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.FILENAME", "Audio365212_playlist.json");
        intent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills in the track info and shows the track info dialog on the main thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clearing these ends the fetch: onSaveInstanceState stops saving a pending item, and the
        // progress dialog's cancel listener finds no task to cancel.
        loadTask = null;
        pendingItem = null;

        if (handler != null) {
            // handler was created with the activity on the main thread, so the dialog work and
            // field updates run there whatever thread calls this method.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dialog 3 is the progress dialog; removeDialog discards it so the next
                    // showDialog(3) builds it anew and onPrepareDialog starts a fresh load.
                    removeDialog(3);
                    String shoutcast = "";

                    // ShoutcastInfo.empty() is compared by reference, so only that exact object
                    // counts as having no stream info.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        // A non-empty stream title goes below the item title after a blank line,
                        // e.g. "Radio" newline newline "Now playing song".
                        trackInfoTitle = (info.getTitle().length() > 0)
                                ? (item.title + newline + newline + info.getTitle())
                                : item.title;

                        // Five lines: online when status is nonzero and offline when it is 0, then
                        // current and unique listeners, peak, maximum and bitrate.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // fourth = true lets onPrepareDialog fill dialog 2 and makes
                    // onSaveInstanceState keep the flag, so the dialog can be shown again after
                    // recreation.
                    fourth = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The fetch is over: no task to cancel and no item to resume after recreation.
     */
    void clearTrackInfo() {
        loadTask = null;
        pendingItem = null;
    }

    /**
     * New fields are shown from the top of the dialog.
     */
    void updateTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    /**
     * Nothing to do: onPrepareDialog fills the dialog from the fields when it is shown.
     */
    void prepareTrackInfoDialog() {
    }

    /**
     * Turns the shuffle icon on or off.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // Looked up on each call; without the view nothing changes.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                // SHUFFLE changes only the tint and keeps the drawable already on the button.
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Set a new shuffle mode and show a toast reporting the new mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (mPlaylist != null) {
            // The local list and the service's list are updated separately because they can be
            // different instances.
            mPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Turning shuffle on reorders the local list and redraws every row; turning it off
                // leaves the current order as it is.
                mPlaylist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Playlist audioList = ((mAudioService != null) ? mAudioService.getPlaylist() : null);

        if (audioList != null) {
            audioList.shuffleMode = shuffleMode;

            // If both are one instance, the local shuffle already reordered it, hasSameOrder holds
            // and it is not shuffled again; a separate service list is shuffled on its own.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((mPlaylist == null) || !audioList.hasSameOrder(mPlaylist))) {
                audioList.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs  = getAppPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Stored by enum name under PLAYLIST_MODE in the preferences getShuffleMode reads;
                // commit writes synchronously before the toast.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Options menu callers pass null, which skips the toast.
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * Shows the repeat mode on the repeat icon.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);

        if (button != null) {
            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                // ONE_TRACK is the only mode with the repeat-one drawable; OFF and ALL_TRACKS
                // share the plain repeat drawable and differ by tint.
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Set a new repeat mode and show a toast reporting the new mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        // Repeat reaches the service through setRepeatMode, while the local list's field is set
        // directly.
        if (mAudioService != null) {
            mAudioService.setRepeatMode(repeatMode);
        }

        if (mPlaylist != null) {
            mPlaylist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Stored by enum name under REPEAT_MODE in the same preferences file as the
                // shuffle mode.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * Show a confirmation dialog with a message and an OK and Cancel button.
     *
     * @param message The confirmation message.
     * @param listener The listener for the dialog buttons.
     * @param cancelListener The listener for when the dialog is canceled.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument,
        // BUTTON_POSITIVE or BUTTON_NEGATIVE.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows either the Play or the Pause button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Playback counts only when the service holds this playlist, so playback of another list
        // still shows the Play button here.
        playing = (playing && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            // Exactly one of the two buttons is visible; GONE rather than INVISIBLE lets the
            // visible one take the freed space.
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Determines whether a stream URL differs from the last one whose info was fetched.
     * @param html The URL to check.
     * @return true if the URL is not null and differs from lastHtml; otherwise false.
     */
    private boolean isNewHtml(String html) {
        // A null URL is never new; while lastHtml is null, any non-null URL counts as new.
        boolean isNewHtml = (html != null) && !html.equals(lastHtml);
        return isNewHtml;
    }

    /**
     * Asks the user to allow this app to modify system settings.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        // Uses the same pending pair as applyWithPermission, because onActivityResult resumes the
        // flow from these fields.
        pendingRequestCode = requestCode;
        pendingItemIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request), // message
                new DialogInterface.OnClickListener() { //listener
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen where the user allows this package to
                                // modify system settings; request code 50 is the one
                                // onActivityResult watches for.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.garnonia.mccaradabrazil"));
                                Audio365212.this.startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },

                new DialogInterface.OnCancelListener() {    // cancelListener
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Show a Toast message.  The previous message, if any, is replaced.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            // A single Toast is created lazily and reused, so a new text replaces the one showing
            // instead of queueing another toast.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Applies the selected colors to the music controls.
     */
    private void applyThemeColors(int newColor) {
        // -1 means no color was supplied: activeColor is then taken from the text color of the
        // toolbar theme, and keeps its previous value when the theme attribute is missing (theme
        // ID 0).
        if (newColor == -1) {
            int themeID = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (themeID != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeID));
            }
        }
        else {
            activeColor = newColor;
        }

        // inactiveColor starts equal to activeColor and becomes the theme's secondary text color
        // when the toolbar theme exists.
        inactiveColor = activeColor;
        int themeID = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (themeID != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeID), activeColor);
        }

        ///////////////////////////////////
        // Play and Pause button icons. //
        ///////////////////////////////////

        ImageView button = (ImageView) findViewById(R.id.play);

        if (button != null) {
            // Play, pause, previous, next and the texts use activeColor; shuffle and repeat start
            // with inactiveColor until updateShuffleIcon and updateRepeatIcon tint them by mode.
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);

        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        //////////////////////////////////////////////
        // Color the track title and elapsed time.  //
        //////////////////////////////////////////////

        TextView text = (TextView) findViewById(R.id.track_title);

        if (text != null) {
            text.setTextColor(activeColor);
        }

        text = (TextView) findViewById(R.id.time_current);

        if (text != null) {
            text.setTextColor(activeColor);
        }

        /////////////////////////////////////
        // Next and previous button icons. //
        /////////////////////////////////////

        button = (ImageView) findViewById(R.id.prev);

        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.next);

        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ////////////////////////////////////////////////////////
        // Shuffle and repeat button icons: inactive color.  //
        ////////////////////////////////////////////////////////

        button = (ImageView) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        /////////////////////////////
        // Color the total time.   //
        /////////////////////////////

        text = (TextView) findViewById(R.id.time_total);

        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    /**
     * Asks SetRingtoneService to set a track as ringtone, notification or alarm sound.
     */
    private void startSetRingtone(int index, int type) {
        // Reads the external storage state once; only MEDIA_MOUNTED allows the service to proceed.
        final String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;

            if (mPlaylist != null) {
                // An invalid index leaves item null, which leads to the could-not-get-item toast.
                if (mPlaylist.isValidIndex(index)) {
                    item = mPlaylist.getItem(index);
                }

                if (item != null) {
                    // A live stream has no fixed file, so it is refused with a toast that names
                    // the sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (hasPhoneService() || (type != RingtoneManager.TYPE_RINGTONE)) {
                        // Ringtones need a phone service, while notification and alarm sounds are
                        // allowed on any device; hasPhoneService answers true when the
                        // TelephonyManager is unavailable.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.garnonia.mccaradabrazil.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.garnonia.mccaradabrazil.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
                        intent.putExtra("com.garnonia.mccaradabrazil.SetRingtoneService.RINGTONE_TYPE", type);
                        // The outcome comes back as a RINGTONE_SET or ERROR broadcast to
                        // SetRingtoneReceiver.
                        startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // The toast names the sound type via getSoundTypeLabel, which throws for a type other
            // than the three RingtoneManager ones.
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Set the total duration.
     */
    private void setTotalTime(String timeString) {
        // Looked up lazily and cached; onStop does not clear this reference.
        if (mTotalTimeView == null) {
            mTotalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (mTotalTimeView != null) {
            mTotalTimeView.setText(timeString);
        }
    }

    /**
     * Plays the audio item at the specified index.
     */
    private void playTrack(int index) {
        // Make sure the current index is set correctly.
        if (mPlaylist != null) {
            // The index is set on the local list before the service receives that list, so both
            // start from the same track.
            mPlaylist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; without an adapter or an item at that index nothing is
        // played.
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        if ((item != null) && (mAudioService != null)) {
            mAudioService.setPlaylist(mPlaylist);
            mAudioService.retryCount = 0;
            mAudioService.setAutoPlay(false);
            // The play intent carries the index; starting the service, not only binding, keeps it
            // running when this activity unbinds.
            Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
            intent.putExtra("com.garnonia.mccaradabrazil.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing mTrackTitle makes updatePlaybackUi treat the title as unset and fill it
            // with the service's now-playing text.
            mTrackTitle = null;

            // An unbound activity binds with the same intent, and onServiceConnected then
            // refreshes the UI; a bound one refreshes at once.
            if (!mServiceBound) {
                mBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Set the elapsed time string.
     */
    private void setCurrentTime(String timeString) {
        if (mCurrentTimeView == null) {
            mCurrentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (mCurrentTimeView != null) {
            mCurrentTimeView.setText(timeString);
        }
    }

    /**
     * Returns the analytics event name for this type of activity.
     */
    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns the label of a type of sound.
     */
    private String getSoundTypeLabel(final int soundType) {
        String label;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;

            default:
                // Only the three RingtoneManager types have labels; any other value throws
                // IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return label;
    }

    /**
     * Set the track title or status string.
     */
    private void setTrackTitle(String title) {
        // statusText is stored even when the view is missing, so onSaveInstanceState keeps it and
        // the no_track comparisons elsewhere see it.
        statusText = title;

        if (mTrackTitle == null) {
            mTrackTitle = (TextView) findViewById(R.id.track_title);
        }

        if (mTrackTitle != null) {
            mTrackTitle.setText(title);
        }
    }

    /**
     * Starts the process of refreshing the playlist.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.garnonia.mccaradabrazil.Audio365212.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio365212_PlaylistManager.class);

        // The manager takes the playlist shell (path, modes, owner class) from setCurrentPlaylist
        // and fills it from the resource arrays named in the extras below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio365212/playlist_831983_245788_365212";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio365212_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.FILES_RES_ID", R.array.Audio365212_track_files);
        intent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio365212_track_titles);
        intent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio365212_track_descriptions);
        intent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio365212_track_types);
        intent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.FILENAME", "Audio365212_playlist.json");
        // Asks the manager to write Audio365212_playlist.json once the expansion is done.
        intent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The animation runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast calls
        // stopRefreshAnimation.
        startRefreshAnimation();
    }

    /**
     * Assigns the adapter to the recycler view, scrolls to the last known position and starts a requested track.
     */
    private void refreshPlaylistAdapter() {
        // Returns at once when the view is missing, leaving any pending auto-play untouched.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as click listener and context
            // menu creator; later calls only swap its playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_audio365212));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(mPlaylist);
            }
        }

        // Scroll to the last position viewed for this playlist.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            // listIndex comes from savePlaybackState in this activity's own preferences; 0 when it
            // was never saved.
            int scrollPosition = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }

        // Without a bound service the pending requests stay set, and onServiceConnected consumes
        // them after binding.
        if ((mPlaylist != null) && (mAudioService != null)) {
            /////////////////////////////////////////////////
            // Start playing the requested track, if any.  //
            /////////////////////////////////////////////////

            if (mPendingAutoPlayTrack >= 0) {
                boolean playingSameList = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());

                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !playingSameList). A stopped service always gets the requested track; a paused
                // one gets it only when it holds a different playlist.
                if (mAudioService.isStopped() || mAudioService.isPaused() && !playingSameList) {
                    playTrack(mPendingAutoPlayTrack);
                }

                // The specific request is consumed whether or not the service was in a state to
                // play it.
                mPendingAutoPlayTrack = -1;
            }
            else {
                if (!mAutoPlayPending) {
                    // Nothing pending, so this returns before mAutoPlayPending is reset.
                    return;
                }

                boolean playingSameList = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());

                // Same rule as the specific-track branch: a stopped service plays index 0; a
                // paused one does so only when it holds a different list.
                if (mAudioService.isStopped() || mAudioService.isPaused() && !playingSameList) {
                    playTrack(0);
                }
            }

            // Reached after either branch, so both kinds of pending request are consumed.
            mAutoPlayPending = false;
        }
    }

    /**
     * Provides the SharedPreferences object that stores the shuffle and repeat modes.
     */
    private SharedPreferences getAppPreferences() {
        // The fixed file name does not depend on this class, unlike getPreferences, which is kept
        // per activity.
        return getSharedPreferences("com.garnonia.mccaradabrazil.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Gets the repeat mode from the preferences, the playlist or the audio service.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        // With a preferences object the stored name defaults to OFF, so repeatMode is null only
        // when prefs is null; valueOf throws IllegalArgumentException for a stored name outside
        // the enum.
        Playlist.RepeatMode repeatMode = (prefs != null)
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;

        // Fallback 1: get mode from playlist.
        if (repeatMode == null) {
            if (mPlaylist != null) {
                repeatMode = mPlaylist.repeatMode;
            }
            else if (mAudioService != null) {
                // Fallback 2: get mode from audio service.
                repeatMode = mAudioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Gets the shuffle mode from the preferences, the playlist or the audio service.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAppPreferences();
        // Same pattern as getRepeatMode: defaults to SEQUENTIAL's name, null only without prefs,
        // and an unknown stored name throws.
        Playlist.ShuffleMode shuffleMode = (prefs != null)
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;

        // Fallback 1: get mode from playlist.
        if (shuffleMode == null) {
            if (mPlaylist != null) {
                shuffleMode = mPlaylist.shuffleMode;
            }
            else if (mAudioService != null) {
                // Fallback 2: get mode from audio service.
                shuffleMode = mAudioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the list position and playback state.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION, e.g. when no row is fully visible, is saved as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            // getPreferences is private to this activity class, separate from the file
            // getAppPreferences opens.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (mPlaylist != null) {
                        // The player state name and current index are saved beside the scroll row.
                        editor.putString("playerState", mPlaylist.playerState.name());
                        editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Determines whether or not the audio service is playing this activity's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        // True only when both references exist and the service's list is the same playlist as this
        // one; UI paths and AudioServiceReceiver use it to ignore playback of other lists.
        return (mAudioService != null) &&
                (mPlaylist != null) &&
                mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
    }

    /**
     * Indicates whether this app may modify system settings.
     */
    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) this permission is granted at install time, so true is
        // returned there.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * Uses TelephonyManager to determine if the device has a phone service.
     *
     * @return true if the device has a phone service or it can't be determined; otherwise false.
     */
    private boolean hasPhoneService() {
        boolean result;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null) {
            // PHONE_TYPE_NONE marks devices without telephony, which then cannot set ringtones
            // here.
            result = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        else {
            // Without a TelephonyManager the device is assumed to have a phone service.
            result = true;
        }

        return result;
    }

    /**
     * Starts the animation of the refresh item, or remembers to start it once the item exists.
     */
    private void startRefreshAnimation() {
        // Without the menu item, the request is remembered in refreshAnimating.
        // onCreateOptionsMenu checks that flag, and onSaveInstanceState keeps it.
        boolean showing = true;

        if (refreshMenuItem != null) {
            // Expanding the refresh item's action view is the animation; once it runs, the pending
            // flag is set false.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            showing = false;
        }

        // True only when the menu item does not exist yet; onCreateOptionsMenu starts the
        // animation when it sees the flag.
        refreshAnimating = showing;
    }

    /**
     * Stops the animation of the refresh item.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Cleared even without a menu item, so a later menu creation does not start the animation.
        refreshAnimating = false;
    }

    /**
     * Updates the audio controls to reflect the current state of the AudioService.
     */
    private void updatePlaybackUi() {
        // Looked up again on every call because onStop clears mSeekBar.
        mSeekBar = (SeekBar) findViewById(R.id.seekbar);

        if (mSeekBar != null) {
            // Idle state: disabled bar at 0, Play shown, both times 0:00, no_track as title, no
            // blinking, and all rows redrawn.
            if ((mAudioService == null) || !isPlayingThisPlaylist()) {
                mSeekBar.setEnabled(false);
                mSeekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                mSeekBar.setEnabled(true);

                // Before the player is prepared the duration is unknown, so only the bar is reset.
                if (mAudioService.isPrepared()) {
                    // The bar's maximum is the duration in milliseconds, so its progress is the
                    // position in milliseconds; e.g. a 180000 ms track at 90000 ms shows the thumb
                    // at the middle.
                    mSeekBar.setMax(mAudioService.getDuration());

                    // Provide a default title if there isn't one yet.
                    if ((mTrackTitle == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(mAudioService.getNowPlayingText());
                    }

                    int millis = mAudioService.getCurrentPosition();
                    String timeString;

                    if (millis != -1) {
                        mSeekBar.setProgress(millis);
                        timeString = TimeFormatter.format(millis);
                    }
                    else {
                        mSeekBar.setProgress(0);
                        timeString = "0:00";
                    }

                    setCurrentTime(timeString);

                    millis = mAudioService.getDuration();
                    setTotalTime((millis != -1) ? TimeFormatter.format(millis) : "0:00");

                    // Starts the one-second progress loop, which keeps rescheduling itself through
                    // progressUpdater while the service plays.
                    if (mAudioService.isPlaying()) {
                        mSeekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    mSeekBar.setProgress(0);
                }

                //////////////////////////////////////////////////////
                // Handle changes to the progress made by the user. //
                //////////////////////////////////////////////////////

                mSeekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser && (mAudioService != null)) {
                                    if (isPlayingThisPlaylist()) {
                                        mAudioService.seekTo(progress);
                                    }

                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                // The Play or Pause button follows the service's playing state for this list.
                updatePlayPauseButtons(mAudioService.isPlaying());
            }
        }
    }

    /**
     * Asks the PlaylistManager service to save the playlist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.garnonia.mccaradabrazil.Audio365212.PlaylistManager.action.SAVE", null, this, Audio365212_PlaylistManager.class);
        intent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.FILENAME", "Audio365212_playlist.json");
        // The manager takes the list to save from setCurrentPlaylist, so it is set before the
        // service is started.
        Audio365212_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(intent);
    }

    /**
     * Starts blinking the current time.
     */
    private void startBlinking() {
        if (mBlinkTimer != null) {
            mBlinkTimer.start();
        }
    }

    /**
     * Stops blinking and shows the current time.
     */
    private void stopBlinking() {
        if (mBlinkTimer != null) {
            // Acts only when the time view exists; the view is made visible because stopping
            // mid-blink could leave it hidden.
            if (mCurrentTimeView != null) {
                mBlinkTimer.stop();
                mCurrentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Resets the seek bar and the current time.
     */
    private void resetProgress() {
        // Reused when set; looked up again after onStop cleared it.
        if (mSeekBar == null) {
            mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (mSeekBar != null) {
            mSeekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Updates the shuffle and repeat mode icons.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Gives a newly loaded playlist to the audio service, keeping the current track and state.
     */
    private void syncServicePlaylist(Playlist list) {
        // Needs both a bound service and a list; otherwise the service keeps its current list.
        if ((mAudioService != null) && (list != null)) {
            Playlist playlist = mAudioService.getPlaylist();

            if (playlist != null) {
                Playlist.ensureLoaded();

                // A different playlist in the service returns here and keeps playing its own list.
                // The same playlist in a state that no longer matches ours needs its playing track
                // located in the new list before the hand-off.
                if (!playlist.matches(mPlaylist)) {
                    if (!playlist.isSamePlaylist(list)) {
                        return;
                    }

                    int currentIndex = playlist.getCurrentIndex();

                    // The service list's index is trusted only while it still points at the
                    // service's current item; otherwise the item is searched in the new list by
                    // equality and then by uri. E.g. the playing track moved from index 2 to 5
                    // after a reload: indexOf returns 5 and the new list's current index becomes
                    // 5.
                    if ((currentIndex == -1) ||
                            !AudioItem.areSame(playlist.getItem(currentIndex), mAudioService.getCurrentItem())) {
                        AudioItem item = mAudioService.getCurrentItem();

                        if (item != null) {
                            currentIndex = list.indexOf(item);

                            if (currentIndex == -1) {
                                currentIndex = list.indexOfUri(item.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }

                    // An index not found stays -1 and is not applied.
                    if (list.isValidIndex(currentIndex)) {
                        list.setCurrentIndex(currentIndex);
                    }
                }

                // The player state is copied so the new list shows playing or paused like the old
                // one.
                list.playerState = mAudioService.getState();
            }

            // Also reached when the service had no list, in which case the new list is handed over
            // unchanged.
            mAudioService.setPlaylist(list);
            mAudioService.retryCount = 0;
        }
    }

    /**
     * Determines whether a cached file exists.
     */
    private boolean isCachedFileAvailable(String filename) {
        // Checks the file on disk at the local path the cache service gives for the name; false
        // without a bound cache service or without a name.
        return (cacheService != null) &&
                (filename != null) &&
                (filename.length() > 0) &&
                new File(cacheService.getLocalPath(filename)).exists();
    }

    /**
     * Plays the clicked track.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Fills the context menu of a track.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((mPlaylist != null) && mPlaylist.isValidIndex(position)) {
            AudioItem item = mPlaylist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The group ID encodes the action and the item ID the track index, decoded in
                // onContextItemSelected: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with a phone service, matching the check
            // in startSetRingtone.
            if (mRingtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (mNotificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (mAlarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (mShareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio365212_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the possible parent activities, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static helper with the theme name "material".
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Continues a pending ringtone request after returning from the system settings.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the write-settings request. If the user granted it, the stored request moves on to
        // the storage permission check; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
                    applyWithPermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        // Every request code, including 50, still reaches the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles clicks on the audio controls.
     *
     * @param view The View that was clicked.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (mAudioService != null) {
                        // Play hands the local list to the service and resumes at its current
                        // index, or at 0 without a list.
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.retryCount = 0;
                        Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
                        intent.putExtra("com.garnonia.mccaradabrazil.extra.TRACK_INDEX", (mPlaylist != null) ? mPlaylist.getCurrentIndex() : 0);
                        intent.putExtra("com.garnonia.mccaradabrazil.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }

                    break;

                case R.id.pause:
                    if (mAudioService != null) {
                        // Pause and stop go to the running service as intents; the resulting state
                        // comes back as a STATE_CHANGED broadcast.
                        startService(new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass()));
                    }

                    break;

                case R.id.stop:
                    if (mAudioService != null) {
                        startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
                    }

                    break;

                case R.id.prev:
                    // While this list plays, the service moves to the previous track; otherwise
                    // only the local index moves and the rows are redrawn to show the new current
                    // track.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(mAudioService.getPreviousAction(), null, this, mAudioService.getClass()));
                    }
                    else if (mPlaylist != null) {
                        mPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;

                case R.id.next:
                    // Same split as previous: the service advances when it plays this list,
                    // otherwise the local list advances with reason MANUAL.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(mAudioService.getNextAction(), null, this, mAudioService.getClass()));
                    }
                    else if (mPlaylist != null) {
                        mPlaylist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;

                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    // Toggles between the two modes; the toast text is chosen from the old mode,
                    // so SEQUENTIAL leads to SHUFFLE with the shuffle-is-on message.
                    setShuffleMode(((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL), getString((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off));
                    break;

                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();

                    // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each
                    // with its own toast.
                    switch (repeatMode) {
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

                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Called when a context menu item is selected.  The group ID selects the action, the item ID is the track index.
     *
     * @param item The context menu item that was selected.
     * @return true if the item was handled here; otherwise the result of the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item IDs are track indexes set in onCreateItemContextMenu; -1 is left to the superclass.
        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Track info.
        if (groupId == 6) {
            // The item is stored in pendingItem before showDialog(3), because onPrepareDialog for
            // dialog 3 starts the load from that field.
            if (mPlaylist != null) {
                AudioItem item1 = mPlaylist.getItem(trackIndex);

                if (item1 != null) {
                    item1.type.isLiveStream();
                    pendingItem = item1;
                    showDialog(3);
                }
            }

            return true;
        }

        switch (groupId) {
            case 1:
                if (mRingtoneEnabled) {
                    // Each sound type needs system write-settings first and then the storage
                    // permission; the same code 1, 2 or 3 travels through both requests.
                    if (canWriteSettings()) {
                        applyWithPermission(1, trackIndex);
                    }
                    else {
                        requestWriteSettings(1, trackIndex);
                    }
                }

                break;

            case 2:
                if (mNotificationEnabled) {
                    if (canWriteSettings()) {
                        applyWithPermission(2, trackIndex);
                    }
                    else {
                        requestWriteSettings(2, trackIndex);
                    }
                }

                break;

            case 3:
                if (mAlarmEnabled) {
                    if (canWriteSettings()) {
                        applyWithPermission(3, trackIndex);
                    }
                    else {
                        requestWriteSettings(3, trackIndex);
                    }
                }

                break;

            case 4:
                if (mShareEnabled) {
                    Intent intent = null;

                    if (mPlaylist != null) {
                        AudioItem item1 = mPlaylist.getItem(trackIndex);

                        if (item1 != null) {
                            String message = getItemDescription(item1);

                            // An empty description falls back to the listening_to text with the
                            // app name.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AnalyticsHelper.getAppName(this, themeColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                break;

            case 11:
                // Download the track and play it when the download completes.
                if (mPlaylist != null) {
                    AudioItem item1 = mPlaylist.getItem(trackIndex);

                    if ((item1 != null) && item1.isCacheable() && !item1.type.isLiveStream()) {
                        // A fresh request code per download makes each play PendingIntent
                        // distinct, since PendingIntent matching ignores extras.
                        int requestCode = PendingIntentIds.next();
                        Playlist list = mPlaylist;
                        String title = item1.title;
                        Intent audioIntent = new Intent("com.garnonia.mccaradabrazil.audio.action.PLAY", null, this, AudioService.class);
                        audioIntent.putExtra("com.garnonia.mccaradabrazil.extra.TRACK_INDEX", trackIndex);
                        audioIntent.putExtra("com.garnonia.mccaradabrazil.extra.PLAYER_TYPE", 0);

                        if (list != null) {
                            // The playlist ID, manager prefix and optional title let the audio
                            // service find and label this playlist when the download finishes.
                            audioIntent.putExtra("com.garnonia.mccaradabrazil.extra.PLAYLIST_ID", list.id);
                        }

                        audioIntent.putExtra("com.garnonia.mccaradabrazil.extra.PLAYLIST_MANAGER_PREFIX", Audio365212_PlaylistManager.getActionPrefix());

                        if ((title != null) && !title.isEmpty()) {
                            audioIntent.putExtra("com.garnonia.mccaradabrazil.extra.TITLE", title);
                        }

                        // The intent that PlaylistManager uses to load the playlist if necessary.
                        Intent loadIntent = Audio365212_PlaylistManager.createLoadIntent(this, "Audio365212_playlist.json");
                        audioIntent.putExtra("com.garnonia.mccaradabrazil.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, PendingIntentIds.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);

                        // A null PendingIntent aborts with a toast; the item still counts as
                        // handled.
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service queues the download directly with the play intent
                        // to fire when it completes; otherwise a DOWNLOAD intent carries the uri
                        // and the same play intent to AudioCacheService.
                        if (cacheService != null) {
                            cacheService.enqueueDownload(item1.uri, false, true, pendingIntent);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.garnonia.mccaradabrazil.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.garnonia.mccaradabrazil.extra.FROM_URI", item1.uri);
                            cacheIntent.putExtra("com.garnonia.mccaradabrazil.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.garnonia.mccaradabrazil.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(cacheIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }

                break;

            case 12:
                // Download the track without playing it.
                if (mPlaylist != null) {
                    AudioItem item1 = mPlaylist.getItem(trackIndex);

                    // Only cacheable, non-live items are downloaded, here without any play action
                    // afterwards.
                    if ((item1 != null) && item1.isCacheable() && !item1.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(item1.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.garnonia.mccaradabrazil.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.garnonia.mccaradabrazil.extra.FROM_URI", item1.uri);
                            cacheIntent.putExtra("com.garnonia.mccaradabrazil.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }

                break;

            case 13:
                // Cancel a download.
                if ((mPlaylist != null) && (cacheService != null)) {
                    AudioItem item1 = mPlaylist.getItem(trackIndex);

                    if (item1 != null) {
                        cacheService.cancelDownload(item1.uri);
                    }
                }

                break;

            case 14:
            // Groups 14 and 15 both play the chosen track.
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause here acts only when the chosen track is the current one of the list the
                // service plays.
                if ((mAudioService != null) &&
                        (mPlaylist != null) &&
                        mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) &&
                        mPlaylist.isCurrentIndex(trackIndex)) {
                    mAudioService.retryCount = 0;
                    mAudioService.setAutoPlay(false);
                    startService(new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass()));
                }

                break;

            case 17:
                // Stop follows the same rule as pause: only the current track of the list the
                // service plays.
                if ((mAudioService != null) &&
                        (mPlaylist != null) &&
                        mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) &&
                        mPlaylist.isCurrentIndex(trackIndex)) {
                    mAudioService.retryCount = 0;
                    mAudioService.setAutoPlay(false);
                    startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
                }

                break;

            case 18:
                // Reset the playback position of the track.
                if ((mAudioService != null) && (mPlaylist != null)) {
                    boolean handled = false;

                    // For the current track the position goes back to 0 and its saved progress is
                    // cleared; for any other track only the saved progress is cleared, which needs
                    // the cache service.
                    if (mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(trackIndex)) {
                        mAudioService.retryCount = 0;
                        mAudioService.setAutoPlay(false);
                        mAudioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemProgress(mPlaylist.getUri(trackIndex), 0);
                        }

                        handled = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(mPlaylist.getUri(trackIndex), 0);
                        handled = true;
                    }

                    // Rows are redrawn only when something changed, so they show the reset
                    // progress.
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            case 19:
                // Delete the downloaded file.
                if (mPlaylist != null) {
                    AudioItem item1 = mPlaylist.getItem(trackIndex);

                    if (item1 != null) {
                        // A bound cache service deletes directly; otherwise a DELETE intent with
                        // the uri goes to AudioCacheService.
                        if (cacheService != null) {
                            cacheService.deleteCache(item1.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent(
                                    "com.garnonia.mccaradabrazil.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            cacheIntent.putExtra("com.garnonia.mccaradabrazil.extra.FROM_URI", item1.uri);
                            startService(cacheIntent);
                        }
                    }
                }

                break;

            default:
                // Unknown groups go to the superclass; each handled group returns true.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Called when the activity is starting. Initializes the audio controls and the playlist.
     *
     * @param savedInstanceState Bundle that contains the saved state of this activity, if it is being recreated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers receivers through it.
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio365212_activity_title);

        /////////////////////////////////////
        // Inflate the audio controls.     //
        /////////////////////////////////////

        ViewStub inflatedMPStub = (ViewStub) findViewById(R.id.music_controls);

        if (inflatedMPStub != null) {
            // The stub is replaced by music_controls; NO_ID leaves the inflated root with the ID
            // from its own layout.
            inflatedMPStub.setLayoutResource(R.layout.music_controls);
            inflatedMPStub.setInflatedId(View.NO_ID);
            View inflatedMusicController = inflatedMPStub.inflate();

            if (inflatedMusicController == null) {
                inflatedMPStub.setVisibility(View.GONE);
            }
        }

        ///////////////////////////////////////
        // Get references to media controls. //
        ///////////////////////////////////////

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            // All control buttons route to onClick, which switches on the view ID.
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        ///////////////////////////////////////////
        // Get a reference to the RecyclerView.  //
        ///////////////////////////////////////////

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its rows, so RecyclerView can skip relaying
        // itself out when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            // themeColor stays -1 until here and is then passed to AnalyticsHelper when the share
            // text needs the app name.
            themeColor = AnalyticsHelper.getAppNameResId(this);
        }

        ////////////////////////////////////////////////
        // Use data saved from a previous instance.   //
        ////////////////////////////////////////////////

        boolean restoringTrackInfo;

        if (savedInstanceState != null) {
            // A saved pending item means a load was running, so restoringTrackInfo becomes true
            // even when the dialog was not showing; the playlist load below then uses max age 0.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            fourth = restoringTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // The saved title or status text is shown again right away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The refresh flags come back from the bundle so the menu and its animation look as
            // before recreation.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            mPlaylistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            // AutoPlayTrack from the launching intent, -1 when absent; it is consumed in
            // onServiceConnected or refreshPlaylistAdapter.
            mPendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        mAutoPlayPending = false;

        // Unless the manager is already loading, this decides where the list comes from: an
        // expandable one goes through the manager, a fixed one is built at once from the four
        // resource arrays.
        if (!Audio365212_PlaylistManager.isLoading(this)) {
            mPlaylistExpandable = Playlist.isExpandable(this,
                    R.array.Audio365212_track_types,
                    R.array.Audio365212_track_files);

            if (mPlaylistExpandable) {
                // mNeedRefresh keeps the refresh item in the options menu.
                mNeedRefresh = true;

                // Load the saved playlist; accept one up to a day old unless track info is being restored.
                loadPlaylist((!fourth && !restoringTrackInfo) ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio365212/playlist_831983_245788_365212";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio365212_track_files,
                        R.array.Audio365212_track_titles,
                        R.array.Audio365212_track_descriptions,
                        R.array.Audio365212_track_types);

                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                mPlaylist = resourceBuilder.build();
                // A list built here goes to the adapter at once; the service receives it in
                // onServiceConnected.
                refreshPlaylistAdapter();
            }
        }
        else {
            // After recreation, mPlaylistExpandable and mNeedRefresh already came from the bundle.
            if (savedInstanceState == null) {
                // A fresh start while the manager is loading still needs these flags, which a
                // recreation restored from the bundle.
                mPlaylistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio365212_track_types,
                        R.array.Audio365212_track_files);
                mNeedRefresh = mPlaylistExpandable;
            }

            if (Audio365212_PlaylistManager.isExpanding(this)) {
                // A running expansion restarts the animation, held in refreshAnimating until the
                // menu exists.
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            // One of the Surface.ROTATION_ constants for the default display at creation.
            mLastRotation = display.getRotation();
        }

        // First coloring from the theme; onToolbarSwatchReady may recolor later.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                // Track info.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int action) {
                                // OK and cancel both clear fourth, so a recreation does not bring
                                // the dialog back.
                                fourth = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        fourth = false;
                    }
                });
                dialog = builder.create();
                break;

            case 3:
                // Getting track info.
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                // Cancelling stops the running fetch, forgets the item and
                                // discards the dialog, so the next showing rebuilds it and starts
                                // a new load.
                                if (loadTask != null) {
                                    loadTask.cancel(true);
                                    loadTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                dialog = pd;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Inflates the options menu and sets up the share and refresh items.
     *
     * @param menu The options menu in which you place your items.
     * @return The result of the superclass.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share item is always shown in the bar with the share icon;
        // otherwise it is removed.
        if (mShareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (mNeedRefresh) {
            // The refresh item exists only when mNeedRefresh is set; an animation requested before
            // the menu existed starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            // The reference is cleared with the item so startRefreshAnimation only sets the flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Shows the banner once the delayed ad load happens.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is attached to the same layout used in onCreate.
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the track info task and releases the audio service.
     */
    @Override
    protected void onDestroy() {
        if (loadTask != null) {
            // The in-flight info task is cancelled so it stops with the activity.
            loadTask.cancel(true);
            loadTask = null;
        }

        pendingItem = null;
        mAudioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu items.
     *
     * @param item The menu item that was selected.
     * @return true if the item was handled here; otherwise the result of the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll row and state are saved before the expansion, which later replaces
                // the list.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // Repeat submenu items need a playlist; without one they fall through to the
                // superclass.
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else {
                    handled = false;
                }

                break;

            case R.id.repeat_mode_off:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else {
                    handled = false;
                }

                break;

            case R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else {
                    handled = false;
                }

                break;

            case R.id.share:
                String message = "";

                //////////////////////////////////////////////////////////////////
                // Use the service's track if it is initialized; otherwise the  //
                // playlist's current track.                                    //
                //////////////////////////////////////////////////////////////////

                if ((mAudioService != null) && mAudioService.isPrepared()) {
                    String title = mAudioService.getNowPlayingText();

                    // The no_track text is never shared as a title.
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = mAudioService.getCurrentItem();

                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }

                        message += currentItem.uri;
                    }
                }
                else if ((mPlaylist != null) && (mPlaylist.getCurrentIndex() != -1)) {
                    message = getItemDescription(mPlaylist.getCurrentItem());
                }

                // Empty text falls back to listening_to with the app name, so the share intent
                // never carries an empty message.
                if (message.length() == 0) {
                    message = getString(
                            R.string.listening_to,
                            AnalyticsHelper.getAppName(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                // Shuffle items return false, so after the mode is set the superclass also
                // receives the item.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (mAudioService != null) {
                    startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
                }

                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playback state.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        // Reset here and set again in onRetainCustomNonConfigurationInstance, which runs later
        // only when the activity is being recreated.
        configRetained = false;
    }

    /**
     * Fills the track info dialog, or starts loading the track info.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Update the contents of the track info dialog.
                if (fourth && (trackInfoView != null)) {
                    // Title
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (text != null) {
                        // An empty or null title shows the track_has_no_title text instead.
                        String title = (trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title);
                        text.setText(title);
                    }

                    // Artist
                    View view = trackInfoView.findViewById(R.id.artist_heading);
                    View view2 = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }

                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }

                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    view = trackInfoView.findViewById(R.id.album_heading);
                    view2 = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }

                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }

                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    view = trackInfoView.findViewById(R.id.year_heading);
                    view2 = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }

                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }

                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }

                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }

                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    view = trackInfoView.findViewById(R.id.description_heading);
                    view2 = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }

                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // Restore the scroll position.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Posted so the scroll runs after layout, once the ScrollView
                                // knows its content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }

                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }

            case 3: {
                // Start loading the track info.
                final AudioItem item = pendingItem;

                if (item != null) {
                    // A live stream fetches stream info over HTTP only when its uri differs from
                    // lastHtml; an unchanged uri shows the dialog with the empty info object.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            Audio365212_StreamInfoListener callback = new Audio365212_StreamInfoListener(this, item);
                            HtmlFetchTask hft = new HtmlFetchTask(callback);
                            loadTask = hft;
                            hft.execute(item.uri);
                        }
                        else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        Audio365212_TrackInfoListener callback = new Audio365212_TrackInfoListener(this, item);

                        // Asset tracks open a file descriptor under the playlist folder; e.g.
                        // folder music and uri a.mp3 gives music/a.mp3. A missing asset posts
                        // Audio365212_BasicTrackInfo instead.
                        if (item.isAsset()) {
                            AssetInfoTask bat = new AssetInfoTask(callback);
                            loadTask = bat;

                            try {
                                String address = item.uri;
                                String folder = (mPlaylist != null) ? mPlaylist.folder : null;

                                if ((folder != null) && !"".equals(folder)) {
                                    address = folder + "/" + address;
                                }

                                bat.execute(getAssets().openFd(address));
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                loadTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Audio365212_BasicTrackInfo(this, item));
                                }
                            }
                        }
                        else {
                            // Any other track is read from its uri by HttpInfoTask, and the
                            // listener calls back into showTrackInfo or clearTrackInfo.
                            HttpInfoTask httpInfoTask = new HttpInfoTask(callback);
                            loadTask = httpInfoTask;
                            httpInfoTask.execute(item.uri);
                        }
                    }
                }
                else {
                    if (handler != null) {
                        // Without an item, Audio365212_NoTrackInfo is posted instead of starting a
                        // load.
                        handler.post(new Audio365212_NoTrackInfo(this));
                    }
                }

                break;
            }

            default:
                break;
        }
    }

    /**
     * Checks the current shuffle and repeat modes in their submenus.
     *
     * @param menu Menu to initialize.
     * @return The result of the superclass.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                // Checks the submenu item matching the stored mode; any mode other than SEQUENTIAL
                // counts as shuffle on.
                MenuItem modeItem = submenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                int itemNdx;

                // Any repeat mode other than ALL_TRACKS or ONE_TRACK checks the Off item.
                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        itemNdx = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        itemNdx = R.id.repeat_mode_single;
                        break;

                    default:
                        itemNdx = R.id.repeat_mode_off;
                        break;
                }

                MenuItem modeItem = submenu.findItem(itemNdx);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Continues a pending ringtone request once the storage permission has been granted.
     *
     * @param requestCode The request code passed to requestPermissions.
     * @param permissions The requested permissions.
     * @param grantResults The grant results for the corresponding permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults, as when the request is interrupted, counts as denial and
                // nothing is set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                // Codes other than 1, 2 and 3 belong to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clean up.
        pendingRequestCode = -1;
        // The pair is cleared for every code, including those passed to the superclass.
        pendingItemIndex = -1;
    }

    /**
     * If the playlist can be expanded, expands it again or reloads it depending on the PlaylistManager's status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Back from a stop: EXPANDED status expands again, SAVED reloads a saved file up to 24
        // hours old, and other statuses leave the list as it is.
        if (mPlaylistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio365212_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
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
     * Remembers that configuration data is retained for the next instance.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being kept for recreation; onPause resets it.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info and the state of the refresh action.
     *
     * @param outState The Bundle in which to place the saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending item means a fetch was running; onCreate then treats track info as being
        // restored.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", fourth);

        // The scroll position is read from the live dialog only while it shows; otherwise the key
        // is absent and onCreate uses 0.
        if (fourth && (trackInfoView != null)) {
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
        // The refresh flags are saved so a recreated menu shows the same item and animation.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", mNeedRefresh);
        outState.putBoolean("PlaylistIsExpandable", mPlaylistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service and registers the broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Read from the preferences on each start.
        mPlayerType = PodcastPreferences.getPlayerType(this);

        // mBindRequested stops a second bind while one is pending; onServiceConnected then sets
        // mServiceBound.
        if (!mServiceBound && !mBindRequested) {
            mBindRequested = true;
            // The START action with player type 0 is the bind intent; the service is created by
            // BIND_AUTO_CREATE.
            Intent intent = new Intent("com.garnonia.mccaradabrazil.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.garnonia.mccaradabrazil.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (mAudioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garnonia.mccaradabrazil.broadcast.STATE_CHANGED");

            filter.addAction("com.garnonia.mccaradabrazil.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garnonia.mccaradabrazil.broadcast.POSITION_CHANGED");
            filter.addAction("com.garnonia.mccaradabrazil.broadcast.TRACK_CHANGED");
            filter.addAction("com.garnonia.mccaradabrazil.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            mAudioServiceReceiver = new AudioServiceReceiver();

            if (mAudioServiceReceiver != null) {
                mBroadcastManager.registerReceiver(mAudioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garnonia.mccaradabrazil.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garnonia.mccaradabrazil.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                mBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garnonia.mccaradabrazil.Audio365212.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garnonia.mccaradabrazil.Audio365212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garnonia.mccaradabrazil.Audio365212.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garnonia.mccaradabrazil.Audio365212.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garnonia.mccaradabrazil.Audio365212.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                mBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows the idle state until the service connects and calls updatePlaybackUi again.
        updatePlaybackUi();
    }

    /**
     * Saves the playlist, unbinds from the audio service and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving.
        if (mPlaylistExpandable && !Audio365212_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Both flags drop so onStart binds again.
        if (mServiceBound) {
            unbindService(serviceConnection);
            mServiceBound = false;
            mBindRequested = false;
        }

        /////////////////////////////////////
        // Detach the broadcast receivers. //
        /////////////////////////////////////

        if (mAudioServiceReceiver != null) {
            mBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            mBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            mBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // View references are dropped so they are looked up again after a restart. A null
        // mSeekBar also stops progressUpdater from reposting.
        mTrackTitle = null;
        mSeekBar = null;
        stopBlinking();
        stopRefreshAnimation();
    }

    /**
     * Applies the toolbar colors to the music controls.
     */
    @Override
    protected void onToolbarSwatchReady(int barColor, int foregroundColor) {
        // -1 means no bar color, so only the foreground color is applied; a foreground color of -1
        // makes applyThemeColors use the theme.
        if (barColor != -1) {
            toolbarColor = barColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Set the content view for the activity.
     */
    @Override
    protected void setContentView() {
        // audio_main has to provide R.id.recycler, which onCreate uses directly, and the
        // music_controls stub.
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the results of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garnonia.mccaradabrazil.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.garnonia.mccaradabrazil.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles messages from the Audio365212_PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garnonia.mccaradabrazil.Audio365212.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before mPlaylist is replaced: true when the service has no list or
                // holds the same playlist as the old local one.
                boolean serviceIsAlreadyPlayingThisPlaylist =
                        (mAudioService != null) &&
                                ((mAudioService.getPlaylist() == null) ||
                                        mAudioService.getPlaylist().isSamePlaylist(mPlaylist));

                // The modes are read first and forced onto the new list, so the stored preferences
                // win over what the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist list = Audio365212_PlaylistManager.getCurrentPlaylist();

                if (list != null) {
                    mPlaylist = list;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    // Order: give the service the new list with its track kept, redraw, update
                    // icons, then save the merged list.
                    syncServicePlaylist(mPlaylist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    savePlaylist();

                    if (serviceIsAlreadyPlayingThisPlaylist) {
                        // A service that was playing this list, or had none, receives the new
                        // instance.
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.retryCount = 0;
                    }

                    updatePlaybackUi();

                    // A service paused on this list restarts the blinking label after the refresh.
                    if ((mAudioService != null) && isPlayingThisPlaylist() && (mAudioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            }
            else if ("com.garnonia.mccaradabrazil.Audio365212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the list is built by expanding, which ends in
                // PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.garnonia.mccaradabrazil.Audio365212.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, without saving or a UI refresh, and the animation stops
                // afterwards.
                boolean serviceIsAlreadyPlayingThisPlaylist =
                        (mAudioService != null) &&
                                ((mAudioService.getPlaylist() == null) ||
                                        mAudioService.getPlaylist().isSamePlaylist(mPlaylist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist list = Audio365212_PlaylistManager.getCurrentPlaylist();

                if (list != null) {
                    mPlaylist = list;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(mPlaylist);
                    refreshPlaylistAdapter();
                    updateModeIcons();

                    if (serviceIsAlreadyPlayingThisPlaylist) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.retryCount = 0;
                    }
                }

                // Stops the animation even when the manager returned no list.
                stopRefreshAnimation();
            }
            else if ("com.garnonia.mccaradabrazil.Audio365212.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name outside
                    // PlaylistStatus.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // Only an expansion error has a visible effect here: the animation
                            // stops.
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receiver for messages from AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles state messages from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore this message if this activity's playlist is not the one being played.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.garnonia.mccaradabrazil.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.garnonia.mccaradabrazil.extra.STATE");
                intent.getIntExtra("com.garnonia.mccaradabrazil.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state text.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    case Preparing:
                        // Preparing shows the new title, the Pause button, no blinking and
                        // progress 0 while loading.
                        if (mAudioService != null) {
                            setTrackTitle(mAudioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (mSeekBar != null) {
                            mSeekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // Stopped resets progress and buttons and clears the title unless it
                        // already shows no_track.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:
                        // Playing refreshes the whole UI, which restarts the progress loop, and
                        // stops blinking.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // Paused shows Play and makes the time blink.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so their indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.garnonia.mccaradabrazil.broadcast.POSITION_CHANGED".equals(action)) {
                // A seek from the service moves the bar and label; without a bar after onStop
                // nothing happens.
                if (mSeekBar != null) {
                    int position = intent.getIntExtra("com.garnonia.mccaradabrazil.extra.SEEK_POSITION", 0);
                    mSeekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.garnonia.mccaradabrazil.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.garnonia.mccaradabrazil.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track; real text arriving after the service stopped is
                // blanked unless the title already is no_track.
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                }
                else if ((mAudioService != null) &&
                        (mAudioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track))) {
                    // Playback has already stopped.
                    title = "";
                }

                setTrackTitle(title);
            }
            else if ("com.garnonia.mccaradabrazil.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.garnonia.mccaradabrazil.extra.ERROR_MESSAGE");

                if (error != null) {
                    // The error text replaces the title until a later state or now-playing
                    // broadcast changes it.
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Synchronizes the cache states of the playlist's tracks with the cached files and the playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Read from the worker thread; it has to be set before execute is called.
         */
        Audio365212 activity;

        /**
         * Runs on the worker thread.
         *
         * @param params Execution parameters.
         * @return Boolean.TRUE if the adapter should be notified that data has changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changesMade = false;

            // Needs both the list and the cache service; with a bound audio service it also writes
            // playback states to the cache entries.
            if ((activity.mPlaylist != null) && (activity.cacheService != null)) {
                boolean canUseStorage = NetworkUtils.canUseStorage();
                boolean canDownload = NetworkUtils.canDownload();

                if (activity.mAudioService != null) {
                    boolean playingThisPlaylist = activity.mPlaylist.isSamePlaylist(activity.mAudioService.getPlaylist());
                    // When another list plays, AudioItem.empty() is compared with each track
                    // instead of the service's current item.
                    AudioItem currentPlayingOrPaused = playingThisPlaylist ? activity.mAudioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.mPlaylist.size();

                    // isCancelled is tested on every pass, so a cancel from onStop ends the loop
                    // early.
                    for (int ndx = 0; (ndx < count) && !isCancelled(); ++ndx) {
                        AudioItem item = activity.mPlaylist.getItem(ndx);

                        if (item != null) {
                            String uri = item.uri;
                            boolean thisPlayingOrPause = item.isSameAs(currentPlayingOrPaused);

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cache = activity.cacheService.getCacheItem(uri);

                                if (cache.downloaded) {
                                    // The downloaded flag is kept only while storage can be used
                                    // and the cached file exists. Unusable storage clears it, just
                                    // as a missing file does.
                                    if (!(canUseStorage && activity.isCachedFileAvailable(cache.fileName))) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        changesMade = true;
                                    }
                                }
                                else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the flag is either confirmed by
                                    // an existing file while storage can be used, or reset to NONE.
                                    if (canUseStorage && activity.isCachedFileAvailable(cache.fileName)) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changesMade = true;
                                }

                                CacheItem.CacheState state = cache.state;

                                // Queued downloads start only with a network, and only for cacheable
                                // items that are not live streams.
                                if (canDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    // Only cacheable, non-live items start their queued download.
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) &&
                                        (!playingThisPlaylist || !thisPlayingOrPause)) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changesMade = true;
                                }
                            }

                            // The current track then gets STREAMING or PLAYING while playing and
                            // PAUSED while paused, replacing the STOPPED step for it.
                            if (playingThisPlaylist && thisPlayingOrPause) {
                                if (activity.mAudioService.isPlaying()) {
                                    activity.cacheService.setState(
                                            uri,
                                            activity.mAudioService.isStreaming()
                                                    ? CacheItem.CacheState.STREAMING
                                                    : CacheItem.CacheState.PLAYING);
                                    changesMade = true;
                                }
                                else if (activity.mAudioService.isPaused()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changesMade = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // The service is not bound.
                    int count = activity.mPlaylist.size();

                    for (int ndx = 0; (ndx < count) && !isCancelled(); ++ndx) {
                        AudioItem item = activity.mPlaylist.getItem(ndx);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cache = activity.cacheService.getCacheItem(uri);

                                // Without the service only the downloaded flag and the DOWNLOADED
                                // state are reconciled; continue skips changesMade for entries
                                // already consistent.
                                if (cache.downloaded) {
                                    if (canUseStorage && activity.isCachedFileAvailable(cache.fileName)) {
                                        continue;
                                    }

                                    activity.cacheService.setItemDownloaded(uri, false);
                                }
                                else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canUseStorage && activity.isCachedFileAvailable(cache.fileName)) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                else {
                                    continue;
                                }

                                changesMade = true;
                            }
                        }
                    }
                }
            }
            else if (activity.mPlaylist != null) {
                AudioCacheService cache = activity.cacheService;
            }

            // Autoboxed to a Boolean for onPostExecute.
            return changesMade;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread.  Informs the adapter if synchronization made any changes.
         *
         * @param result The result of the task.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changesMade = (Boolean) result;

            // A cancelled task, no changes or a missing list view skips the redraw.
            if (!isCancelled() && changesMade && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
