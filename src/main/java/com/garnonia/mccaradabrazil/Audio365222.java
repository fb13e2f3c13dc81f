/*
 * Runs the screen for one audio playlist. It builds the playlist from resources or has a playlist
 * manager service load, expand and save it, and shows it in a RecyclerView through
 * PlaylistAdapter. Play, pause, seek, shuffle and repeat choices go to a bound AudioService as
 * start intents or direct calls. The service reports back through local broadcasts, which update
 * the title, seek bar, play and pause buttons and the blinking time. Shuffle and repeat choices
 * are kept in shared preferences, and a row context menu leads to track info dialogs, sharing,
 * downloads and ringtone setting behind permission checks.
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
import android.graphics.drawable.Drawable;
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
 * PlaylistAdapter reports row taps and context menu requests back through the two adapter
 * interfaces. View.OnClickListener handles the transport and mode buttons in the music controls
 * bar that onCreate inflates.
 */
public class Audio365222 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    /**
     * -1 means not yet set. onCreate fills it from AnalyticsHelper.getAppNameResId, and the share
     * paths pass it to AnalyticsHelper.getAppName when they need fallback text.
     */
    int accentColor = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation, and it is compared with the no_track string to decide whether service
     * text may replace it.
     */
    private String statusText;
    private static boolean restoreEnabled = true;
    /**
     * Static, so every instance of this activity uses the same helper; isParentReachable delegates
     * to it.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
    /**
     * True when the refresh progress should start but the refresh menu item does not exist yet.
     * onCreateOptionsMenu replays it through setRefreshPending once the item is found.
     */
    private boolean progressPending;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed; setRefreshPending and clearRefreshPending test it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and survives recreation under "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    private boolean playlistExpandable;
    private Playlist playlist;
    /**
     * When true, refreshAdapter and the service connection start track 0 once both a playlist and
     * the service are available, then clear it.
     */
    private boolean reloadPending;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheService audioCacheService;

    private LocalBroadcastManager localBroadcastManager;

    private boolean cacheServiceBound;

    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingConfig;

    /**
     * Flipped by the blinker runnable on each tick, so the current time text alternates between
     * visible and invisible while paused.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate; -1 means it could not be read.
     */
    private int displayRotation = -1;

    private SeekBar seekBar;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Pending ringtone action that must survive the permission dialog and the system settings
     * round trip: 1 ringtone, 2 notification sound, 3 alarm sound. -1 means nothing is pending.
     */
    private int requestCode = -1;
    /**
     * Playlist position of the row the pending ringtone action applies to, or -1.
     */
    private int requestSubCode = -1;
    private PlayerType playerType = PlayerType.STREAM;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    /**
     * Both colors start as the same translucent white and are replaced by applyThemeColors.
     * normalColor tints active controls and highlightColor tints the mode indicators in their
     * "off" look.
     */
    private int normalColor = 0xDFFFFFFF;
    private int highlightColor = 0xDFFFFFFF;
    /**
     * serviceBound is true between onServiceConnected and unbind or disconnect; serviceBinding
     * marks a bindService call in flight. onStart checks both so it does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private CacheSyncTask cacheSyncTask;
    /**
     * These flags gate both which context menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the content of the track info dialog so onPrepareDialog can fill
     * it and onSaveInstanceState can carry it over recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog is meant to be open; either way of closing it sets this
     * back to false.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched. It is saved as a parcelable, so after recreation onCreate
     * sees a fetch was under way and reloads the playlist with a max age of 0.
     */
    AudioItem pendingTrack;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose status fetch failed. isNewBadHtml compares against it to
     * skip fetching that stream again. It is volatile, so a write from the fetch callback is seen
     * by the thread that reads it next.
     */
    volatile String lastBadHtml;

    /**
     * Runs a ringtone-type action behind the storage permission. When the permission is already
     * granted it calls setRingtone at once; otherwise it asks, and the answer arrives in
     * onRequestPermissionsResult with the same request code.
     */
    private void handleStoragePermission(final int requestCode, final int subCode) {

        // The codes are stored before asking, because the dialog callbacks and
        // onRequestPermissionsResult need them after this method has returned.
        this.requestCode = requestCode;
        this.requestSubCode = subCode;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted yet.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // The platform suggests an explanation here, so a confirm dialog comes first. OK
                // starts the real request; Cancel, or dismissing with back, clears the pending
                // codes.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int btn) {
                            switch (btn) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // Reads the field rather than the parameter, so the code
                                    // passed to the system is whatever is pending when the user
                                    // taps OK.
                                    ActivityCompat.requestPermissions(Audio365222.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio365222.this.requestCode);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE:
                                default: {
                                    // Declining ends the attempt; resetting to -1 keeps a later
                                    // onActivityResult from resuming this action.
                                    Audio365222.this.requestCode = -1;
                                    Audio365222.this.requestSubCode = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Audio365222.this.requestCode = -1;
                            Audio365222.this.requestSubCode = -1;
                        }
                    }
                );

            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio365222.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // The permission was already granted.
            switch (requestCode) {
                // Codes 1, 2 and 3 map to the three RingtoneManager types in the same order that
                // onContextItemSelected and onRequestPermissionsResult use.
                case 1: {
                    setRingtone(subCode, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(subCode, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(subCode, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            // The action has run synchronously, so nothing is pending anymore.
            this.requestCode = -1;
            this.requestSubCode = -1;
        }

    }

    /**
     * Asks the playlist manager service to load the saved playlist file; the result comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.garnonia.mccaradabrazil.Audio365222.PlaylistManager.action.LOAD", null, this, Audio365222_PlaylistManager.class);
        intent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.FILENAME", "Audio365222_playlist.json");
        // Passed through as an extra. onCreate sends 0 when a track info dialog is being restored
        // and 86400000 (24 hours) otherwise; onRestart sends 86400000.
        intent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Builds the "listening to" line for sharing. Example: title "Song", no album, artist "Band",
     * label "Rec" gives "Song (Band, Rec)"; a remote item then gets " " and its uri appended. With
     * no title the uri alone is used, and a null item gives an empty string that is still
     * formatted into listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String s = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String albumText = item.album;
            String artistText = item.artist;
            String labelText = item.label;
            boolean haveAlbum = ((albumText != null) && (albumText.length() > 0));
            boolean haveArtist = ((artistText != null) && (artistText.length() > 0));
            boolean haveLabel = ((labelText != null) && (labelText.length() > 0));
            // From here s holds a non-empty title, so the separator checks below only decide
            // commas and parentheses.
            s = item.title;

            // The parenthesised part is added only when at least one of album, artist and label is
            // non-empty; within it the present values are joined by ", " in that order.
            if (haveAlbum || haveArtist || haveLabel) {
                s += " (";
                if (haveAlbum) {
                    s += albumText;
                    if (haveArtist) {
                        s += ", " + artistText;
                    }
                    if (haveLabel) {
                        s += ", " + labelText;
                    }
                }
                else if (haveArtist) {
                    s += artistText;
                    if (haveLabel) {
                        s += ", " + labelText;
                    }
                }
                else if (haveLabel) {
                    s += labelText;
                }
                s += ")";
            }

            // Remote items carry their address in the shared text. The length check avoids a
            // leading space, though s already holds the title on this branch.
            if (item.isRemote()) {
                if (s.length() > 0) {
                    s += " ";
                }
                s += item.uri;
            }
        }
        else if (item != null && item.uri != null && item.uri.length() > 0) {
            // An item without a title falls back to its uri, unformatted.
            s = item.uri;
        }

        // Whatever was built, including an empty string, is wrapped by the listening_to format
        // string, so the result is not empty.
        return getString(R.string.listening_to, s);
    }

    /**
     * Final step of a track info fetch. It clears the task and pending track at once, then posts
     * the dialog work to the handler so the dialogs are touched from the thread that owns it,
     * whichever thread delivered the result.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        trackInfoTask = null;
        pendingTrack = null;

        // handler is a final field set at construction.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismisses and discards the "getting track info" progress dialog before the
                    // info dialog appears.
                    removeDialog(3);

                    // Uses ==, so the result counts as empty only when it is the very object
                    // ShoutcastInfo.empty() returns, as the failure paths pass.
                    if (result != null && result != ShoutcastInfo.empty()) {

                        final String NL = System.getProperty("line.separator");

                        // With a stream title, the dialog title becomes the item title, a blank
                        // line, then the stream title; for example "Radio", NL, NL, "Now playing
                        // song".
                        if (result.getTitle().length() > 0) {
                            trackInfoTitle = item.title + NL + NL + result.getTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status reads as online.
                        String onlineText = getString(
                            (result.status != 0)
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);

                        // Five lines in a fixed order: online status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, each from its
                        // own format string.
                        String s = onlineText + NL +
                            getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + NL +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) + NL +
                            getString(R.string.metadata_max_listeners, result.maxListeners) + NL +
                            getString(R.string.metadata_bitrate, result.bitrate);

                        trackInfoShoutcast = s;
                    }
                    else {
                        // Without stream data the shoutcast section is cleared, and
                        // onPrepareDialog hides empty sections.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // These paths provide no artist, album or year, so the fields are blanked to
                    // keep values from a previous track out of the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog starts scrolled to the top; onSaveInstanceState records a
                    // different offset only while it is shown.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 is the track info dialog; onPrepareDialog copies the fields above
                    // into it.
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Takes the activity as a parameter, so code that holds a reference to it can reset these
     * fields.
     */
    static void clearTrackInfo(Audio365222 activity) {
        // The fetch is over: no task to cancel and no track to resume after recreation.
        activity.trackInfoTask = null;
        activity.pendingTrack = null;
    }

    static void updateTrackInfoFields(Audio365222 activity) {
        // New fields are shown from the top of the dialog.
        activity.trackInfoScrollY = 0;
    }

    static void prepareTrackInfoDialog(Audio365222 activity) {
        // Nothing to do: onPrepareDialog fills the dialog from the fields when it is shown.
    }

    /**
     * Applies a shuffle mode to the local playlist, the service's playlist, the indicator and the
     * saved preference, then shows the toast if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            // Shuffling reorders the local playlist, so the adapter is told the whole data set
            // changed.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // The service may hold a different Playlist object, or none, so its mode is set
        // separately.
        Playlist svcPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;

            // The service's copy is reshuffled only when its order differs from the local
            // playlist. When both refer to the same object, as after onServiceConnected adopts it,
            // this keeps it from being shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist == null || !svcPlaylist.hasSameOrder(playlist))) {
                svcPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Saved under "PLAYLIST_MODE", the key getShuffleMode reads, so the choice outlives the
        // activity. commit writes synchronously before returning.
        SharedPreferences sharedPrefs = getAudioPreferences();
        if (sharedPrefs != null) {
            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                sharedPrefsEditor.commit();
            }
        }

        // Menu-driven changes pass null, so they change the mode without a toast.
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Shows the shuffle state by tint: SEQUENTIAL gets highlightColor, the "off" look, and SHUFFLE
     * gets normalColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton btnShuffleMode = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btnShuffleMode != null) {
            int s;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    Drawable d1 = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    btnShuffleMode.setImageDrawable(d1);
                    s = highlightColor;
                    break;
                }
                case SHUFFLE: {
                    s = normalColor;
                    break;
                }
                // Other values reset the icon and tint to the "off" look and return early,
                // skipping the shared setColorFilter below.
                default: {
                    Drawable d1 = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    btnShuffleMode.setImageDrawable(d1);
                    btnShuffleMode.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            btnShuffleMode.setColorFilter(s, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Repeat counterpart of setShuffleMode: it updates the service, the local playlist, the
     * indicator and the "REPEAT_MODE" preference that getRepeatMode reads.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences sharedPrefs = getAudioPreferences();
        if (sharedPrefs != null) {
            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString("REPEAT_MODE", repeatMode.name());
                sharedPrefsEditor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Shows the repeat state by icon and tint: OFF uses the plain icon in highlightColor,
     * ONE_TRACK the repeat-one icon in normalColor, ALL_TRACKS the plain icon in normalColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView btnRepMode = (ImageView)findViewById(R.id.indicator_repeat);
        if (btnRepMode != null) {
            int s;
            switch (repeatMode) {
                case OFF: {
                    Drawable d1 = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    btnRepMode.setImageDrawable(d1);
                    s = highlightColor;
                    break;
                }
                case ONE_TRACK: {
                    Drawable d1 = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    btnRepMode.setImageDrawable(d1);
                    s = normalColor;
                    break;
                }
                case ALL_TRACKS: {
                    Drawable d1 = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    btnRepMode.setImageDrawable(d1);
                    // This filter is replaced at the end of the switch, where normalColor is
                    // applied with SRC_IN.
                    btnRepMode.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    s = normalColor;
                    break;
                }
                default: {
                    Drawable d1 = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    btnRepMode.setImageDrawable(d1);
                    btnRepMode.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            // Tint for the three listed modes; the default branch has already returned.
            btnRepMode.setColorFilter(s, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both buttons share one listener, which switches on the button id; dismissing with back goes
     * to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * The pause button is shown only when the service reports playing and is playing this
     * activity's playlist; otherwise the play button is shown. The two are never visible together.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing && isPlayingPlaylist()) {
            playing = true;
        }
        else {
            playing = false;
        }

        // The buttons are looked up lazily because onCreate and the broadcast handlers can reach
        // this before they are cached.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise it asks the
     * cache service for the local path and checks that the file exists.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null &&
            fileName != null &&
            fileName.length() > 0 &&
            new File(audioCacheService.getLocalPath(fileName)).exists();
    }

    /**
     * True when the uri differs from the last stream whose fetch failed. Example: lastBadHtml "u1"
     * and uri "u1" gives false, so the fetch is skipped. A null uri also gives false.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Sends the user to the system page where this app can be allowed to change system settings.
     * The answer arrives in onActivityResult under request code 50, which resumes the pending
     * ringtone action.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        this.requestCode = requestCode;
        this.requestSubCode = itemId;

        // The codes are stored before the dialog so they survive the trip to Settings.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package uri opens the settings page for this package rather than
                            // the general list.
                            intent.setData(Uri.parse("package:com.garnonia.mccaradabrazil"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            // Refusing clears the pending action, so onActivityResult has nothing
                            // to resume.
                            Audio365222.this.requestCode = -1;
                            Audio365222.this.requestSubCode = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Audio365222.this.requestCode = -1;
                    Audio365222.this.requestSubCode = -1;
                }
            });
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its place. If the service is on
     * an unrelated playlist, nothing changes; otherwise the service's current track is found in
     * the new list, the player state is copied, and the new playlist replaces the service's.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();

            if (svcPlaylist != null) {
                // Playlist.ensureLoaded runs before the playlists are compared.
                Playlist.ensureLoaded();
                if (!svcPlaylist.matches(playlist)) {
                    // The service is playing a different playlist, so it is left alone.
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    //
                    //  Find the track being played by the service in the loaded
                    //  playlist and make it the current one.
                    //
                    int pi = svcPlaylist.getCurrentIndex();

                    // The saved index is trusted only when it points at the item the service is
                    // actually playing. Otherwise the item is looked up by identity, then by uri;
                    // for example, uri U at index 4 in the old list and at index 6 in the new one
                    // gives pi 6.
                    if (pi == -1 || !AudioItem.areSame(svcPlaylist.getItem(pi), audioService.getCurrentItem())) {
                        AudioItem svcItem = audioService.getCurrentItem();
                        if (svcItem != null) {
                            pi = newPlaylist.indexOf(svcItem);
                            if (pi == -1) {
                                pi = newPlaylist.indexOfUri(svcItem.uri);
                            }
                        }
                        else {
                            pi = -1;
                        }
                    }

                    // An index that could not be found (-1) leaves the new playlist's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(pi)) {
                        newPlaylist.setCurrentIndex(pi);
                    }
                }

                // Copying the player state lets the list show the service's current state for the
                // new playlist.
                newPlaylist.playerState = audioService.getState();
            }

            // Resetting retryCount with each new playlist gives the service a clean retry budget.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * One Toast is created and reused, so a new message replaces the text of the current one
     * instead of queueing another toast.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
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
     * Sets the control colors. -1 means "derive from the toolbar theme"; another value is used as
     * normalColor as is. highlightColor is the toolbar theme's secondary text color, falling back
     * to normalColor when the theme gives none.
     */
    private void applyThemeColors(int statusColor) {
        if (statusColor == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                normalColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else {
            normalColor = statusColor;
        }

        // Keeps highlightColor valid when the toolbar theme attribute is missing.
        highlightColor = normalColor;
        // The parameter is reused here to hold the toolbar theme's resource id; its color value is
        // no longer needed.
        statusColor = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (statusColor != 0) {
            highlightColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, statusColor), normalColor);
        }

        // Transport buttons and time texts get normalColor, while the shuffle and repeat
        // indicators get highlightColor; the indicator updaters later retint them for the actual
        // mode.
        ImageView ind = (ImageView) findViewById(R.id.play);
        if (ind != null) {
            ind.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ind = (ImageView) findViewById(R.id.pause);
        if (ind != null) {
            ind.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(normalColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(normalColor);
        }

        ind = (ImageView) findViewById(R.id.prev);
        if (ind != null) {
            ind.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ind = (ImageView) findViewById(R.id.next);
        if (ind != null) {
            ind.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ind = (ImageView) findViewById(R.id.indicator_shuffle);
        if (ind != null) {
            ind.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        ind = (ImageView) findViewById(R.id.indicator_repeat);
        if (ind != null) {
            ind.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(normalColor);
        }
    }

    /**
     * Starts SetRingtoneService for the row at position after checking for mounted external
     * storage, a playlist, a valid item, that the item is not a live stream, and that telephony
     * exists when a ringtone is requested. Each failed check shows a long toast instead; the
     * service answers with broadcasts handled by SetRingtoneReceiver.
     */
    private void setRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Intent intent;
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    // A live stream has no fixed file, so it cannot become a ringtone,
                    // notification or alarm sound.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG
                        ).show();
                    }
                    else if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        // A device without telephony has no incoming calls, so the ringtone type
                        // is refused there; notification and alarm sounds still go ahead.
                        Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG
                        ).show();
                    }
                    else {
                        // The service gets the item, the playlist folder and the RingtoneManager
                        // type.
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.garnonia.mccaradabrazil.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.garnonia.mccaradabrazil.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.garnonia.mccaradabrazil.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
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
            Toast.makeText(
                this,
                getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)
                ),
                Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Looks up the total time view lazily and sets its text if the view exists.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Makes index the current track and asks the service to play it with its own start intent. The
     * track index travels in TRACK_INDEX, and the playlist is pushed to the service first so that
     * index refers to this list.
     */
    private void playTrack(int index) {
        // The local cursor moves even if the play request below is not sent.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item is read through the adapter, so with no adapter nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            // Autoplay is turned off before sending the explicit play request.
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.garnonia.mccaradabrazil.extra.TRACK_INDEX", index);

            startService(intent);

            // Clearing the cached title view makes the next updateSeekBar take the title from the
            // service, because it treats a null view as "refresh the title".
            trackTitleView = null;

            // The same intent is used to bind when no binding exists; onServiceConnected then
            // refreshes the UI. When already bound the seek bar is refreshed right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Returns "audio_event", built by lowercasing the type name.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Other values throw
     * IllegalArgumentException; each caller in this class passes one of the three handled types.
     */
    private String getRingtoneTypeName(int type) {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(resId);
    }

    /**
     * Records the text in statusText before updating the view, so it is saved even when the view
     * is not found.
     */
    private void setTrackTitle(String text) {
        // statusText is also the value compared against no_track by updateSeekBar and the
        // broadcast handlers.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts an asynchronous expand of the playlist. The manager answers with PLAYLIST_EXPANDED or
     * an ERROR broadcast, and the refresh progress stays up until then.
     */
    private void expandPlaylist() {
        //
        //  Ask the playlist manager service to expand the playlist; it
        //  broadcasts the result when it's done.
        //
        Intent plmIntent = new Intent("com.garnonia.mccaradabrazil.Audio365222.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio365222_PlaylistManager.class);

        // An empty playlist shell carries the path, source, current modes and owner class; the
        // tracks come from the resource arrays named below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio365222/playlist_831983_245788_365222";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // The shell reaches the manager through its static loaded-playlist slot, which is filled
        // before the service is started.
        Audio365222_PlaylistManager.setLoadedPlaylist(builder.build());
        // Resource ids, not the arrays' contents, go into the intent.
        plmIntent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.FILES_RES_ID", R.array.Audio365222_track_files);
        plmIntent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio365222_track_titles);
        plmIntent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio365222_track_descriptions);
        plmIntent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio365222_track_types);
        plmIntent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.FILENAME", "Audio365222_playlist.json");
        // Asks the manager to write the expanded playlist to the same JSON file that
        // startPlaylistLoad reads.
        plmIntent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(plmIntent);
        // Shows progress now, or later once the menu exists.
        setRefreshPending();
    }

    /**
     * Shows the current playlist, creating the adapter on first use, restores the saved scroll
     * position, and then starts any pending automatic playback.
     */
    private void refreshAdapter() {

        //
        //  Update the adapter with the current media playlist, creating it first
        //  if necessary.
        //
        if (recyclerView == null) {
            return;
        }
        // The adapter gets this activity as its item click listener and context menu creator, plus
        // the row layout.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio365222
            ));
        }
        else {
            // Reusing the adapter keeps the RecyclerView from rebinding a new adapter on every
            // playlist change.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // "listIndex" is the first fully visible row that savePlaybackPosition stored in this
        // activity's own preferences, so the list reopens where it was left.
        SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            int listIndex = sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // autoPlayTrack comes from the launching intent. It plays only if the service is
            // stopped, or paused on a different playlist; a service paused on this playlist is
            // left paused. It is consumed either way.
            if (autoPlayTrack >= 0) {
                //
                //  The launching intent asked for a specific track.
                //
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (reloadPending) {
                // A pending reload starts from track 0 under the same conditions.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            else {
                // Neither request is pending, so there is nothing to clear.
                return;
            }

            // Reached after an autoplay or reload request was handled; clearing keeps a later
            // refresh from repeating it.
            reloadPending = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat choices, shared by the getters and
     * setters in this class.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.garnonia.mccaradabrazil.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the saved repeat mode, OFF if none was saved. valueOf throws
     * IllegalArgumentException if the stored string does not name a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences sharedPrefs = getAudioPreferences();
        if (sharedPrefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPrefs.getString(
                "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // This fallback runs when no preferences object was returned: the playlist's mode, then
        // the service's, then OFF.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Shuffle counterpart of getRepeatMode, reading "PLAYLIST_MODE" with SEQUENTIAL as the
     * default; an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences sharedPrefs = getAudioPreferences();
        if (sharedPrefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPrefs.getString(
                "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the list scroll position and, if there is a playlist, its player state and current
     * track in this activity's preferences. It runs on pause and before a refresh.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for an empty list or no fully visible row, is saved as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
                if (sharedPrefsEditor != null) {
                    sharedPrefsEditor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        sharedPrefsEditor.putString("playerState", playlist.playerState.name());
                        sharedPrefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    sharedPrefsEditor.commit();
                }
            }
        }
    }

    /**
     * True when the service exists and holds the same playlist as this screen. Most UI updates
     * from the service are gated on it, so another playlist's playback does not drive this screen.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 the system settings permission is granted with installation, and
     * Settings.System.canWrite is available from API 23 on.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < 23) || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE marks a device with
     * no phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager ret = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (ret == null) || (ret.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise sets progressPending
     * so onCreateOptionsMenu starts it later.
     */
    private void setRefreshPending() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Collapses the refresh action view if present and drops any deferred start.
     */
    private void clearRefreshPending() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. It re-finds the seek bar on
     * each call because onStop drops the reference, and it starts the once-a-second progress loop
     * when playback is running.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                // Duration and position are read only once the service reports it is prepared;
                // before that the bar stays at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text is used when the title view was dropped or the title
                    // still shows no_track, so a message set by a broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String timeString;
                    int p = audioService.getCurrentPosition();

                    // -1 means the service has no position; the bar and time then show zero.
                    if (p != -1) {
                        seekBar.setProgress(p);
                        timeString = TimeFormatter.format(p);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);

                    p = audioService.getDuration();

                    if (p != -1) {
                        timeString = TimeFormatter.format(p);
                    }
                    else {
                        timeString = "0:00";
                    }
                    setTotalTime(timeString);

                    // The first tick of progressUpdater is posted here; it keeps rescheduling
                    // itself while the service plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call. Seeks happen only for user drags, and
                // isPlayingPlaylist is checked again at drag time because playback may have moved
                // to another playlist.
                seekBar.setOnSeekBarChangeListener
                    (
                        new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isPlayingPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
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

                // Passes the service's playing flag; updatePlayPauseButtons also checks
                // isPlayingPlaylist.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // With no service, or a service on another playlist, the controls are reset to an
                // idle look.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                // The rows are redrawn so they no longer reflect a playback state from this
                // playlist.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Saves the current playlist through the manager. The playlist goes into the static slot and
     * the file name into the intent; completion is reported as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent plmIntent = new Intent("com.garnonia.mccaradabrazil.Audio365222.PlaylistManager.action.SAVE", null, this, Audio365222_PlaylistManager.class);
        plmIntent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.FILENAME", "Audio365222_playlist.json");
        Audio365222_PlaylistManager.setLoadedPlaylist(playlist);

        startService(plmIntent);
    }

    /**
     * The blinker toggles the current time text while paused.
     */
    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stopping leaves the text visible, whichever phase the blink ended on.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Row tap from PlaylistAdapter; negative indexes are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return; // invalid item
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The group id chooses the action (6 track info, 1 ringtone, 2
     * notification sound, 3 alarm sound, 4 share) and the item id carries the row position, which
     * onContextItemSelected reads back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setRingtone.
            if (ringtoneAllowed) {
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio365222_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared helper with the "material" style name.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the system settings permission page opened by
     * requestWriteSettingsPermission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // If the user granted it and an action is pending, the flow continues to the
                // storage permission step.
                if (this.requestCode != -1 && this.requestSubCode != -1) {
                    handleStoragePermission(this.requestCode, this.requestSubCode);
                }
            }
            else {
                // Still not allowed, so the pending action is dropped.
                this.requestCode = -1;
                this.requestSubCode = -1;
            }
        }

        // Passed on to the superclass for other request codes as well.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the music control buttons. Play, pause and stop become start intents to the service;
     * previous and next go to the service when it plays this playlist, and otherwise move the
     * local cursor.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        Intent intent;

        switch (view.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the playlist's current index, or 0 with no playlist.
                    intent.putExtra("com.garnonia.mccaradabrazil.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    // PLAYER_TYPE 0 is the value every start intent in this class sends.
                    intent.putExtra("com.garnonia.mccaradabrazil.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.prev: {
                // With the service on another playlist, the local cursor moves without starting
                // playback, and the rows are redrawn to show the new current track.
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next: {
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // MANUAL tells the playlist the user advanced it.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.indicator_shuffle: {
                // Toggles against the saved mode, not the button's look.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each step.
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Runs a context menu choice. The item id is the row position and the group id is the action.
     * Ringtone-type actions pass through permission steps, and cache and playback actions use the
     * bound services when present or start intents otherwise.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            // If we didn't set itemId, this call must be from something
            // other than our app. In that case, we want the default handling.
            return super.onContextItemSelected(item);
        }

        Intent shareIntent = null;
        boolean gotItem = false;
        AudioItem audioItem;

        // When a gating flag is off, the case breaks and the choice is consumed without action by
        // the final return true.
        switch (item.getGroupId()) {
            case 1: {
                if (!ringtoneAllowed) {
                    break;
                }
                // The system settings permission comes first; storage permission and the ringtone
                // work follow from handleStoragePermission.
                if (canWriteSettings()) {
                    handleStoragePermission(1, position);
                }
                else {
                    requestWriteSettingsPermission(1, position);
                }
                return true;
            }
            case 2: {
                if (!notificationAllowed) {
                    break;
                }

                if (canWriteSettings()) {
                    handleStoragePermission(2, position);
                }
                else {
                    requestWriteSettingsPermission(2, position);
                }
                return true;
            }
            case 3: {
                if (!alarmAllowed) {
                    break;
                }

                if (canWriteSettings()) {
                    handleStoragePermission(3, position);
                }
                else {
                    requestWriteSettingsPermission(3, position);
                }
                return true;
            }
            case 4: {
                if (!shareAllowed) {
                    break;
                }

                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        // Share text for the chosen row comes from the same builder the menu's
                        // share uses.
                        String text = buildNowPlayingText(item2);
                        // The app name fallback is used when the built text is empty.
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, AnalyticsHelper.getAppName(this, accentColor));
                        }
                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                // No intent is started when the item or playlist was missing; the error toast has
                // already been shown.
                if (shareIntent != null) {
                    startActivity(shareIntent);
                    return true;
                }
                break;
            }
            case 6: {
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The track is stored first because onPrepareDialog for dialog 3 reads
                        // pendingTrack to start the fetch.
                        pendingTrack = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            // Download then play, offered for cacheable items that are not live streams.
            case 11: {
                if (playlist != null && (audioItem = playlist.getItem(position)) != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    // Download, then play. Each PendingIntent gets its own request code from
                    // PendingIntentIds. PendingIntents that differ only in their extras compare equal,
                    // and with flags 0 an existing one would come back still carrying its old
                    // track index.
                    int requestCode = PendingIntentIds.next();
                    // The playlist and title are captured before building the intents.
                    Playlist autoPlayList = playlist;
                    String title = audioItem.title;

                    // This intent is sent later by the cache service through the PendingIntent
                    // below, so it names the service class and the play action explicitly.
                    Intent playIntent = new Intent(
                        "com.garnonia.mccaradabrazil.audio.action.PLAY",
                        null,
                        this,
                        AudioService.class
                    );

                    playIntent.putExtra("com.garnonia.mccaradabrazil.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.garnonia.mccaradabrazil.extra.PLAYER_TYPE", 0);
                    if (autoPlayList != null) {
                        playIntent.putExtra("com.garnonia.mccaradabrazil.extra.PLAYLIST_ID", autoPlayList.id);
                    }
                    // The manager's intent prefix and a PendingIntent that reloads the playlist
                    // file go with the play request.
                    playIntent.putExtra("com.garnonia.mccaradabrazil.extra.PLAYLIST_MANAGER_PREFIX", Audio365222_PlaylistManager.getIntentPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.garnonia.mccaradabrazil.extra.TITLE", title);
                    }
                    Intent listIntent = Audio365222_PlaylistManager.createLoadIntent(this, "Audio365222_playlist.json");
                    // The load PendingIntent gets its own request code from PendingIntentIds,
                    // separate from the play one.
                    playIntent.putExtra("com.garnonia.mccaradabrazil.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, PendingIntentIds.next(), listIntent, 0));
                    PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    // With no PendingIntent, nothing is queued and an error toast explains why.
                    if (autoPlayIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // A bound cache service is called directly; otherwise the same request goes as
                    // a DOWNLOAD intent with AUTOPLAY set and the play PendingIntent attached.
                    if (audioCacheService != null) {
                        audioCacheService.enqueueDownload(audioItem.uri, false, true, autoPlayIntent);
                    }
                    else {
                        Intent downloadIntent = new Intent("com.garnonia.mccaradabrazil.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.garnonia.mccaradabrazil.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.garnonia.mccaradabrazil.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.garnonia.mccaradabrazil.extra.AUTOPLAY_INTENT", autoPlayIntent);
                        startService(downloadIntent);
                    }

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                return true;
            }
            // Download without playing, with the same eligibility checks as 11.
            case 12: {
                if (playlist != null && (audioItem = playlist.getItem(position)) != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    // Without a bound cache service the request is sent as a DOWNLOAD intent with
                    // AUTOPLAY false.
                    if (audioCacheService != null) {
                        audioCacheService.startDownload(audioItem.uri);
                    }
                    else {
                        Intent downloadIntent = new Intent("com.garnonia.mccaradabrazil.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.garnonia.mccaradabrazil.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.garnonia.mccaradabrazil.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                return true;
            }
            case 13: {
                // Cancelling needs the bound cache service; without it the choice does nothing.
                if (playlist != null && audioCacheService != null && (audioItem = playlist.getItem(position)) != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
                return true;
            }
            // Groups 14 and 15 both play the row.
            case 14:
            case 15: {
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();

                return true;
            }
            case 16: {
                // Pause and stop act only when the row is the service's current track on this
                // playlist.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;

                    // Autoplay is turned off before the explicit pause.
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;
            }
            case 17: {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;

                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            }
            // Restart from the beginning: for the playing row the service seeks to 0 and its
            // stored progress resets; for other rows only the stored progress is reset, which
            // needs the cache service.
            case 18: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;

                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        gotItem = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        gotItem = true;
                    }
                    // Rows are redrawn only when something was reset.
                    if (gotItem) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Removes the row's cached download through the bound cache service or a DELETE
            // intent.
            case 19: {
                if (playlist != null && (audioItem = playlist.getItem(position)) != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCache(audioItem.uri);
                    }
                    else {
                        Intent deleteIntent = new Intent("com.garnonia.mccaradabrazil.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.garnonia.mccaradabrazil.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Reached when a gated action was off or sharing produced no intent; the choice is still
        // consumed.
        return true;
    }

    /**
     * Sets up the screen. It inflates the controls, wires the buttons, prepares the list, restores
     * saved dialog and status state, reads an autoplay request, and then picks a playlist source:
     * an async load for expandable playlists or a direct build from resources otherwise.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio365222_activity_title);

        // music_controls is a ViewStub in the main layout; the music controls layout replaces it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id declared in its own layout rather than
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            // If inflation produced nothing, the stub is hidden.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btnPrev  = (ImageButton) findViewById(R.id.prev);
        if (btnPrev != null) {
            btnPrev.setOnClickListener(this);
        }

        ImageButton btnNext = (ImageButton) findViewById(R.id.next);
        if (btnNext != null) {
            btnNext.setOnClickListener(this);
        }

        ImageButton btnShuffleMode = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btnShuffleMode != null) {
            btnShuffleMode.setOnClickListener(this);
        }

        ImageButton btnRepMode = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btnRepMode != null) {
            btnRepMode.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its content, which lets it skip some
        // layout passes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set here, unless already set, before any share fallback reads it.
        if (accentColor == -1) {
            accentColor = AnalyticsHelper.getAppNameResId(this);
        }

        boolean showTrackInfo = false;

        if (savedInstanceState != null) {
            // showTrackInfo becomes true when the info dialog was open or a fetch was under way;
            // in that case the playlist load below uses a max age of 0.
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            // Restored so a stream whose fetch failed before recreation is not fetched again.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            showTrackInfo = (pendingTrack != null) || showTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Restores the title text without waiting for the service.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags drive the refresh menu item and its progress.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means the launching intent asked for no particular track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // A restored activity does not start a reload by itself.
        reloadPending = false;

        // If the manager is already loading or expanding for this playlist, a new request is not
        // sent; its broadcast will deliver the result.
        if (!Audio365222_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the playlist needs expanding is decided from the track types and files
            // resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio365222_track_types, R.array.Audio365222_track_files);

            if (playlistExpandable) {
                //
                //  This is an expandable playlist. Kick off an asynchronous load,
                //  which will in turn kick off an asynchronous expand, if necessary.
                //

                refreshNeeded = true;
                // 0 when a track info dialog is being restored, otherwise 86400000 ms, which is 24
                // hours.
                startPlaylistLoad(showTrackInfo ? 0L : 86400000L);
            }
            else {
                //
                //  The playlist isn't expandable, so build it directly from the
                //  resources.
                //
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same path as expandPlaylist uses; the four resource arrays hold files, titles,
                // descriptions and types in that order.
                builder.path = "Audio365222/playlist_831983_245788_365222";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio365222_track_files, R.array.Audio365222_track_titles, R.array.Audio365222_track_descriptions, R.array.Audio365222_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                // The playlist exists now, so the list can be filled without waiting for a
                // broadcast.
                refreshAdapter();
            }
        }
        else {
            // On a fresh launch the flags are recomputed; after recreation the restored values
            // stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio365222_track_types, R.array.Audio365222_track_files);
                refreshNeeded = playlistExpandable;
            }

            // If an expand is already running, the refresh progress is shown again.
            if (Audio365222_PlaylistManager.isExpanding(this)) {
                setRefreshPending();
            }
        }

        // Hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adLayout);
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 derives colors from the toolbar theme; onToolbarSwatchReady may call it again with a
        // swatch color.
        applyThemeColors(-1);
    }

    /**
     * Creates the managed dialogs: 2 is the track info dialog and 3 the progress dialog shown
     * while info is fetched. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(
                        android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog by OK or by cancel clears showingTrackInfo,
                                // so it is not saved as open and reshown after recreation.
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .create();

                break;
            }
            case 3: {
                // Indeterminate, because the fetch tasks report no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling stops the running task and forgets the pending track.
                            // removeDialog discards the dialog instance, so the next showDialog(3)
                            // builds a fresh one.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrack = null;
                                removeDialog(3);
                            }
                        }
                    }
                );

                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }

        }

        return dialog;
    }

    /**
     * Inflates the options menu, forces share into the action bar or removes it, and keeps the
     * refresh item only for refreshable playlists, replaying any progress that was waiting for the
     * item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareMenuItem;

        if (shareMenuShown) {
            shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is captured here so later setRefreshPending and clearRefreshPending
        // calls can reach it.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                setRefreshPending();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Uses the superclass's three-argument overload with this inflater and menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad(){
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adLayout);
    }

    /**
     * Cancels an in-flight info fetch and drops the track and the service reference before
     * destruction.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles options menu choices. Repeat choices need a playlist; shuffle choices leave the
     * result false, so the superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off: {
                b = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    b = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                b = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    b = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                b = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    b = true;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                b = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                b = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding, so refreshAdapter can return to
                // it when the new list arrives.
                savePlaybackPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                b = true;
                break;
            }
            // This choice shows the no_current_track message.
            case R.id.goto_current_track: {
                b = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // Share text prefers what the service is playing: its now playing text when it is not
            // no_track, plus the uri of a remote item. Otherwise it uses the playlist's current
            // item, and finally the app name.
            case R.id.share: {
                String url = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        url = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (url.length() > 0) {
                            url += " ";
                        }
                        url += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // buildNowPlayingText already wraps its result in listening_to.
                    url = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (url.length() == 0) {
                    url = getString(R.string.listening_to, AnalyticsHelper.getAppName(this, accentColor));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, url);
                startActivity(shareIntent);

                b = true;
                break;
            }
            case R.id.stop: {
                b = true;
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            default: {
                b = false;
                break;
            }
        }

        // Unhandled items go to the superclass.
        return b ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on pause keeps the list position and player state when the activity is left or
        // killed.
        savePlaybackPosition();

        retainingConfig = false;
    }

    /**
     * Fills a managed dialog before each showing. For 2 it copies the trackInfo fields in and
     * hides sections with no text; for 3 it starts the fetch that suits the pending track.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // If the activity was recreated while the dialog was closed, its content is left as it
            // was.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    }
                    else {
                        tv.setText(R.string.track_has_no_title);
                    }
                }

                // Each optional section has a heading, a divider line and a text view, shown or
                // hidden together by whether the field has text.
                View header = trackInfoView.findViewById(R.id.artist_heading);
                View headerLine = trackInfoView.findViewById(R.id.artist_line);
                TextView infoText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null) { header.setVisibility(View.VISIBLE); }
                    if (headerLine != null) { headerLine.setVisibility(View.VISIBLE); }
                    if (infoText != null) {
                        infoText.setText(trackInfoArtist);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) { header.setVisibility(View.GONE); }
                    if (headerLine != null) { headerLine.setVisibility(View.GONE); }
                    if (infoText != null) { infoText.setVisibility(View.GONE); }
                }

                header = trackInfoView.findViewById(R.id.album_heading);
                headerLine = trackInfoView.findViewById(R.id.album_line);
                infoText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null) { header.setVisibility(View.VISIBLE); }
                    if (headerLine != null) { headerLine.setVisibility(View.VISIBLE); }
                    if (infoText != null) {
                        infoText.setText(trackInfoAlbum);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) { header.setVisibility(View.GONE); }
                    if (headerLine != null) { headerLine.setVisibility(View.GONE); }
                    if (infoText != null) { infoText.setVisibility(View.GONE); }
                }

                header = trackInfoView.findViewById(R.id.year_heading);
                headerLine = trackInfoView.findViewById(R.id.year_line);
                infoText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null)     { header.setVisibility(View.VISIBLE); }
                    if (headerLine != null) { headerLine.setVisibility(View.VISIBLE); }
                    if (infoText != null) {
                        infoText.setText(trackInfoYear);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null)     { header.setVisibility(View.GONE); }
                    if (headerLine != null) { headerLine.setVisibility(View.GONE); }
                    if (infoText != null) { infoText.setVisibility(View.GONE); }
                }

                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                headerLine = trackInfoView.findViewById(R.id.shoutcast_line);
                infoText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null)     { header.setVisibility(View.VISIBLE); }
                    if (headerLine != null) { headerLine.setVisibility(View.VISIBLE); }
                    if (infoText != null) {
                        infoText.setText(trackInfoShoutcast);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null)     { header.setVisibility(View.GONE); }
                    if (headerLine != null) { headerLine.setVisibility(View.GONE); }
                    if (infoText != null) { infoText.setVisibility(View.GONE); }
                }

                header = trackInfoView.findViewById(R.id.description_heading);
                headerLine = trackInfoView.findViewById(R.id.description_line);
                infoText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null)     { header.setVisibility(View.VISIBLE); }
                    if (headerLine != null) { headerLine.setVisibility(View.VISIBLE); }
                    if (infoText != null) {
                        infoText.setText(trackInfoDescription);
                        infoText.setVisibility(View.VISIBLE);
                        // scrollTo is posted so it runs after the new text is laid out; called at
                        // once, the content could still be too short to scroll.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (header != null) { header.setVisibility(View.GONE); }
                    if (headerLine != null) { headerLine.setVisibility(View.GONE); }
                    if (infoText != null) { infoText.setVisibility(View.GONE); }
                }
            }
        }
        else if (id == 3) {
            // A local copy is captured for the callbacks, because showTrackInfo and cancellation
            // clear the pendingTrack field.
            final AudioItem pendingTrackCopy = pendingTrack;

            if (pendingTrackCopy != null) {
                if (pendingTrackCopy.type.isLiveStream()) {
                    //
                    //  This is a live stream - fetch its status on another thread,
                    //  unless fetching it already failed for this stream.
                    //

                    if (isNewBadHtml(pendingTrackCopy.uri)) {
                        // Set again so the fetch in progress is saved if the activity is
                        // recreated.
                        pendingTrack = pendingTrackCopy;
                        HtmlFetchTask.DownloadListener2 cb = new HtmlFetchTask.DownloadListener2() {
                            @Override
                            public void onResult(ShoutcastInfo result) {
                                // The task hands back only the result: the item is the pending
                                // track captured above, and null means the fetch failed.
                                if (result == null) {
                                    onTrackInfoFailed(pendingTrackCopy);
                                    return;
                                }
                                showTrackInfo(pendingTrackCopy, result);
                            }

                            // Records the failed stream so the next request for it skips the
                            // network, then shows the dialog with empty stream info.
                            public void onTrackInfoFailed(AudioItem item) {
                                lastBadHtml = item.uri;
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        };

                        // The task is kept in trackInfoTask so the progress dialog's cancel and
                        // onDestroy can stop it.
                        HtmlFetchTask htmlFetchTask = new HtmlFetchTask(cb);
                        trackInfoTask = htmlFetchTask;
                        htmlFetchTask.execute(new String[] { pendingTrackCopy.uri });
                    }
                    else {
                        showTrackInfo(pendingTrackCopy, ShoutcastInfo.empty());
                    }
                }
                else {
                    //
                    //  The source for this item isn't a live stream, get the track
                    //  information using another thread, and update the track info
                    //  dialog when it's ready.
                    //
                    pendingTrack = pendingTrackCopy;

                    // Asset and HTTP info tasks report to this listener, built with the activity
                    // and the captured track.
                    DialogCallback cb = new Audio365222_TrackInfoListener(this, pendingTrackCopy);

                    // Bundled assets are read through a file descriptor; other items are fetched
                    // by uri over HTTP.
                    if (pendingTrackCopy.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(cb);
                        trackInfoTask = assetInfoTask;
                        try {
                            final String assetFile = pendingTrackCopy.uri;
                            final String folderName = (playlist != null) ? playlist.folder : null;
                            // The playlist folder, when present, prefixes the asset name: folder
                            // "music" and uri "a.mp3" give "music/a.mp3".
                            String assetsPath = (folderName != null && !"".equals(folderName))
                                ? folderName + "/" + assetFile
                                : assetFile;

                            // openFd throws when the asset is missing or cannot be opened as a
                            // descriptor, for example when it is stored compressed.
                            assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetsPath) });
                        }
                        catch (IOException e) {
                            // On failure the dialog still appears, with empty stream info, so the
                            // progress dialog does not stay up.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(pendingTrackCopy, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        HttpInfoTask httpInfoTask = new HttpInfoTask(cb);
                        trackInfoTask = httpInfoTask;
                        httpInfoTask.execute(new String[] { pendingTrackCopy.uri });
                    }
                }
            }
            else if (handler != null) {
                // With no pending track there is nothing to fetch, so the progress dialog is
                // removed; removal is posted because the dialog is still being prepared.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Marks the checked shuffle and repeat radio items from the saved modes each time the menu is
     * prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;
        MenuItem menuItem3;
        int itemId;

        menuItem3 = menu.findItem(R.id.shuffle_mode);
        if (menuItem3 != null) {
            subMenu = menuItem3.getSubMenu();
            if (subMenu != null) {
                menuItem3 = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on);
                if (menuItem3 != null) {
                    menuItem3.setChecked(true);
                }
            }
        }

        menuItem3 = menu.findItem(R.id.repeat_mode);
        if (menuItem3 != null) {
            subMenu = menuItem3.getSubMenu();
            if (subMenu != null) {
                switch (getRepeatMode()) {
                    case ONE_TRACK:  { itemId = R.id.repeat_mode_single; break; }
                    case ALL_TRACKS: { itemId = R.id.repeat_mode_all;    break; }
                    default:         { itemId = R.id.repeat_mode_off;    break; }
                }
                menuItem3 = subMenu.findItem(itemId);
                if (menuItem3 != null) {
                    menuItem3.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage permission request from handleStoragePermission. The request code
     * gives the ringtone type and requestSubCode still holds the row position.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // An empty grant array means the request was interrupted, and it is treated
                    // like a denial.
                    setRingtone(requestSubCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(requestSubCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(requestSubCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending action ends here whether it was granted or not.
        this.requestCode = -1;
        this.requestSubCode = -1;

    }

    /**
     * On returning to an expandable playlist, the manager's status picks the next step: EXPANDED
     * expands again and SAVED reloads the file with a 24 hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio365222_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and status state that onCreate restores. The track info scroll offset is
     * read from the live view while the dialog is open.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        // Saved only while a fetch is in progress, so onCreate knows to reload with max age 0.
        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        // Key "LastBad7Html" must match the one onCreate reads.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollContainer = trackInfoView.findViewById(R.id.scrollview);
            if (scrollContainer != null) {
                trackInfoScrollY = scrollContainer.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // The refresh flags are saved so the menu comes back in the same state.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService, registers the three local receivers, and refreshes the seek bar.
     * onStop undoes each step, so the receivers are active only between onStart and onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The preferred player type is read on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The two flags keep a second bindService from being issued while one is bound or pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action with BIND_AUTO_CREATE creates the service if needed;
            // onServiceConnected then finishes setup.
            Intent intent = new Intent("com.garnonia.mccaradabrazil.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.garnonia.mccaradabrazil.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // A receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so the pair stays balanced.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garnonia.mccaradabrazil.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.garnonia.mccaradabrazil.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.garnonia.mccaradabrazil.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.garnonia.mccaradabrazil.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.garnonia.mccaradabrazil.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Ringtone results from SetRingtoneService.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garnonia.mccaradabrazil.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.garnonia.mccaradabrazil.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Load, expand, save and error results from the playlist manager for this playlist.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garnonia.mccaradabrazil.Audio365222.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.garnonia.mccaradabrazil.Audio365222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.garnonia.mccaradabrazil.Audio365222.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.garnonia.mccaradabrazil.Audio365222.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.garnonia.mccaradabrazil.Audio365222.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // If the service is already bound, the controls sync right away; otherwise
        // onServiceConnected does it.
        updateSeekBar();

    }

    /**
     * Saves an expandable playlist unless the manager is busy with it, cancels cache syncing,
     * unbinds the service, unregisters the receivers and resets transient UI state.
     */
    @Override
    protected void onStop() {

        super.onStop();

        // Skipped while the manager is saving or expanding, so this save does not overlap that
        // work.
        if (playlistExpandable && !Audio365222_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The binding flags are reset together so onStart binds afresh.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // LocalBroadcastManager holds a reference to each registered receiver; unregistering lets
        // it go.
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

        // Dropping these references makes later code look the views up again; progressUpdater
        // stops rescheduling once seekBar is null.
        trackTitleView = null;
        seekBar = null;
        stopBlink();
        // Any refresh progress is hidden; a running expand shows it again on the next create.
        clearRefreshPending();
    }

    /**
     * -1 for the background means no swatch color, so the controls keep their current background;
     * the text color is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        LinearLayout layout;

        if (bgColor != -1) {
            toolbarColor = bgColor;
            layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // A text color of -1 makes applyThemeColors fall back to the toolbar theme.
        applyThemeColors(textColor);

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Mirrors service broadcasts on this screen. Broadcasts are ignored unless the service is
     * playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.garnonia.mccaradabrazil.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.garnonia.mccaradabrazil.extra.STATE");
                intent.getIntExtra("com.garnonia.mccaradabrazil.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is missing or is not a PlaybackState constant
                // name.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the service's title and the pause button and resets progress
                    // and time to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // Playing re-syncs through updateSeekBar, which also restarts the progress
                    // loop.
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }
                    // Paused blinks the current time to show playback is held.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    }
                    // Stopped resets the bar and times, and then blanks the title unless it
                    // already shows no_track or is null.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopBlink();

                        if (statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                            break;
                        }
                        setTrackTitle("");
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Rows are redrawn after each state broadcast so they reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
            else if ("com.garnonia.mccaradabrazil.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while the seek bar reference exists, between
                // onStart and onStop.
                if (seekBar != null) {
                    int p = intent.getIntExtra("com.garnonia.mccaradabrazil.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(p);
                    setCurrentTime(TimeFormatter.format(p));
                }
            }
            else if ("com.garnonia.mccaradabrazil.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.garnonia.mccaradabrazil.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. If the service is stopped and the title shows
                // something other than no_track, the title is blanked instead of showing the new
                // text.
                if (s == null || s.length() == 0) {
                    s = getString(R.string.no_track);
                }
                else if (audioService != null &&
                         audioService.getState() == AudioService.PlaybackState.Stopped &&
                         statusText != null &&
                         !statusText.equals(getString(R.string.no_track))) {
                    s = "";
                }
                setTrackTitle(s);

            }
            else if ("com.garnonia.mccaradabrazil.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.garnonia.mccaradabrazil.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title.
                String message = intent.getStringExtra("com.garnonia.mccaradabrazil.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }

        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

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
     * Background pass that reconciles the cache service's entries for each playlist row with files
     * on disk and with the service's playback state. doInBackground returns whether it changed
     * anything; onPostExecute then redraws the list. It reads its activity through the activity
     * field.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio365222 activity;

        @Override
        protected final Object doInBackground(Object[] ob) {
            // Nothing changes without a playlist and a bound cache service.
            Playlist currentPlaylist = activity.playlist;
            boolean didIt = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean canUseStorage = NetworkUtils.canUseStorage();
                boolean canDownload = NetworkUtils.canDownload();

                // With the service bound, rows also get play state marks; without it only the file
                // checks in the else branch run.
                if (activity.audioService != null) {
                    boolean pl = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another playlist, comparisons use AudioItem.empty(), and the pl checks
                    // below also keep those rows from being marked as playing.
                    AudioItem playingItem = pl ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int iLimit = activity.playlist.size();

                    // The cancel check on each iteration lets onStop end the pass early.
                    for (int i = 0; i < iLimit && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingTrack = item.isSameAs(playingItem);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // An entry flagged downloaded keeps the flag only while storage is
                                // usable and its file exists; otherwise it is switched back to
                                // streaming.
                                if (cacheItem.downloaded) {
                                    //
                                    //  Local playback needs the cached file; otherwise
                                    //  mark it for streaming playback.
                                    //
                                    if (!(canUseStorage && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        didIt = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry switches to local playback when its file
                                    // exists and storage can be used; otherwise it returns to NONE.
                                    if (canUseStorage && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        // An entry in the DOWNLOADED state is promoted to local
                                        // playback when its file is present, and otherwise returns
                                        // to NONE.
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    didIt = true;
                                }

                                // The state is read from the cacheItem obtained above, before the
                                // updates this pass made.
                                CacheItem.CacheState state = cacheItem.state;

                                // Queued downloads start when downloading is allowed and the item
                                // is cacheable and not a live stream.
                                if (canDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                         (!pl || !isPlayingTrack)) {
                                    // PLAYING or STREAMING marks left on rows that are no longer
                                    // the service's current track become STOPPED.
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    didIt = true;
                                }
                            }

                            // The current track's mark follows the service: STREAMING or PLAYING
                            // while playing, depending on the source, and PAUSED while paused.
                            if (pl && isPlayingTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    didIt = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    didIt = true;
                                }
                            }

                        }
                    }
                }
                else {
                    // Without the service, the same file checks run but with continue for entries
                    // that need no change, so didIt counts only real updates.
                    int iLimit = activity.playlist.size();
                    for (int i = 0; i < iLimit && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {

                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.downloaded) {
                                    if (canUseStorage && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                }
                                else {
                                    // Entries in other states are left alone in this branch.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canUseStorage && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                didIt = true;
                            }

                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cache = activity.audioCacheService;
            }

            // The Boolean is boxed into the AsyncTask result and read back in onPostExecute.
            return didIt;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object ob) {
            boolean didIt = ((Boolean)ob).booleanValue();

            // A cancelled pass does not redraw.
            if (!isCancelled() && didIt) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    /**
     * Receives the AudioService from its binder and adopts or supplies the playlist. It then runs
     * a pending autoplay or reload request and updates the mode indicators.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The binder holds a reference to the service, read through serviceReference.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Syncs the controls as soon as the service is known.
            updateSeekBar();

            // A service paused on this playlist starts the blink, as a Paused broadcast would.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();

                // If the service holds a non-empty playlist that is this one, the activity adopts
                // that object so both share its index and modes. A non-empty different playlist is
                // left alone, and an empty or missing one is replaced with ours.
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // As in refreshAdapter, the AutoPlayTrack plays only when the service is idle or
                // paused on another playlist.
                if (autoPlayTrack >= 0) {
                    // Same rule as refreshAdapter: play the requested track only if the service is
                    // stopped, or paused on another playlist.
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    reloadPending = false;
                }
                else if (reloadPending) {
                    // A pending reload starts at track 0 without the idle check that
                    // refreshAdapter applies.
                    playTrack(0);
                    reloadPending = false;
                }
            }

            // The indicators follow the saved modes now that the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // serviceBound is cleared so the next onStart binds again.
            serviceBound = false;
        }

    };

    /**
     * Connection for AudioCacheService. On connect it names the shared cache file and merges the
     * per-playlist cache file into it; on disconnect it clears the bound flag and pendingPlaylist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            // The shared cache file is set before merging, so the merge writes into it.
            audioCacheService.setCacheFile("audio_cache.dat");

            audioCacheService.mergeAndDelete("Audio365222_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingPlaylist = null;
        }
    };

    /**
     * Each tick shows or hides the current time text according to blinkVisible and then flips it.
     * stopBlink makes the text visible again.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Progress loop started by updateSeekBar. Each run copies the service's position to the bar
     * and time text, then reposts itself after 1000 ms while the service plays. It stops once
     * playback stops, the service is gone or onStop nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int p = audioService.getCurrentPosition();
                    if (p != -1) {
                        seekBar.setProgress(p);
                        setCurrentTime(TimeFormatter.format(p));
                    }
                    else {
                        // -1 means no position. SeekBar clamps -1 to its minimum of 0, and the
                        // time shows "0:00".
                        seekBar.setProgress(p);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private AudioCacheControl pendingPlaylist;

    /**
     * -1 means no request. A track index from the launching intent is played by refreshAdapter or
     * onServiceConnected, whichever first has both the playlist and the service.
     */
    private int autoPlayTrack = -1;

    /**
     * Takes playlist manager results. LOADED and EXPANDED install the manager's playlist with the
     * saved modes and sync it to the service; NOT_LOADED falls back to expanding; an expand error
     * clears the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garnonia.mccaradabrazil.Audio365222.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playItem;
                // playItem is worked out before the playlist is replaced: true when the service
                // has no playlist or holds the same playlist as the old one.
                if (audioService != null) {
                    playItem = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                }
                else {
                    playItem = false;
                }
                // The saved modes are applied to the new playlist, because the loaded one may
                // carry other values.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist is taken from the manager's static slot, where the manager
                // leaves its result.
                Playlist newPlaylist = Audio365222_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced before refreshAdapter, whose autoplay checks compare
                    // against the service's playlist.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written back through the manager right away.
                    savePlaylist();

                    // playItem was only true with a non-null service, so the service is present
                    // here.
                    if (playItem) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();

                    // A service paused on this playlist blinks, as onServiceConnected does.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            }
            else if ("com.garnonia.mccaradabrazil.Audio365222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is built by expanding instead.
                expandPlaylist();
            }
            else if ("com.garnonia.mccaradabrazil.Audio365222.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as PLAYLIST_LOADED except for the save, since the expand request
                // already asked the manager to save.
                boolean playItem;
                if (audioService != null) {
                    playItem = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                }
                else {
                    playItem = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio365222_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playItem) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The refresh progress clears even when no playlist came back.
                clearRefreshPending();

            }
            else if ("com.garnonia.mccaradabrazil.Audio365222.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.garnonia.mccaradabrazil.Audio365222.PlaylistManager.broadcast.ERROR".equals(action)) {

                // valueOf throws if the STATUS extra is not a PlaylistStatus constant name; a
                // missing extra skips the switch.
                String statusString = intent.getStringExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    switch (PlaylistStatus.valueOf(statusString)) {

                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }

                        // An expand error clears the refresh progress; save and load errors change
                        // nothing here.
                        case ERROR_EXPANDING: {
                            clearRefreshPending();
                            return;
                        }

                        default: {
                            break;
                        }

                    }
                }

            }

        }

    }

}
