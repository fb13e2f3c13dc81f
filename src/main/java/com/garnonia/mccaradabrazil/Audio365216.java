/*
 * Runs an audio player screen. It lists a playlist in a RecyclerView, drives a control bar (play,
 * pause, previous, next, shuffle, repeat and a seek bar), and hands playback to a bound
 * AudioService through start intents and direct calls. The list is built straight from resource
 * arrays, or, when it is expandable, by a playlist manager service that loads, expands and saves
 * it and answers with local broadcasts that PlaylistManagerReceiver handles. The activity keeps
 * its own Playlist in the playlist field and adopts or hands over the service's copy whenever
 * isSamePlaylist matches them. AudioServiceReceiver changes the control bar only while the service
 * plays this list. Context-menu actions cover ringtone setting (after write-settings and storage
 * permissions), sharing, cache downloads and a track-info dialog filled by background metadata
 * tasks, while onStart binds the service and registers receivers and onStop undoes both.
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

public class Audio365216 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    /**
     * Request code for the system write-settings screen that requestWriteSettings opens;
     * onActivityResult matches on it to resume a ringtone request that was waiting for that
     * permission.
     */
    private static final int FOLDER_ALARM_RESULT = 50;
    /**
     * Put after "package:" to build the uri that points the write-settings screen at this app.
     */
    private static final String PACKAGE_NAME = "com.garnonia.mccaradabrazil";

    private static boolean firstRun = true;
    /**
     * One helper shared by all instances; isParentReachable asks it whether the parent screen can
     * be reached with the "material" style.
     */
    private static AndromoActivity.ActivityHelper parentNavigation = new AndromoActivity.ActivityHelper();
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. Several paths compare it with the no_track string to tell
     * whether a real title is on screen, and it is saved and restored with the instance state so
     * the title comes back after recreation.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set true and false by cacheConnection as the cache service connects and disconnects.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcasts;
    private CacheUpdateTask cacheTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. onSaveInstanceState captures it from the
     * scroll view, the description branch of onPrepareDialog reapplies it, and each fresh fill of
     * track info resets it to 0 so new info starts at the top.
     */
    int trackInfoScrollY;
    /**
     * Track-info fields shown by dialog 2. onPrepareDialog hides each section whose field is null
     * or empty, and all six strings are saved in the bundle so the dialog content survives
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) is up. Saved as
     * "GettingTrackInfo" so a recreated activity starts the fetch again, and cleared when a result
     * arrives, when the fetch is cancelled or when the activity is destroyed.
     */
    AudioItem pendingTrack;
    /**
     * Running metadata fetch, kept so the progress dialog's cancel listener and onDestroy can stop
     * it with cancel(true).
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri by isNewHtml; only a different value lets a new Shoutcast
     * fetch start. Declared volatile, so every read sees the latest write from any thread. Saved
     * under "LastBad7Html".
     */
    volatile String lastHtml;
    /**
     * True when the track list must come from the playlist manager instead of straight from
     * resources. It decides loading in onCreate, saving in onStop and reloading in onRestart, and
     * it is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start as soon as both the playlist and the service are present;
     * refreshAdapter and onServiceConnected consume it and set it back to false.
     */
    private boolean startPlaybackPending;
    /**
     * Set true when the framework asks to retain a non-configuration instance, and back to false
     * in onPause.
     */
    private boolean retaining;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar's refresh item; null before the menu is built or when refresh is not offered,
     * which is why collapseRefreshAction may have to park its request.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that collapseRefreshAction ran before refreshItem existed, so onCreateOptionsMenu
     * runs it again once the item is found. Saved across recreation so the indicator survives a
     * rotation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; set for expandable playlists in onCreate
     * and saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog (id 2) should be visible. Cleared by the dialog's OK button
     * or by cancelling it, and saved so the dialog is filled again after recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheControl cacheServiceBinding;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * String resource id of the app name, used in share text when there is nothing else to share.
     * -1 means not yet looked up; onCreate resolves it through AnalyticsHelper.
     */
    int fallbackTitleRes = -1;
    /**
     * Ringtone request waiting on a permission step: type 1, 2 or 3 (ringtone, notification,
     * alarm) and the track position. -1 in either field means nothing is pending, and every cancel
     * or refusal path resets both.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast that showToast reuses, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * Tints for the control bar. applyTheme overwrites both from the toolbar theme or a swatch
     * color, so these starting values apply only until it runs.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and an unbind or disconnect; serviceBinding
     * marks a bind request already made, so onStart does not ask to bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the context-menu actions; each entry is added in onCreateItemContextMenu and
     * acted on in onContextItemSelected only while its flag is true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true the share item is pinned to the toolbar with its icon; when false it is removed
     * from the menu.
     */
    private boolean shareOnToolbar = true;
    /**
     * Visibility that the next blink tick applies to the current-time label; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Built during field initialization without a looper argument, so it posts to the looper of
     * the thread that creates the activity, the main thread. Background results are moved onto the
     * UI through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Track position from the launching intent's "AutoPlayTrack" extra; -1 means no auto-play.
     * Whichever of onServiceConnected and refreshAdapter first finds both a playlist and a service
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect it reads the service from the binder, reconciles the two playlists, serves any
     * pending auto-play and refreshes the control bar and mode icons.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder; the null checks that follow allow for get()
            // returning null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A paused service that is still on this list makes the time label blink, the same as
            // the Paused case in AudioServiceReceiver.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three outcomes: the service holds this same list, so the activity adopts the
                // service's object and both sides share one instance; the service holds no list,
                // so this one is handed over; or it holds a different list, which is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        // The retry count is reset and auto-play turned off on each hand-over,
                        // here and in the other places that call setPlaylist.
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // Example: launched with AutoPlayTrack 3 while the service is stopped, track 3
                // starts; if the service is paused on this same list it stays paused; if it is
                // paused on another list, track 3 replaces it. In every case the request is used
                // up.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            // Shuffle and repeat icons follow the stored preferences, falling back to the playlist
            // or service modes.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Names the shared cache file, then merges the per-screen cache file into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio365216_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheServiceBinding = null;
        }
    };

    // Toggles the current time label to make it blink while paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until the label has been found; setCurrentTimeText looks it up on first
            // use.
            if (currentTimeView != null) {
                TextView view;
                int visibility;
                if (blinkVisible) {
                    view = currentTimeView;
                    visibility = View.VISIBLE;
                } else {
                    view = currentTimeView;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while it plays, reposting itself through the seek
     * bar. Once the service stops playing the repost is skipped and the chain ends; updateSeekBar
     * starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position: the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds "title (artist, album, year)" from whichever parts are present, adds the uri for
     * remote items, and wraps the result in the listening_to string, so even a null item yields
     * listening_to with empty text.
     */
    private String formatNowPlaying(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Examples: title "T", artist "A", year "1999" gives "T (A, 1999)"; title "T" with
                // only album "B" gives "T (B)"; only a year gives "T (1999)"; no details leaves
                // "T".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The title is non-empty here, so a remote item always becomes the title, one
                // space, then its uri; a local item keeps the title alone.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Without a title the uri alone is used, or empty text when the uri is empty as
                // well.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Calls setRingtone once external-storage write permission is held. Otherwise it stores the
     * request, shows a rationale dialog when the system suggests one, and asks for the permission
     * with the type (1 to 3) as request code, so onRequestPermissionsResult can map it back.
     */
    private void requestSaveRingtone(int type, int track) {
        pendingRequestType = type;
        pendingRequestTrack = track;
        // 0 is PackageManager.PERMISSION_GRANTED.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestType still holds this call's type here, so the
                                // request code matches the one used on the direct path below.
                                ActivityCompat.requestPermissions(Audio365216.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                                return;
                            default:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // The menu types map to RingtoneManager constants: 1 to TYPE_RINGTONE, 2 to
        // TYPE_NOTIFICATION and 3 to TYPE_ALARM, whose value is 4.
        switch (type) {
            case 1:
                setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(track, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The pending request is cleared whether or not a known type matched.
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis
     * through; callers pass 86400000 ms (one day) or 0. The outcome arrives as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.garnonia.mccaradabrazil.Audio365216.PlaylistManager.action.LOAD", null,
                this, Audio365216_PlaylistManager.class);
        intent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.FILENAME", "Audio365216_playlist.json");
        intent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track-info fields for a stream; artist, album and year are blanked so those
     * sections of the dialog hide.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        // Compared by reference with the object ShoutcastInfo.empty() returns; null or that object
        // gives the plain item title and an empty stream section.
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineBreak = System.getProperty("line.separator");
            // Example: item title "Radio" with stream title "Song" gives "Radio", two line breaks,
            // then "Song"; an empty stream title leaves "Radio".
            trackInfoTitle = info.getTitle().length() > 0 ? item.title + lineBreak + lineBreak + info.getTitle() : item.title;
            // Five lines: online or offline (a non-zero status counts as online), current and
            // unique listeners, peak listeners, maximum listeners and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineBreak)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineBreak)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(lineBreak)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(lineBreak)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Result of the Shoutcast fetch. The fetch state is cleared at once, then on the handler the
     * progress dialog (3) is swapped for the info dialog (2).
     */
    void showTrackInfo(final AudioItem listenTrack, final ShoutcastInfo info) {
        this.trackInfoTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards dialog 3 entirely, so the next showDialog(3) builds it
                    // again through onCreateDialog.
                    removeDialog(3);
                    fillTrackInfo(listenTrack, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(listenTrack.uri);
                }
            });
        }
    }

    // The fetch is over: no task to cancel and no track to resume after recreation.
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrack = null;
    }

    // New fields are shown from the top of the dialog.
    void updateTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    // Nothing to do: onPrepareDialog fills the dialog from the fields when it is shown.
    void prepareTrackInfoDialog() {
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon in the inactive tint; SHUFFLE keeps the current
     * drawable and tints it active.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imgBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imgBtn != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imgBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    imgBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imgBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imgBtn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on both the activity list and the service list, shuffles when turning shuffle
     * on, redraws the icon, stores the mode under PLAYLIST_MODE and shows msg when it is not
     * empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The adapter is told that the whole data set changed, since any row may have
                // moved.
                playlist.shuffle();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        Playlist localPlaylist;
        if (audioService != null) {
            localPlaylist = audioService.getPlaylist();
        } else {
            localPlaylist = null;
        }
        if (localPlaylist != null) {
            localPlaylist.shuffleMode = shuffleMode;
            // The service list is shuffled only when there is no activity list to compare with or
            // hasSameOrder(playlist) returns false.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !localPlaylist.hasSameOrder(playlist) : true)) {
                localPlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences localSharedPreferences = getPrefs();
        if (localSharedPreferences != null) {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null) {
                localEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the stored mode is in place before any later
                // getPlaylistMode call reads it.
                localEditor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * OFF and ALL_TRACKS use the repeat icon and ONE_TRACK the repeat-one icon; OFF is tinted
     * inactive and the other two active.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imgView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imgView != null) {
            int color;
            switch (mode) {
                case OFF:
                    imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imgView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same order as setShuffleMode: service first, then the local list, the icon, the REPEAT_MODE
     * preference and an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument (BUTTON_POSITIVE
     * or BUTTON_NEGATIVE); Back or a tap outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when playing is true and the service is on this list; otherwise
     * play shows. Both buttons are looked up once and cached.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is connected, the name is non-empty and a file exists at
     * the service's local path for it.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getLocalPath(fileName)).exists();
    }

    /**
     * True for a non-null value that differs from lastHtml; a null value always gives false.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && (!html.equals(lastHtml));
    }

    /**
     * On a positive answer the system write-settings screen for this package opens with request
     * code 50, and onActivityResult resumes the request if access was granted. Any other answer or
     * a cancel clears the pending request.
     */
    private void requestWriteSettings(final int requestType, final int track) {
        pendingRequestType = requestType;
        pendingRequestTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent i = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        i.setData(Uri.parse("package:" + PACKAGE_NAME));
                        startActivityForResult(i, FOLDER_ALARM_RESULT);
                        return;
                    default:
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        });
    }

    // Hands a freshly loaded playlist to the service, keeping the track the service is on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.ensureLoaded();
                // When the service is still on the old local list nothing is remapped. When it
                // holds another copy of the same list, the service's current track is located in
                // the new list.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        // A different list in the service is left untouched and the new list is
                        // not handed over.
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();
                    // The stored index is kept only if it still points at the item the service is
                    // playing. Otherwise the item is searched for by identity, then by uri.
                    // Example: the service plays "b.mp3", which moved from index 1 to 4, so index
                    // becomes 4. No match gives -1, and an invalid index is not applied.
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so later checks on the local
                // list see the same state.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no list, had our list, or had one with the same tracks.
            // retryCount is reset to 0, as in every other hand-over in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 (0xffffffff as an int) asks for the toolbar theme's text color; any other value is used
     * directly. The inactive tint is the theme's secondary text color derived from the active one,
     * or equals the active one when no toolbar theme attribute is set.
     */
    private void applyTheme(int baseColor) {
        if (baseColor == 0xffffffff) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // With no toolbar theme and baseColor -1, activeColor keeps its previous value.
            if (toolbarTheme != 0) {
                baseColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = baseColor;
            }
        } else {
            activeColor = baseColor;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        // Play, pause, previous, next, title and both times take the active tint; shuffle and
        // repeat start inactive until updateModeIcons tints them for the stored modes.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(activeColor);

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(activeColor);

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null)
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null)
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(activeColor);
    }

    /**
     * Checks storage, playlist, item and type in that order and shows a long toast for the first
     * failure. When all pass, SetRingtoneService gets the item, the playlist folder and the type,
     * and reports back by broadcast.
     */
    private void setRingtone(int track, int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                } else {
                    item = null;
                }
                if (item != null) {
                    // A live stream has no file to install as a sound.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // 1 is RingtoneManager.TYPE_RINGTONE; devices without a phone radio get a
                    // toast instead of a call ringtone.
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.garnonia.mccaradabrazil.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.garnonia.mccaradabrazil.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.garnonia.mccaradabrazil.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Finds and caches the total-time label on first use and does nothing when the layout lacks
     * it.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the local cursor first. Then, when the adapter has an item at that index and the
     * service is known, it hands the list to the service and starts the play action for that
     * index. Without an adapter item only the cursor moves.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.garnonia.mccaradabrazil.extra.TRACK_INDEX", index);
            startService(intent);
            // Drops the cached title view so the next setTrackTitle looks it up again.
            trackTitleView = null;
            // If the connection has dropped, binds again with the same intent (flag 1 is
            // BIND_AUTO_CREATE) and leaves the seek-bar refresh to onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, 1);
                return;
            }
            updateSeekBar();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Gives "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts RingtoneManager values 1, 2 and 4 (TYPE_ALARM). Anything else, 3 included, throws
     * IllegalArgumentException, so the alarm menu type 3 must be turned into 4 before it gets
     * here.
     */
    private String getRingtoneTypeName(int type) {
        int nameRes;
        if (type != 4) {
            switch (type) {
                case 1:
                    nameRes = R.string.ringtone;
                    break;
                case 2:
                    nameRes = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            nameRes = R.string.alarm_sound;
        }
        return getString(nameRes);
    }

    /**
     * Records the text in statusText even when the view is missing, so the title can be restored
     * later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Registers a playlist description with no tracks yet (path, modes, owner) with the manager,
     * then asks it to rebuild the list from the four resource arrays and save it as JSON. The
     * answer comes as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent localIntent = new Intent("com.garnonia.mccaradabrazil.Audio365216.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio365216_PlaylistManager.class);
        Playlist.PlaylistBuilder localPlaylistBuilder = new Playlist.PlaylistBuilder(this);
        localPlaylistBuilder.path = "Audio365216/playlist_831983_245788_365216";
        localPlaylistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        localPlaylistBuilder.shuffleMode = getPlaylistMode();
        localPlaylistBuilder.repeatMode = getRepeatMode();
        localPlaylistBuilder.ownerClassName = getClass().getName();
        Audio365216_PlaylistManager.setCurrentPlaylist(localPlaylistBuilder.build());
        localIntent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.FILES_RES_ID", R.array.Audio365216_track_files);
        localIntent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio365216_track_titles);
        localIntent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio365216_track_descriptions);
        localIntent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio365216_track_types);
        localIntent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.FILENAME", "Audio365216_playlist.json");
        localIntent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(localIntent);
        // Starts the refresh indicator; PLAYLIST_EXPANDED or an ERROR_EXPANDING status turns it
        // back.
        collapseRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls to
     * the row saved by savePlaybackState and serves any pending auto-play the same way
     * onServiceConnected does.
     */
    private void refreshAdapter() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio365216));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences(0) is private to this activity, unlike the named file that getPrefs uses
        // for the modes.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int i = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(i);
            }
        }
        // Without both a playlist and a service, pending requests wait for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Nothing is pending: return without touching startPlaybackPending.
                if (!startPlaybackPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            startPlaybackPending = false;
        }
    }

    /**
     * Named preferences file that holds REPEAT_MODE and PLAYLIST_MODE; any code that opens the
     * same name sees the same values.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.garnonia.mccaradabrazil.AudioActivity", 0);
    }

    /**
     * Reads REPEAT_MODE with OFF as the default. A stored name that is not a RepeatMode constant
     * makes valueOf throw. The playlist and service fallbacks apply only when getPrefs returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null)
                return playlist.repeatMode;
            if (audioService != null)
                return audioService.getRepeatMode();
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same as getRepeatMode but for PLAYLIST_MODE, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row (0 when none is), and with a playlist also its player
     * state and current track, in this activity's preferences. Runs from onPause and before a
     * refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1)
                i = 0;
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service is known and holds a list that isSamePlaylist matches with this
     * screen's list; most control-bar updates depend on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE; a null manager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
    }

    /**
     * Expands the refresh item's action view; if the item does not exist yet, the request is
     * parked in progressWhenReady.
     */
    private void collapseRefreshAction() {
        boolean startWhenReady;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        progressWhenReady = startWhenReady;
    }

    /**
     * Also caches the seek bar when it is first found.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Collapses the refresh item's action view and drops any parked request.
     */
    private void expandRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on every call, since onStop clears the cached one. With the
     * service on this list it enables the bar and, once the service is prepared, sets the range
     * and both times and starts polling. Otherwise the whole control bar returns to the no-track
     * state.
     */
    private void updateSeekBar() {
        seekBar = ((SeekBar) findViewById(R.id.seekbar));
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached, no title has been set, or the no_track placeholder is showing.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
                        setTrackTitle(audioService.getNowPlayingText());
                    int i = audioService.getCurrentPosition();
                    String positionText;
                    if (i != -1) {
                        seekBar.setProgress(i);
                        positionText = TimeFormatter.format(i);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-a-second polling chain of progressRunnable.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call. Only user drags seek, and only while the
                // service is on this list, but the label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if ((fromUser) && (audioService != null)) {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Publishes the current list to the manager first, because the SAVE intent carries only the
     * file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.garnonia.mccaradabrazil.Audio365216.PlaylistManager.action.SAVE", null, this,
                Audio365216_PlaylistManager.class);
        intent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.FILENAME", "Audio365216_playlist.json");
        Audio365216_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Needs currentTimeView; the label is made visible again so a stop during the hidden half of a
     * blink does not leave it blank.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both icons follow the stored modes through getPlaylistMode and getRepeatMode.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getPlaylistMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each item carries its action in the group id (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and the track position in the item id; onContextItemSelected reads both back. Only a
     * valid position gets a menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony as well as its flag.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio365216_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        return parentNavigation.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: with access granted the pending request goes on to
        // the storage-permission step, otherwise it is dropped.
        if (requestCode == FOLDER_ALARM_RESULT) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestTrack != -1) {
                    requestSaveRingtone(pendingRequestType, pendingRequestTrack);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        // Hands the list to the service and starts its current track, or track 0 when there is no
        // list; PLAYER_TYPE 0 matches the binding intent in onStart.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent localIntent2 = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                localIntent2.putExtra("com.garnonia.mccaradabrazil.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                localIntent2.putExtra("com.garnonia.mccaradabrazil.extra.PLAYER_TYPE", 0);
                startService(localIntent2);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service is on this list it moves to the previous track itself; otherwise
            // only the local cursor moves and the rows are redrawn, without starting playback.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter localAdapter2 = trackList.getAdapter();
                if (localAdapter2 != null) {
                    localAdapter2.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter localAdapter1 = trackList.getAdapter();
                if (localAdapter1 != null) {
                    localAdapter1.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes based on the stored mode.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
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
        }
    }

    /**
     * The item id is the track position and the group id the action. An item id of -1 and unknown
     * groups go to the superclass, and every handled path returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Group 6 (track info) is handled after the switch.
        if (groupId != 6) {
            Intent intent = null;
            boolean resetDone = false;
            // The label lets the inner switch leave both switches at once; those cases reach the
            // final return true without the analytics calls.
            groups:
            switch (groupId) {
                case 1:
                    if (ringtoneEnabled) {
                        // Both steps keep the pending type and track for the next callback: the
                        // write-settings grant is asked first when it is missing, then storage
                        // permission.
                        if (canWriteSettings()) {
                            requestSaveRingtone(1, itemId);
                            return true;
                        }
                        requestWriteSettings(1, itemId);
                        return true;
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSaveRingtone(2, itemId);
                            return true;
                        }
                        requestWriteSettings(2, itemId);
                        return true;
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSaveRingtone(3, itemId);
                            return true;
                        }
                        requestWriteSettings(3, itemId);
                        return true;
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(itemId);
                            if (shareItem != null) {
                                // formatNowPlaying always wraps its text in listening_to, so the
                                // app-name fallback applies only if that wrapped text comes out
                                // empty.
                                String text = formatNowPlaying(shareItem);
                                String shareText = text.length() == 0
                                        ? getString(R.string.listening_to, AnalyticsHelper.getAppName(this, fallbackTitleRes))
                                        : text;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        // intent stays null after either toast, so those cases fall through to
                        // break and the final return true.
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                default:
                    switch (groupId) {
                        case 11:
                            // Group 11: queue a download of a cacheable, non-live item with a
                            // PendingIntent that plays it afterwards. The play intent names the
                            // track, player type, playlist id, manager prefix and optional title,
                            // plus a second PendingIntent that reloads the saved playlist.
                            if (playlist != null) {
                                AudioItem localAudioItem11 = playlist.getItem(itemId);
                                if (localAudioItem11 != null && localAudioItem11.isCacheable() && !localAudioItem11.type.isLiveStream()) {
                                    // Distinct request codes from PendingIntentIds.next() make the
                                    // system treat the two PendingIntents as separate ones instead
                                    // of matching one to the other.
                                    int requestCode = PendingIntentIds.next();
                                    Playlist localPlaylist2 = playlist;
                                    String str3 = localAudioItem11.title;
                                    Intent localIntent3 = new Intent("com.garnonia.mccaradabrazil.audio.action.PLAY", null, this, AudioService.class);
                                    localIntent3.putExtra("com.garnonia.mccaradabrazil.extra.TRACK_INDEX", itemId);
                                    localIntent3.putExtra("com.garnonia.mccaradabrazil.extra.PLAYER_TYPE", 0);
                                    if (localPlaylist2 != null)
                                        localIntent3.putExtra("com.garnonia.mccaradabrazil.extra.PLAYLIST_ID", localPlaylist2.id);
                                    localIntent3.putExtra("com.garnonia.mccaradabrazil.extra.PLAYLIST_MANAGER_PREFIX", Audio365216_PlaylistManager.getActionPrefix());
                                    if ((str3 != null) && (!str3.isEmpty()))
                                        localIntent3.putExtra("com.garnonia.mccaradabrazil.extra.TITLE", str3);
                                    Intent localIntent4 = Audio365216_PlaylistManager.createLoadIntent(this, "Audio365216_playlist.json");
                                    localIntent3.putExtra("com.garnonia.mccaradabrazil.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, PendingIntentIds.next(), localIntent4, 0));
                                    PendingIntent localPendingIntent6 = PendingIntent.getService(this, requestCode, localIntent3, 0);
                                    // With a connected cache service the download is queued
                                    // directly; otherwise a DOWNLOAD intent with AUTOPLAY true
                                    // carries the same PendingIntent.
                                    if (localPendingIntent6 != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.enqueueDownload(localAudioItem11.uri, false, true, localPendingIntent6);
                                            // An inner break: the analytics calls below run, then
                                            // true is returned.
                                            break;
                                        }
                                        Intent localIntent5 = new Intent("com.garnonia.mccaradabrazil.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        localIntent5.putExtra("com.garnonia.mccaradabrazil.extra.FROM_URI", localAudioItem11.uri);
                                        localIntent5.putExtra("com.garnonia.mccaradabrazil.extra.AUTOPLAY", true);
                                        localIntent5.putExtra("com.garnonia.mccaradabrazil.extra.AUTOPLAY_INTENT", localPendingIntent6);
                                        startService(localIntent5);
                                        break;
                                    }
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                            break groups;
                        // Group 12: plain download without autoplay, either through the connected
                        // cache service or through a DOWNLOAD intent.
                        case 12:
                            if (playlist != null) {
                                AudioItem downloadItem = playlist.getItem(itemId);
                                if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(downloadItem.uri);
                                        return true;
                                    }
                                    Intent downloadIntent = new Intent("com.garnonia.mccaradabrazil.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.garnonia.mccaradabrazil.extra.FROM_URI", downloadItem.uri);
                                    downloadIntent.putExtra("com.garnonia.mccaradabrazil.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                    return true;
                                }
                            }
                            break groups;
                        // Group 13: cancelling a download needs the connected cache service.
                        case 13:
                            if (playlist != null && audioCacheService != null) {
                                AudioItem cancelItem = playlist.getItem(itemId);
                                if (cancelItem != null) {
                                    audioCacheService.cancelDownload(cancelItem.uri);
                                    return true;
                                }
                            }
                            break groups;
                        // Groups 14 and 15 both play the track.
                        case 14:
                        case 15:
                            playTrack(itemId);
                            break;
                        // Groups 16 and 17 pause or stop the service only when the item is its
                        // current track on this same list.
                        case 16:
                            if (audioService != null && playlist != null
                                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                return true;
                            }
                            break groups;
                        case 17:
                            if (audioService != null && playlist != null
                                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                return true;
                            }
                            break groups;
                        // Group 18 resets progress. For the service's current track it also seeks
                        // to 0; for any track a connected cache service stores progress 0. The
                        // rows are redrawn when something was reset.
                        case 18:
                            if (audioService != null && playlist != null) {
                                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                    audioService.retryCount = 0;
                                    audioService.setAutoPlay(false);
                                    audioService.seekTo(0);
                                    if (audioCacheService != null) {
                                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                                    }
                                    resetDone = true;
                                } else if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                                    resetDone = true;
                                }
                                if (resetDone) {
                                    RecyclerView.Adapter adapter = trackList.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                        return true;
                                    }
                                }
                            }
                            break groups;
                        // Group 19 deletes the cached file through the cache service or a DELETE
                        // intent.
                        case 19:
                            if (playlist != null) {
                                AudioItem deleteItem = playlist.getItem(itemId);
                                if (deleteItem != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.deleteCache(deleteItem.uri);
                                        return true;
                                    }
                                    Intent deleteIntent = new Intent("com.garnonia.mccaradabrazil.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.garnonia.mccaradabrazil.extra.FROM_URI", deleteItem.uri);
                                    startService(deleteIntent);
                                    return true;
                                }
                            }
                            break groups;
                        default:
                            return super.onContextItemSelected(menuItem);
                    }
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
            }
        } else if (playlist != null) {
            // pendingTrack is set before showDialog(3) because onPrepareDialog reads it to choose
            // and start the fetch.
            AudioItem infoItem = playlist.getItem(itemId);
            if (infoItem != null) {
                infoItem.type.isLiveStream();
                pendingTrack = infoItem;
                showDialog(3);
            }
        }
        return true;
    }

    /**
     * Inflates the control bar, wires the click listeners, sets up the list, restores saved state,
     * then gets the playlist in one of three ways: load through the manager, build from resources,
     * or wait for a manager job already running.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcasts = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio365216_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id its layout gives it; if
            // inflation returns null the stub is hidden.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // Used without a null check, so the layout must contain R.id.recycler; later calls to
        // trackList.getAdapter rely on it too.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        // Looked up only when not yet set.
        if (fallbackTitleRes == -1) {
            fallbackTitleRes = AnalyticsHelper.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        // Restores the track-info state. A pending track sets restoringTrackInfo so that the
        // playlist below loads with a max age of 0.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastHtml = bundle.getString("LastBad7Html");
            pendingTrack = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // "AutoPlayTrack" gives -1 when the extra is absent.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;
        // While the manager is loading or expanding, no new request is sent and the list is left
        // to PlaylistManagerReceiver. The flags are recomputed only on a fresh start, since a
        // restore already brought them back.
        if (!Audio365216_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio365216_track_types, R.array.Audio365216_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Max age is one day (86400000 ms) normally and 0 while track info is showing or
                // being fetched.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable list is built at once from the resource arrays and shown
                // straight away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio365216/playlist_831983_245788_365216";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio365216_track_files,
                        R.array.Audio365216_track_titles, R.array.Audio365216_track_descriptions,
                        R.array.Audio365216_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            if (bundle == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio365216_track_types,
                        R.array.Audio365216_track_files);
            }
            if (Audio365216_PlaylistManager.isExpanding(this)) {
                collapseRefreshAction();
            }
        }
        // The volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // -1 selects the toolbar-theme colors in applyTheme; onToolbarSwatchReady applies it again
        // with the system color.
        applyTheme(-1);
    }

    /**
     * Id 2 is the track-info dialog around a layout kept in trackInfoView so onPrepareDialog can
     * fill it; id 3 is an indeterminate progress dialog whose cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:  // track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3:  // getting track info
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cleans up only when a fetch is running; removeDialog makes the next
                        // showDialog(3) build a new dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // setShowAsAction(2) is SHOW_AS_ACTION_ALWAYS, which pins the item to the toolbar.
        if (shareOnToolbar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only when refreshNeeded is set; a parked progress request is run
        // now that the item can be found.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                collapseRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running fetch with interruption, then drops the pending track and the service
     * reference.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position, then rebuilds the list through the manager.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat choices need a playlist; without one the item goes to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                // Share text prefers the service's now-playing text (skipping the no_track
                // placeholder) plus the uri for a remote item, then the local current item through
                // formatNowPlaying, and finally listening_to with the app name.
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = formatNowPlaying(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AnalyticsHelper.getAppName(this, fallbackTitleRes))
                        : text;
                Intent localIntent = new Intent("android.intent.action.SEND");
                localIntent.setType("text/plain");
                localIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(localIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Reported as unhandled, so the superclass also gets the item after the mode is
                // set.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retaining = false;
    }

    /**
     * For dialog 2, each of artist, album, year, stream and description shows its heading, line
     * and text only when its field is non-empty, and the title falls back to track_has_no_title.
     * For dialog 3 it starts the right metadata fetch for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Skipped unless showingTrackInfo is set and the layout has been inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // The scroll offset is restored only in this branch, when there is a
                        // description to show.
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // The fetch depends on the item: a live stream queries Shoutcast info when isNewHtml
            // allows it, an asset reads tags from the asset file, and anything else reads tags
            // over HTTP.
            final AudioItem item = this.pendingTrack;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.pendingTrack = item;
                        HtmlFetchTask.DownloadListener2 shoutcastListener = new HtmlFetchTask.DownloadListener2() {
                            @Override
                            public void onResult(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        HtmlFetchTask shoutcastTask = new HtmlFetchTask(shoutcastListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    // Same stream as lastHtml: the dialog shows without a stream section and
                    // nothing is fetched.
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                this.pendingTrack = item;
                DialogCallback metadataListener = new DialogCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo tags) {
                        // A missing title falls back to the item's title. The Shoutcast section is
                        // cleared because file metadata has none. Unreadable tags (null) show the
                        // playlist's own fields.
                        final TrackInfo info = tags != null ? tags : new TrackInfo();
                        trackInfoTask = null;
                        pendingTrack = null;
                        removeDialog(3);
                        trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
                        trackInfoArtist = info.artist;
                        trackInfoAlbum = info.album;
                        trackInfoYear = info.year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                // Bundled assets open from the asset folder. folder "audio" with uri "a.mp3"
                // gives "audio/a.mp3"; a null or empty folder uses the uri as is.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets go through HttpInfoTask.
                HttpInfoTask httpTask = new HttpInfoTask(metadataListener);
                trackInfoTask = httpTask;
                httpTask.execute(new String[]{item.uri});
                return;
            }
            // Nothing is pending, as after recreation with no fetch underway: the progress dialog
            // is removed on the handler once this callback has returned.
            if (handler != null) {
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
     * Checks the submenu items that match the stored shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from requestSaveRingtone. A grant result of 0 is
     * PERMISSION_GRANTED, and code 3 becomes ringtone type 4 (TYPE_ALARM). The pending request is
     * cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingRequestTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingRequestTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingRequestTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    /**
     * For expandable lists, picks up manager work finished while the screen was stopped: EXPANDED
     * expands again and SAVED reloads with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio365216_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys mirror those read in onCreate; the scroll offset is taken from the dialog only
     * while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);

        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService with its START action unless already bound or binding, registers the
     * three local receivers (each only when not yet registered), then syncs the control bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Flag 1 is BIND_AUTO_CREATE, which creates the service if it is not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent localIntent = new Intent("com.garnonia.mccaradabrazil.audio.action.START", null, this, AudioService.class);
            localIntent.putExtra("com.garnonia.mccaradabrazil.extra.PLAYER_TYPE", 0);
            bindService(localIntent, playbackConnection, 1);
        }

        if (audioReceiver == null) {
            IntentFilter localIntentFilter2 = new IntentFilter("com.garnonia.mccaradabrazil.broadcast.STATE_CHANGED");
            localIntentFilter2.addAction("com.garnonia.mccaradabrazil.broadcast.NOW_PLAYING_TEXT_CHANGED");
            localIntentFilter2.addAction("com.garnonia.mccaradabrazil.broadcast.POSITION_CHANGED");
            localIntentFilter2.addAction("com.garnonia.mccaradabrazil.broadcast.TRACK_CHANGED");
            localIntentFilter2.addAction("com.garnonia.mccaradabrazil.broadcast.ERROR");
            localIntentFilter2.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcasts.registerReceiver(audioReceiver, localIntentFilter2);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter localIntentFilter3 = new IntentFilter("com.garnonia.mccaradabrazil.SetRingtoneService.RINGTONE_SET");
            localIntentFilter3.addAction("com.garnonia.mccaradabrazil.SetRingtoneService.ERROR");
            localIntentFilter3.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcasts.registerReceiver(setRingtoneReceiver, localIntentFilter3);
        }

        if (playlistReceiver == null) {
            IntentFilter localIntentFilter4 = new IntentFilter("com.garnonia.mccaradabrazil.Audio365216.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localIntentFilter4.addAction("com.garnonia.mccaradabrazil.Audio365216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntentFilter4.addAction("com.garnonia.mccaradabrazil.Audio365216.PlaylistManager.broadcast.PLAYLIST_SAVED");
            localIntentFilter4.addAction("com.garnonia.mccaradabrazil.Audio365216.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntentFilter4.addAction("com.garnonia.mccaradabrazil.Audio365216.PlaylistManager.broadcast.ERROR");
            localIntentFilter4.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcasts.registerReceiver(playlistReceiver, localIntentFilter4);
        }

        updateSeekBar();
    }

    /**
     * Undoes onStart: saves the list, cancels the cache task, unbinds, unregisters the receivers
     * and forgets cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager is already saving or expanding.
        if (playlistExpandable && !Audio365216_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds only when bound; both flags reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            localBroadcasts.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcasts.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcasts.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Views are forgotten so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;
        stopBlink();
        expandRefreshAction();
    }

    /**
     * An appliedColor of -1 leaves the control bar background unchanged; the control tints are
     * applied again in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int appliedColor, int systemColor) {
        if (appliedColor != 0xffffffff) {
            toolbarColor = appliedColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyTheme(systemColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Listens for the ringtone service's RINGTONE_SET and ERROR broadcasts, registered in onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.garnonia.mccaradabrazil.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.garnonia.mccaradabrazil.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's results: a loaded or expanded list replaces the local one, a failed
     * load starts an expand, and an expand error stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();
            if ("com.garnonia.mccaradabrazil.Audio365216.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(s)) {
                // Decided before playlist is replaced: hand the new list over when the service has
                // no list or holds the same list as the old local one. Example: the service plays
                // another screen's list, so this is false and it keeps playing that list.
                boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getPlaylistMode();
                Playlist loadedPlaylist = Audio365216_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored modes win over whatever the loaded list carries.
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    // A loaded list is saved again right away; the expand request already asked
                    // for a save through SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            // No saved list could be loaded: build it from the resource arrays.
            if ("com.garnonia.mccaradabrazil.Audio365216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(s)) {
                expandPlaylist();
                return;
            }
            if ("com.garnonia.mccaradabrazil.Audio365216.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(s)) {
                boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getPlaylistMode();
                Playlist expandedPlaylist = Audio365216_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                expandRefreshAction();
                return;
            }
            // Only ERROR broadcasts get here; PLAYLIST_SAVED needs no action. A STATUS extra that
            // names no PlaylistStatus constant makes valueOf throw.
            if (!"com.garnonia.mccaradabrazil.Audio365216.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(s)
                    && "com.garnonia.mccaradabrazil.Audio365216.PlaylistManager.broadcast.ERROR".equals(s)) {
                String s1 = intent.getStringExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.STATUS");
                if (s1 != null) {
                    PlaylistStatus playliststatus = PlaylistStatus.valueOf(s1);
                    switch (playliststatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            expandRefreshAction();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the control bar from AudioService broadcasts, but only while the service plays this
     * screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.garnonia.mccaradabrazil.broadcast.STATE_CHANGED".equals(s)) {
                String state = intent.getStringExtra("com.garnonia.mccaradabrazil.extra.STATE");
                intent.getIntExtra("com.garnonia.mccaradabrazil.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws on null or an
                // unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing already shows the pause button and resets the time display.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlink();
                        // Clears a real title; the no_track placeholder stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.garnonia.mccaradabrazil.broadcast.POSITION_CHANGED".equals(s)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.garnonia.mccaradabrazil.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.garnonia.mccaradabrazil.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s)) {
                String text = intent.getStringExtra("com.garnonia.mccaradabrazil.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; real text arriving while the
                // service is stopped is blanked when a real title is already showing.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Of the remaining actions only ERROR is handled; its message replaces the title when
            // present.
            if (!"com.garnonia.mccaradabrazil.broadcast.TRACK_CHANGED".equals(s)
                    && "com.garnonia.mccaradabrazil.broadcast.ERROR".equals(s)) {
                String errorMessage = intent.getStringExtra("com.garnonia.mccaradabrazil.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the playback state.
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Activity whose playlist and services the task reads; it must be set before execute and
         * is read on the background thread.
         */
        Audio365216 owner;

        /**
         * Returns true when any cache state was changed; onPostExecute uses that to decide whether
         * to redraw the list. The loops stop early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = owner.playlist;
            boolean changed = false;
            if (ownerPlaylist != null && owner.audioCacheService != null) {
                boolean storageReady = NetworkUtils.canUseStorage();
                boolean online = NetworkUtils.canDownload();
                // With a playback service, play states are aligned as well; without one only the
                // downloaded flags are checked.
                if (owner.audioService != null) {
                    boolean currentService = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service is on another list, items are compared with
                    // AudioItem.empty().
                    AudioItem currentAudioItem = currentService ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentAudioItem);
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                // A downloaded item whose file is gone, or whose storage is
                                // unusable, loses its downloaded flag. An item in DOWNLOADED state
                                // without the flag gets it back if its file exists, or drops to
                                // NONE.
                                if (cacheItem.downloaded) {
                                    if (!(storageReady && owner.isCachedFileAvailable(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                // Queued items start downloading only when downloads are allowed.
                                // A PLAYING or STREAMING mark on an item that is not the service's
                                // current one becomes STOPPED.
                                if (online && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        owner.audioCacheService.startDownload(audioItem.uri);
                                    }
                                } else if ((cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING)
                                        && (!currentService || !isCurrent)) {
                                    owner.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item takes STREAMING, PLAYING or PAUSED from
                            // the player; any other player state leaves it unchanged.
                            if (currentService && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState playbackState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        service = owner.audioCacheService;
                                        playbackState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = owner.audioCacheService;
                                        playbackState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = owner.audioCacheService;
                                    playbackState = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(uri, playbackState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // The same downloaded-flag rules as above; items that need no change continue
                    // before changed is set.
                    int count = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageReady && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only for a run that was not cancelled, changed something, and still has
         * the list view.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean b = (Boolean) obj;
            if (!isCancelled() && b && owner.trackList != null) {
                RecyclerView.Adapter adapter = owner.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
