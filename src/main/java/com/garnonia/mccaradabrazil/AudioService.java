/*
 * Drives MediaPlayer through the states Stopped, Preparing, Playing and Paused, from the intent
 * actions in onStartCommand and from the player's prepared, completion and error callbacks.
 * setState is the one place that changes the state: it broadcasts the change, copies it into the
 * playlist and builds or removes the foreground notification. The static running field lets the
 * playlist managers' callbacks, which are posted to the main thread, reach the live instance. A
 * PLAY for a playlist the service does not hold sends a load intent and waits, keeping
 * pendingPlaylistId, pendingIndex and autoPlay, until onPlaylistLoaded hands that playlist over.
 */
package com.garnonia.mccaradabrazil;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays a playlist's tracks with MediaPlayer: bundled assets, remote files and live streams.
 * The audio screens bind to it (START) to read its state and start it with the PLAY, PAUSE, STOP,
 * NEXT and PREVIOUS actions; it tells them what happens through local broadcasts, shows a
 * notification that reopens the playing screen, and stops itself when playback ends.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; player queries are made only in Playing
     * or Paused (isPrepared).
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.garnonia.mccaradabrazil.";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    /** Extras of the screen intent the notification opens (the screens' own keys) */
    static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    private static final String CHANNEL_ID = "audio_player";

    /** The running service, for the playlist managers' static callbacks */
    private static AudioService running;

    /** Tracks that failed to play in a row; the screens reset it when they hand over a playlist */
    public int retryCount;

    private LocalBroadcastManager broadcasts;
    private NotificationManager notifications;
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private boolean autoPlay;
    private String pendingPlaylistId;
    private int pendingIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        // onDestroy clears running only while it still points here, so a newer instance is never
        // cleared by an older one.
        running = this;
        broadcasts = LocalBroadcastManager.getInstance(this);
        notifications = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; low importance keeps the
        // notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notifications.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent runs no action and only reaches the stop check below.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) {
            // A track starts only when next or previous returns true, and it is the playlist's
            // current index after that call.
            if (playlist != null && (ACTION_NEXT.equals(action) ? playlist.next(Playlist.AdvanceReason.MANUAL) : playlist.previous())) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        // Stops when nothing plays, unless autoPlay is waiting for a playlist to be loaded;
        // stopSelf(startId) does nothing if a newer start request has arrived.
        if (state == PlaybackState.Stopped && !autoPlay) {
            stopSelf(startId);
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        stopForeground(true);
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    /** PLAY: resumes the paused track, or plays TRACK_INDEX of the playlist named by PLAYLIST_ID */
    private void play(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Without a TRACK_INDEX extra, the playlist's current index is used, or 0 when there is no
        // playlist.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Started by a finished download after the screen is gone: the playlist manager loads
            // the playlist and hands it over through onPlaylistLoaded.
            PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (load != null) {
                try {
                    pendingPlaylistId = playlistId;
                    pendingIndex = index;
                    // autoPlay is set before sending so the check in onStartCommand keeps the
                    // service alive; it is cleared again when the intent was cancelled, letting
                    // the service stop.
                    setAutoPlay(true);
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    setAutoPlay(false);
                }
            }
            // Also returns when there is no load intent, so such a PLAY is dropped.
            return;
        }
        if (playlist == null) {
            return;
        }
        // If the same track (same uri and title) is already loaded, only a paused one resumes; a
        // Preparing or Playing track is left alone rather than restarted.
        if (state != PlaybackState.Stopped && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        playTrack(index);
    }

    /** Starts the playlist's track at index from its beginning */
    private void playTrack(int index) {
        AudioItem item = playlist.getItem(index);
        // A null item leaves the player, the index and the state untouched.
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // The old player is released first, and currentItem and nowPlayingText are set before the
        // broadcasts so receivers that query the service see the new track.
        releasePlayer();
        currentItem = item;
        nowPlayingText = item.title;
        broadcasts.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcasts.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // A partial wake lock keeps the CPU running while the screen is off; it needs the
        // WAKE_LOCK permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or empty
                // folder opens "a.mp3".
                String path = folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    // An asset is a slice of the app package, so the player gets the descriptor
                    // with its offset and length; the descriptor can be closed once setDataSource
                    // returns.
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Preparing is announced before prepareAsync so that onPrepared's Playing always
            // follows it.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (Exception e) {
            // IOException for a missing asset, IllegalArgumentException for a source the player
            // cannot read: reported like an error while playing
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A track that prepares ends a run of failures.
        retryCount = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A completed track moves on when the playlist reports a next one; otherwise everything
        // stops and the service ends.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        retryCount++;
        // The track is named by its title, by its uri when the title is empty, or by "" with no
        // item; this must be read before stop() clears currentItem.
        String track = currentItem == null ? "" : currentItem.title.isEmpty() ? currentItem.uri : currentItem.title;
        stop();
        // after STATE_CHANGED, whose Stopped clears the screen's title line that shows the message
        broadcasts.sendBroadcast(new Intent(BROADCAST_ERROR)
                .putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, track)));
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    private void pause() {
        // Pausing is ignored in any other state, including Preparing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        // Unlike stopSelf(startId), this stops the service whatever start requests came in.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Moves to a new state: tells the screens and the playlist, and shows it in the notification */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The state is copied into the playlist so holders of that playlist see it without
            // binding.
            playlist.playerState = newState;
        }
        broadcasts.sendBroadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, 0));
        if (newState == PlaybackState.Stopped) {
            // Stopped removes the notification and builds no new one.
            stopForeground(true);
            return;
        }
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(newState == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(getString(R.string.app_name))
                .setOngoing(newState != PlaybackState.Paused);
        if (playlist != null && playlist.id != null) {
            // the playlist's id is the class name of the screen that owns it
            Intent screen = new Intent().setClassName(this, playlist.id)
                    .putExtra(EXTRA_FROM_NOTIFICATION, true)
                    .putExtra(EXTRA_AUTO_PLAY_TRACK, playlist.getCurrentIndex());
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras on each update.
            notification.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // The same id each time updates the notification in place instead of adding one.
        startForeground(R.id.audio_playback_notification, notification.build());
        if (newState == PlaybackState.Paused) {
            // When paused, the service leaves the foreground but keeps the notification (false),
            // so the system may stop the service.
            stopForeground(false);
        }
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether a playlist that onPlaylistLoaded hands over starts playing (the pending PLAY's track) */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether the track comes over the network (a remote file or a live stream) */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    /** The track in the player, null when none */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The track's length in ms; 0 until it is prepared, and for a live stream, which has none */
    public int getDuration() {
        // MediaPlayer may report -1 for an unknown length; the max turns that into 0.
        return isPrepared() && !currentItem.type.isLiveStream() ? Math.max(0, player.getDuration()) : 0;
    }

    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : 0;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            // POSITION_CHANGED is sent only for a seek that reached the player.
            broadcasts.sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, the defaults are repeat OFF and SEQUENTIAL.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /**
     * A playlist manager loaded a playlist (on its worker thread). A service waiting for it to play a
     * track (PLAY with a PLAYLIST_ID it did not hold) takes it and plays that track.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Posted to the main thread because the managers call from worker threads, while the
        // service's fields are otherwise only touched on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                // Only the playlist the pending PLAY named is taken; any other loaded playlist is
                // ignored.
                if (service != null && service.autoPlay && loaded != null && loaded.id != null
                        && loaded.id.equals(service.pendingPlaylistId)) {
                    // autoPlay is cleared first, so a later load of the same id does not restart
                    // the track.
                    service.setAutoPlay(false);
                    service.setPlaylist(loaded);
                    service.playTrack(service.pendingIndex);
                }
            }
        });
    }

    /**
     * A playlist manager is replacing oldPlaylist by its expanded copy (on its worker thread). A
     * stopped service lets go of the old copy, so the next screen that binds hands it the new one.
     */
    public static void onPlaylistExpanded(final Playlist oldPlaylist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                // A service that is playing or paused keeps its copy; only a stopped one with the
                // same playlist lets it go.
                if (service != null && service.isStopped() && oldPlaylist != null
                        && oldPlaylist.isSamePlaylist(service.playlist)) {
                    service.setPlaylist(null);
                }
            }
        });
    }
}
