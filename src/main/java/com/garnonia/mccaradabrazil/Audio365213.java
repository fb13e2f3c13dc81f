/*
 * Shows one audio playlist with play, pause, seek, shuffle and repeat controls, and a long-press
 * menu per track for playing, downloading, showing track details, sharing, or setting the track as
 * ringtone, notification or alarm sound. The playlist is either built directly from resource
 * arrays or loaded and expanded by the Audio365213_PlaylistManager service, which hands results
 * back through a static slot plus a local broadcast that PlaylistManagerReceiver handles. The
 * activity binds to AudioService, keeps the service's playlist and its own in step, and redraws
 * the controls from AudioService broadcasts. Shuffle and repeat are stored in a named preferences
 * file and reapplied to every playlist that arrives. onStart binds and registers the receivers and
 * onStop saves, unbinds and unregisters them, so the player UI only updates while the activity is
 * started.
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
import android.graphics.Color;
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
 * Acting as the adapter's click listener and context-menu creator sends row taps to onItemClick
 * and long presses to onCreateItemContextMenu; every player button and indicator shares the single
 * onClick below.
 */
public class Audio365213 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
  private static boolean enabled = true;
  /**
   * Feeds both analytics names: analyticsEventName lowercases it, giving "audio_event", and
   * getActivityTypeForAnalytics returns it unchanged.
   */
  private final static String analyticsEventCategory = "Audio";

  /**
   * Context-menu group ids. onCreateItemContextMenu adds each entry with one of these as its group
   * and the track index as its item id, and onContextItemSelected switches on the group. That
   * method here adds only ITEM_INFO and the four sound and share groups; the download and playback
   * groups are handled if a menu supplies them.
   */
  private static final int ITEM_INFO = 6;
  private static final int CONTEXT_MENU_RINGTONE = 1;
  private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
  private static final int CONTEXT_MENU_ALARM_SOUND = 3;
  private static final int CONTEXT_MENU_SHARE = 4;
  private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
  private static final int CONTEXT_MENU_DOWNLOAD = 12;
  private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
  private static final int CONTEXT_MENU_PLAY = 14;
  private static final int CONTEXT_MENU_RESUME = 15;
  private static final int CONTEXT_MENU_PAUSE = 16;
  private static final int CONTEXT_MENU_STOP = 17;
  private static final int CONTEXT_MENU_RESTART = 18;
  private static final int CONTEXT_MENU_DELETE = 19;

  /**
   * Request code for the system write-settings screen; onActivityResult matches it to resume the
   * pending sound request.
   */
  private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

  /**
   * These values serve both as the runtime-permission request codes and as the selector for the
   * sound type: 1 maps to RingtoneManager.TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to
   * TYPE_ALARM in requestRingtonePermission and onRequestPermissionsResult.
   */
  static private final int REQUEST_RINGTONE_PERMISSIONS = 1;
  static private final int REQUEST_NOTIFICATION_PERMISSIONS = 2;
  static private final int REQUEST_ALARM_PERMISSIONS = 3;

  /**
   * Managed-dialog ids for showDialog. Showing TASK_GETTING_TRACK_INFO opens a progress dialog
   * whose onPrepareDialog starts the lookup; DIALOG_TRACK_INFO then shows the result.
   */
  static private final int DIALOG_TRACK_INFO = 2;
  static private final int TASK_GETTING_TRACK_INFO = 3;

  /**
   * Static, so one helper is shared by every instance; isParentReachable asks it about this
   * activity.
   */
  private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
  /**
   * Set by onToolbarSwatchReady and used as the background of the music controls.
   */
  private int toolbarColor;
  /**
   * Holds the id from AnalyticsHelper.getAppNameResId, which the share actions pass to
   * getAppName. It is -1 until onCreate looks it up.
   */
  int artworkColor = -1;
  /**
   * Both are -1 when no sound request is in progress. They carry the request code and the track
   * index across the rationale dialog, the system permission prompt and the write-settings screen,
   * and every exit path resets them to -1.
   */
  private int pendingPermissionRequest = -1;
  private int pendingPermissionType = -1;
  /**
   * Overwritten from PodcastPreferences at each onStart.
   */
  private PlayerType streamType = PlayerType.STREAM;

  // views
  private TextView trackTitleView;
  /**
   * Views are looked up lazily and cached; onStop and playTrackAt drop some of them so the next
   * access looks them up again.
   */
  private TextView currentTimeView;
  private TextView totalTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private SeekBar seekBar;
  /**
   * Mirrors the last text passed to setTrackTitle. Several handlers compare it with the no_track
   * string to decide whether to overwrite the title, and it survives recreation through the saved
   * instance state.
   */
  private String statusText;

  // toast notifications
  private Toast toast = null;
  /**
   * Inflated by onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills it and
   * onSaveInstanceState reads its scroll offset into trackInfoScrollY.
   */
  private View trackInfoView;
  int trackInfoScrollY;

  // track info dialog contents
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * True from showTrackInfo until the info dialog's OK button or cancel clears it; onPrepareDialog
   * only fills the view while it is set.
   */
  boolean showingTrackInfo;
  /**
   * Item whose info lookup is running or about to start. It is saved as a parcelable, and a
   * restored value makes onCreate treat the start as a fresh lookup.
   */
  AudioItem pendingItem;
  /**
   * Running lookup task; the progress dialog's cancel and onDestroy cancel it.
   */
  TrackInfoTask infoTask;
  /**
   * isNewHtml treats a uri equal to this as already seen, so the live-stream lookup shows the
   * dialog without fetching. It is volatile because lookup callbacks may touch it off the main
   * thread, and it is restored from the saved state.
   */
  volatile String lastBadHtml;
  /**
   * True when the track list is expanded by the playlist manager rather than built directly; it
   * selects load-or-build in onCreate, saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * When set, the next connection or playlist refresh starts track 0; onCreate clears it.
   */
  private boolean autoPlayPending;
  /**
   * Set when the activity hands over a non-configuration instance and cleared again in onPause.
   */
  private boolean retainingInstance;

  /**
   * Starting tint for controls; applyThemeColors replaces both once theme colors are known.
   */
  private int activeColor = Color.WHITE & 0xdfffffff;
  private int inactiveColor = Color.WHITE & 0xdfffffff;

  /**
   * bindRequested stops a second bindService between asking to bind and the connection arriving;
   * onStop resets both after unbinding.
   */
  private boolean playerBound = false;
  private boolean bindRequested = false;
  /**
   * On connect, adopts the service, redraws the controls, reconciles the two playlists and runs
   * any pending autoplay, in that order.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // The binder carries a reference to the service; get() may yield null, which is why the
      // following steps check audioService.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      playerBound = true;

      // Once the service is connected, we can update the UI
      updatePlayerControls();
      // Ensure that the UI for the current track is stopped or blinking
      // properly
      if (audioService != null && isPlayingThisPlaylist()) {
        // A paused track blinks its elapsed time, matching what the Paused broadcast does.
        if (audioService.getState() == AudioService.PlaybackState.Paused) {
          if (titleBlinker != null) {
            titleBlinker.start();
          }
        }
      }

      // update the local playlist to match the service, but only if they
      // are the same playlist
      if (playlist != null && audioService != null) {
        // If the service already holds a non-empty playlist, the local copy is replaced only when
        // both are the same playlist, so the service's current index and state win. If the service
        // holds nothing, the local playlist is pushed to it. A different non-empty service
        // playlist is left alone.
        Playlist p = audioService.getPlaylist();
        if (p != null && p.size() != 0) {
          if (playlist.isSamePlaylist(p)) {
            playlist = p;
            // Each handover of a playlist to the service zeroes retryCount and turns service
            // autoplay off.
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            // The adapter is the PlaylistAdapter that refreshPlaylistView installs.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(p);
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          audioService.setAutoPlay(false);
        }

        // Autoplay only starts when the service is stopped, or paused on another playlist, so
        // music already playing is not cut off. For example, with the service playing this
        // playlist and AutoPlayTrack 5 requested, nothing starts but the request is still
        // consumed.
        if (autoPlayTrack >= 0) {
          boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
            playTrackAt(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrackAt(0);
          autoPlayPending = false;
        }
      }

      // The toolbar indicators follow the stored preferences, not the service's playlist.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      playerBound = false;
    }
  };

  private boolean cacheBound;
  private AudioCacheService cacheService;
  private CacheUpdateTask cacheTask;
  /**
   * On connect, the cache service is pointed at the shared cache file and given the per-activity
   * cache file name through mergeAndDelete.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheBound = true;

      cacheService.setCacheFile("audio_cache.dat");
      cacheService.mergeAndDelete("Audio365213_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      // Dropping the sync object on disconnect ties its life to the cache connection.
      playlistSync = null;
    }
  };

  // blinking views
  private BlinkController titleBlinker = new BlinkController(new Runnable() {
    @Override
    public void run() {
      // Each tick flips the elapsed-time readout. titleVisible starts false, so the first tick
      // hides it. stopBlinking stops the blinking and shows the readout again.
      if (currentTimeView != null) {
        currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
        titleVisible = !titleVisible;
      }
    }
  });
  private boolean titleVisible = false;

  // handler for queuing up updates in the ui thread
  private final Handler handler = new Handler();

  // audio service
  private AudioService audioService;
  /**
   * Non-null exactly while registered: onStart registers and sets them, onStop unregisters and
   * nulls them.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioCacheControl playlistSync;
  private LocalBroadcastManager localBroadcastManager;

  // views
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  // for device rotation
  private int lastRotation = -1;

  // stuff to do after playlist is loaded
  private int autoPlayTrack = -1;

  // refresh action view
  private MenuItem refreshMenuItem;
  /**
   * Records that a refresh animation was asked for before its menu item existed, so
   * onCreateOptionsMenu can start it later.
   */
  private boolean refreshAnimating;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
   * playlists.
   */
  private boolean needRefreshAction;

  /**
   * Each flag gates both adding its context-menu entry and acting on it; a disabled entry that
   * still arrives is consumed without action.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuVisible = true;

  // playlist
  private Playlist playlist;

  // for refreshing the progress bar and elapsed time readout
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      if ((audioService != null) && (seekBar != null))
      {
        int pos = audioService.getCurrentPosition();
        if (pos != -1)
        {
          seekBar.setProgress(pos);
          String s = TimeFormatter.format(pos);
          setCurrentTimeText(s);
        }
        else
        {
          seekBar.setProgress(pos);
          setCurrentTimeText("0:00");
        }

        if (audioService.isPlaying())
        {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return activityHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public String[] getParentClassNamesArray() {
    // The parent activity class names come from a string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  //=========================================================================
  // Event listeners
  //=========================================================================

  /**
   * Handle broadcasts from the audio service
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    /**
     * All actions are ignored unless the service is on this activity's playlist, since one service
     * may be playing for another screen.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // bail out if we aren't the player the broadcaster is talking about
      if (!isPlayingThisPlaylist())
        return;

      if ("com.garnonia.mccaradabrazil.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("com.garnonia.mccaradabrazil.extra.STATE");
        intent.getIntExtra("com.garnonia.mccaradabrazil.extra.PLAYER_TYPE", 0);
        // valueOf needs the extra to be an exact PlaybackState name; a missing or unknown name
        // throws.
        switch (AudioService.PlaybackState.valueOf(stateName))
        {
          case Stopped:
          {
            // onStop clears the cached seek bar, so it may need a fresh lookup here.
            if (seekBar == null)
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopBlinking();
            // A stopped track blanks the title unless the title already shows the no_track text.
            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
              setTrackTitle("");
            break;
          }
          case Preparing:
          {
            // Preparing shows the pause button and resets the readout to 0 before any position
            // arrives.
            if (audioService != null)
              setTrackTitle(audioService.getNowPlayingText());
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            break;
          }
          case Paused:
          {
            // Paused shows the play button and starts blinking the elapsed time.
            updatePlayPauseButtons(false);
            if (titleBlinker != null)
              titleBlinker.start();
            break;
          }
          case Playing:
          {
            // Playing goes through updatePlayerControls, which also restarts the once-a-second
            // progress updater.
            updatePlayerControls();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          }
          default:
            break;
        }

        // Rows are redrawn on every state change so the row marked as playing follows the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.garnonia.mccaradabrazil.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int pos = intent.getIntExtra("com.garnonia.mccaradabrazil.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);
          String s = TimeFormatter.format(pos);
          setCurrentTimeText(s);
        }
      }
      else if ("com.garnonia.mccaradabrazil.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String s = intent.getStringExtra("com.garnonia.mccaradabrazil.extra.NOW_PLAYING_TEXT");
        // An empty text becomes no_track. While stopped, a real title is replaced by "" unless
        // no_track is already showing; for example, a stopped service sending "Song" over the
        // title "Song" gives "".
        if ((s == null) || (s.length() == 0))
          s = getString(R.string.no_track);
        else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
            (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
          s = "";
        setTrackTitle(s);
      }
      else if ("com.garnonia.mccaradabrazil.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.garnonia.mccaradabrazil.broadcast.ERROR".equals(action))
      {
        // Errors take over the title line; a null message leaves it unchanged.
        String s = intent.getStringExtra("com.garnonia.mccaradabrazil.extra.ERROR_MESSAGE");
        if (s != null)
          setTrackTitle(s);
      }
    }
  }

  /**
   * Handle broadcasts from the audio cache service
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Reconciles each cache entry of the playlist with the files on disk and with playback state in
   * the background, then redraws the list if anything changed. owner must be set before execute,
   * because every step reads through it.
   */
  final class CacheUpdateTask extends AsyncTask
  {
    Audio365213 owner;

    @Override
    protected void onPostExecute(Object result)
    {
      // doInBackground always returns a Boolean, so this unboxing matches.
      boolean changed = ((Boolean) result).booleanValue();
      if ((isCancelled()) || (!changed))
        return;

      if (owner.recyclerView != null)
      {
        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected void onCancelled()
    {
    }

    @Override
    protected Object doInBackground(Object[] params)
    {
      boolean changed = false;

      // With no playlist or no cache service there is nothing to reconcile and nothing is redrawn.
      if ((owner.playlist == null) || (owner.cacheService == null))
      {
        return changed;
      }

      // Storage and download permission are read once, so the whole pass uses the same answer.
      boolean canUseStorage = NetworkUtils.canUseStorage();
      boolean allowDownload = NetworkUtils.canDownload();

      if (owner.audioService != null)
      {
        // The service's current item is only used when it plays this playlist; otherwise
        // AudioItem.empty() is what each item is compared against.
        boolean active = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
        AudioItem currentItem = active ? owner.audioService.getCurrentItem() : AudioItem.empty();
        int count = owner.playlist.size();
        // isCancelled is checked on each item, so the cancel from onStop ends the pass early.
        for (int i = 0; (i < count) && !isCancelled(); i++)
        {
          AudioItem item = owner.playlist.getItem(i);
          if (item == null)
            continue;

          String fromUri = item.uri;
          boolean isCurrent = item.isSameAs(currentItem);
          if (owner.cacheService.hasItem(fromUri))
          {
            CacheItem ci = owner.cacheService.getCacheItem(fromUri);
            if (ci.downloaded)  // file is cached
            {
              // A local path is resolved only while storage can be used and with a non-empty file
              // name. In every other case the name is empty and the entry loses its downloaded flag.
              String localFileName =
                (canUseStorage && (owner.cacheService != null) &&
                 (ci.fileName != null) && (ci.fileName.length() > 0)) ?
                owner.cacheService.getLocalPath(ci.fileName) : "";
              // A downloaded entry whose local file is missing, or cannot be resolved, loses its
              // downloaded flag.
              if ((localFileName.length() == 0) || (!(new File(localFileName).exists())))
              {
                owner.cacheService.setItemDownloaded(fromUri, false);
                changed = true;
              }
            }
            else if (ci.state == CacheItem.CacheState.DOWNLOADED) // check file existence
            {
              // An entry in the DOWNLOADED state without the flag gets the flag back if its file
              // exists, or drops to NONE if not; either way the list is redrawn.
              String localFileName =
                (canUseStorage && (owner.cacheService != null) &&
                 (ci.fileName != null) && (ci.fileName.length() > 0)) ?
                owner.cacheService.getLocalPath(ci.fileName) : "";
              if ((localFileName.length() != 0) && (new File(localFileName).exists()))
              {
                owner.cacheService.setItemDownloaded(fromUri, true);
              }
              else
              {
                owner.cacheService.setState(fromUri, CacheItem.CacheState.NONE);
              }
              changed = true;
            }

            CacheItem.CacheState status = ci.state;
            // Queued entries start downloading only while downloads are allowed and the item is
            // cacheable and not a live stream.
            if ((allowDownload) && (status == CacheItem.CacheState.QUEUED))
            {
              if ((item.isCacheable()) && (!item.type.isLiveStream()))
                owner.cacheService.startDownload(item.uri);
            }
            else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
            {
              // reset state for cached items that aren't playing any more
              if ((!active) || (!isCurrent))
              {
                owner.cacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }
          }

          // The rest applies only to the current item of the active playlist, which is marked from
          // the service's live state.
          if (!active)
            continue;

          if (!isCurrent)
            continue;

          // The inner if/else chooses STREAMING or PLAYING; the following else-if belongs to the
          // outer isPlaying test, so a paused service marks PAUSED and a stopped one changes
          // nothing.
          if (owner.audioService.isPlaying())
            if (owner.audioService.isStreaming())
              owner.cacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
            else
              owner.cacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
          else if (owner.audioService.isPaused())
            owner.cacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
          else
            continue;

          changed = true;
        }
      }
      else
      {
        // Without a service only the downloaded flags are reconciled; playback states are
        // untouched.
        int count = owner.playlist.size();
        for (int i = 0; (i < count) && !isCancelled(); i++)
        {
          AudioItem item = owner.playlist.getItem(i);
          if (item == null)
            continue;

          String fromUri = item.uri;
          if (owner.cacheService.hasItem(fromUri))
          {
            CacheItem ci = owner.cacheService.getCacheItem(fromUri);
            if (ci.downloaded)  // file is cached
            {
              // The && chain keeps getLocalPath from being called with a null or empty file name,
              // and mapped is true only when the file exists.
              boolean mapped = (canUseStorage && (owner.cacheService != null) &&
                                (ci.fileName != null) && (ci.fileName.length() > 0)) &&
                new File(owner.cacheService.getLocalPath(ci.fileName)).exists();
              if (!mapped)
              {
                owner.cacheService.setItemDownloaded(fromUri, false);
              }
              else
              {
                // An intact downloaded entry is skipped so it does not count as changed.
                continue;
              }
            }
            else if (ci.state == CacheItem.CacheState.DOWNLOADED) // check file existence
            {
              boolean mapped = (canUseStorage && (owner.cacheService != null) &&
                                (ci.fileName != null) && (ci.fileName.length() > 0)) &&
                new File(owner.cacheService.getLocalPath(ci.fileName)).exists();
              if (mapped)
              {
                owner.cacheService.setItemDownloaded(fromUri, true);
              }
              else
              {
                owner.cacheService.setState(fromUri, CacheItem.CacheState.NONE);
              }
            }
            else
            {
              // Entries in any other state are left as they are.
              continue;
            }
            changed = true;
          }
        }

      }

      return changed;
    }
  }

  /**
   * Handle broadcasts from the SetRingtoneService.
   * This class does nothing at the moment.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
    }
  }

  /**
   * Applies playlist manager results: adopts the new playlist, pushes it to the service, redraws
   * the list and indicators, and stops the refresh animation on expand results.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.garnonia.mccaradabrazil.Audio365213.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // keep track of whether we need to sync playlists with the audio
        // service after we're done with the playlist manager
        boolean syncNeeded = (audioService != null) &&
                             ((audioService.getPlaylist() == null) ||
                              audioService.getPlaylist().isSamePlaylist(playlist));

        // get the information we wanted from the playlist manager before syncing
        Playlist.RepeatMode repeat = getRepeatMode();
        Playlist.ShuffleMode shuffle = getShuffleMode();
        // The manager hands its result over through a static slot; when that is null, nothing here
        // changes.
        Playlist p = Audio365213_PlaylistManager.getCurrentPlaylist();
        if (p != null)
        {
          playlist = p;

          // overwrite the item from PlaylistManager with our saved preferences
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;

          // syncServicePlaylist carries the service's current track over into the new list before
          // the service receives it.
          syncServicePlaylist(playlist);

          // tell the view to update itself with the new playlist
          refreshPlaylistView();

          // update the toolbar shuffle indicator
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          // save the merged playlist, in case the user ends the activity
          savePlaylist();

          if (syncNeeded)
          {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }

          // After a load the controls are redrawn for the new playlist.
          updatePlayerControls();

          // Ensure that the UI for the current track is stopped or blinking
          // properly
          if (audioService != null && isPlayingThisPlaylist())
          {
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
              if (titleBlinker != null)
              {
                titleBlinker.start();
              }
            }
          }
        }
      }
      else if ("com.garnonia.mccaradabrazil.Audio365213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // When no stored playlist is loaded, the list is rebuilt from the resource arrays through
        // expandPlaylist.
        expandPlaylist();
      }
      else if ("com.garnonia.mccaradabrazil.Audio365213.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // keep track of whether we need to sync playlists with the audio
        // service after we're done with the playlist manager
        boolean syncNeeded = (audioService != null) &&
                             ((audioService.getPlaylist() == null) ||
                              audioService.getPlaylist().isSamePlaylist(playlist));

        // get the information we wanted from the playlist manager before syncing
        Playlist.RepeatMode repeat = getRepeatMode();
        Playlist.ShuffleMode shuffle = getShuffleMode();
        Playlist p = Audio365213_PlaylistManager.getCurrentPlaylist();
        if (p != null)
        {
          playlist = p;

          // overwrite the item from PlaylistManager with our saved preferences
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;

          syncServicePlaylist(playlist);

          // tell the view to update itself with the new playlist
          refreshPlaylistView();

          // update the toolbar shuffle indicator
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (syncNeeded)
          {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
        }

        stopRefreshAnimation();
      }
      else if ("com.garnonia.mccaradabrazil.Audio365213.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.garnonia.mccaradabrazil.Audio365213.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // The status extra must be a PlaylistStatus name, or valueOf throws. Only expansion errors
        // stop the refresh animation; load and save errors change nothing on screen.
        String s = intent.getStringExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.STATUS");
        if (s != null)
        {
          PlaylistStatus status = PlaylistStatus.valueOf(s);
          switch (status)
          {
            case ERROR_LOADING:
            case ERROR_SAVING:
            {
              break;
            }
            case ERROR_EXPANDING:
            {
              stopRefreshAnimation();
              break;
            }
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Handle click events for the player controls
   */
  @Override
  public void onClick(View v)
  {
    if (v != null)
    {
      switch (v.getId())
      {
        case R.id.play:
        {
          // Play hands the current playlist to the service and starts it at the playlist's current
          // index, or 0 without a playlist. The intent names the service class explicitly.
          if (audioService != null)
          {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;

            Intent intent = new Intent(audioService.getPlayAction(), null,
                                       this, audioService.getClass());
            int index = (playlist) != null ? playlist.getCurrentIndex() : 0;
            intent.putExtra("com.garnonia.mccaradabrazil.extra.TRACK_INDEX", index);
            intent.putExtra("com.garnonia.mccaradabrazil.extra.PLAYER_TYPE", 0);
            startService(intent);

            analyticsEventName();
            getActivityTitleForAnalytics();
          }
          break;
        }
        case R.id.pause:
        {
          if (audioService != null)
          {
            Intent intent = new Intent(audioService.getPauseAction(), null,
                                       this, audioService.getClass());
            startService(intent);
          }
          break;
        }
        case R.id.stop:
        {
          if (audioService != null)
          {
            Intent intent = new Intent(audioService.getStopAction(), null,
                                       this, audioService.getClass());
            startService(intent);
          }
          break;
        }
        case R.id.prev:
        {
          // When the service is on this playlist it moves tracks itself. Otherwise only the local
          // index moves and the list is redrawn, and nothing starts playing.
          if (isPlayingThisPlaylist())
          {
            Intent intent = new Intent(audioService.getPreviousAction(), null,
                                       this, audioService.getClass());
            startService(intent);
          }
          else if (playlist != null)
          {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
          if (isPlayingThisPlaylist())
          {
            Intent intent = new Intent(audioService.getNextAction(), null,
                                       this, audioService.getClass());
            startService(intent);
          }
          else if (playlist != null)
          {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
          // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
          if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
          {
            String s = getString(R.string.audio_shuffle_is_on);
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, s);
          }
          else
          {
            String s = getString(R.string.audio_shuffle_is_off);
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, s);
          }
          break;
        }
        case R.id.indicator_repeat:
        {
          Playlist.RepeatMode r = getRepeatMode();
          // Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
          // toast naming the new mode.
          switch (r)
          {
            case OFF:
            {
              String s = getString(R.string.repeating_current_song);
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK, s);
              break;
            }
            case ONE_TRACK:
            {
              String s = getString(R.string.repeating_all_songs);
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, s);
              break;
            }
            case ALL_TRACKS:
            {
              String s = getString(R.string.repeat_is_off);
              setRepeatMode(Playlist.RepeatMode.OFF, s);
              break;
            }
            default:
              break;
          }
          break;
        }
      }
    }
  }

  //=========================================================================
  // Menu events
  //=========================================================================

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // show the share item as an action button
    if (shareMenuVisible)
    {
      MenuItem sharemenu = menu.findItem(R.id.share);
      if (sharemenu != null)
      {
        sharemenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (sharemenu != null)
        {
          sharemenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          sharemenu.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    // hide the refresh item if we can't expand on this station
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // Replays a refresh animation that startRefreshAnimation could only record because the menu
      // item did not exist yet.
      if (refreshAnimating)
      {
        startRefreshAnimation();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // True when this method handled the item; otherwise the base class gets it.
    boolean used = false;

    switch (item.getItemId())
    {
      // The repeat items need a playlist. The shuffle items do not, and they leave used false, so
      // the base class sees them as well.
      case R.id.repeat_mode_off:
      {
        if (playlist != null)
        {
          Playlist.RepeatMode r = Playlist.RepeatMode.OFF;
          setRepeatMode(r, null);
          used = true;
        }
        break;
      }
      case R.id.repeat_mode_single:
      {
        if (playlist != null)
        {
          Playlist.RepeatMode r = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(r, null);
          used = true;
        }
        break;
      }
      case R.id.repeat_mode_all:
      {
        if (playlist != null)
        {
          Playlist.RepeatMode r = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(r, null);
          used = true;
        }
        break;
      }
      case R.id.shuffle_mode_on:
      {
        Playlist.ShuffleMode m = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(m, null);
        break;
      }
      case R.id.shuffle_mode_off:
      {
        Playlist.ShuffleMode m = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(m, null);
        break;
      }
      case R.id.refresh:
      {
        // The scroll position and track are saved before the list is expanded again.
        savePlaylistState();
        expandPlaylist();

        analyticsEventName();
        getActivityTitleForAnalytics();

        used = true;
        break;
      }
      case R.id.goto_current_track:
      {
        used = true;
        // This item only reports that there is no current track.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      }
      case R.id.share:
      {
        // The share text is the service's now-playing title (when it is not no_track) plus the uri
        // of a remote item; without a prepared service it describes the local current track; if
        // still empty, the app name is used. For example, "Song" streaming from a remote uri gives
        // the listening_to text for "Song" followed by the uri.
        String status = "";
        if ((audioService != null) && (audioService.isPrepared()))
        {
          String title = audioService.getNowPlayingText();
          if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
          {
            status = getString(R.string.listening_to, title);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if ((audioItem != null) && (audioItem.isRemote()))
          {
            if (status.length() > 0)
              status = status + " ";
            status = status + audioItem.uri;
          }
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
        {
          AudioItem audioItem = playlist.getCurrentItem();
          status = describeTrack(audioItem);
        }
        if (status.length() == 0)
        {
          // This local shadows the streamType field and holds the app name.
          String streamType = AnalyticsHelper.getAppName(this, artworkColor);
          status = getString(R.string.listening_to, streamType);
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(android.content.Intent.EXTRA_TEXT, status);
        startActivity(share);

        used = true;

        break;
      }
      case R.id.stop:
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(), null,
                                     this, audioService.getClass());
          startService(intent);
        }
        used = true;
        break;
      }
      default:
      {
        break;
      }
    }

    if (!used)
      used = super.onOptionsItemSelected(item);

    return used;
  }

  /**
   * Formats "Title (Album, Artist, Year)", keeping only the parts that exist, appends the uri for
   * remote items and wraps the result in the listening_to text. For example, title "Song", artist
   * "A", year "1999" and no album gives "Song (A, 1999)". Without a title the uri alone is used,
   * and a null item wraps "".
   */
  private String describeTrack(AudioItem item)
  {
    String description = "";
    if (item != null)
    {
      String serverType = "";
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String tag = title;
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if ((hasAlbum) || (hasArtist) || (hasYear))
        {
          tag = title + " (";
          if (hasAlbum)
          {
            tag = tag + album;
            if (hasArtist)
            {
              tag = tag + ", " + artist;
            }
            if (hasYear)
            {
              tag = tag + ", " + year;
            }
          }
          else if (hasArtist)
          {
            tag = tag + artist;
            if (hasYear)
            {
              tag = tag + ", " + year;
            }
          }
          else if (hasYear)
          {
            tag = tag + year;
          }
          tag = tag + ")";
        }

        title = tag;
        if (item.isRemote())
        {
          if (title.length() > 0)
            title = title + " ";
          serverType = item.uri;
          title = title + serverType;
        }
        description = title;
      }
      else
      {
        serverType = item.uri;
        if ((serverType != null) && (serverType.length() > 0))
        {
          description = item.uri;
        }
      }
    }
    description = getString(R.string.listening_to, description);
    return description;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // update the shuffle mode menu
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    // Each time the menu opens, the radio entry matching the stored shuffle mode is checked.
    if (item != null)
    {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null)
      {
        Playlist.ShuffleMode shuffle = getShuffleMode();
        int id = shuffle == Playlist.ShuffleMode.SEQUENTIAL ?
                 R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem shuffleItem = submenu.findItem(id);
        if (shuffleItem != null)
          shuffleItem.setChecked(true);
      }
    }

    // update the repeat mode menu
    item = menu.findItem(R.id.repeat_mode);
    if (item != null)
    {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null)
      {
        // Anything other than ONE_TRACK or ALL_TRACKS checks the "off" entry.
        Playlist.RepeatMode repeat = getRepeatMode();
        int id = R.id.repeat_mode_off;
        switch (repeat)
        {
          case ONE_TRACK:
          {
            id = R.id.repeat_mode_single;
            break;
          }
          case ALL_TRACKS:
          {
            id = R.id.repeat_mode_all;
            break;
          }
          default:
            break;
        }
        MenuItem repeatItem = submenu.findItem(id);
        if (repeatItem != null)
          repeatItem.setChecked(true);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // Items carry the track index as their id and the action as their group id (see
    // onCreateItemContextMenu). -1 means no track.
    int id = item.getItemId();
    if (id != -1)
    {
      // set when the analytics event should be reported
      boolean used = false;
      Intent intent;

      switch( item.getGroupId() )
      {
        // The item is parked in pendingItem and the progress dialog is shown; that dialog's
        // onPrepareDialog starts the actual lookup.
        case ITEM_INFO:
        {
          if (playlist != null )
          {
            AudioItem audioItem = playlist.getItem(id);
            if ( audioItem != null )
            {
              audioItem.type.isLiveStream();
              pendingItem = audioItem;
              showDialog(TASK_GETTING_TRACK_INFO);
            }
          }
          break;
        }
        case CONTEXT_MENU_DOWNLOAD:
        {
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(id);
            if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream()))
            {
              // With a bound cache service the download starts directly; otherwise
              // AudioCacheService is started with a DOWNLOAD action and autoplay off.
              if (cacheService != null)
              {
                cacheService.startDownload(audioItem.uri);
              }
              else
              {
                intent = new Intent("com.garnonia.mccaradabrazil.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.garnonia.mccaradabrazil.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.garnonia.mccaradabrazil.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;
        }
        case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
        {
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(id);
            if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream()))
            {
              // Builds a PendingIntent that starts AudioService on this track when the download
              // ends. It carries the playlist id, the manager prefix and a second PendingIntent
              // that reloads the playlist file. Each gets its own request code from
              // PendingIntentIds.next(), because PendingIntents that differ only in extras would
              // otherwise be treated as the same one.
              int action = PendingIntentIds.next();
              // This local shadows the playlist field; album holds the item's title.
              Playlist playlist = this.playlist;
              String album = audioItem.title;
              intent = new Intent("com.garnonia.mccaradabrazil.audio.action.PLAY", null,
                                  this, AudioService.class);
              intent.putExtra("com.garnonia.mccaradabrazil.extra.TRACK_INDEX", id);
              intent.putExtra("com.garnonia.mccaradabrazil.extra.PLAYER_TYPE", 0);
              if (playlist != null)
                intent.putExtra("com.garnonia.mccaradabrazil.extra.PLAYLIST_ID", playlist.id);
              intent.putExtra("com.garnonia.mccaradabrazil.extra.PLAYLIST_MANAGER_PREFIX",
                              Audio365213_PlaylistManager.getActionPrefix());
              if (album != null && !album.isEmpty())
              {
                intent.putExtra("com.garnonia.mccaradabrazil.extra.TITLE", album);
              }

              Intent loadIntent =
                Audio365213_PlaylistManager.createLoadIntent(this, "Audio365213_playlist.json");
              intent.putExtra("com.garnonia.mccaradabrazil.extra.PLAYLIST_LOAD_INTENT",
                              PendingIntent.getService(this, PendingIntentIds.next(), loadIntent, 0));
              PendingIntent startPlayback = PendingIntent.getService(this, action, intent, 0);

              if (startPlayback != null)
              {
                if (cacheService != null)
                {
                  // The cache service gets the playback PendingIntent to fire after the download;
                  // the intent fallback passes it as the AUTOPLAY_INTENT extra.
                  cacheService.enqueueDownload(audioItem.uri, false,
                                               true, startPlayback);
                }
                else
                {
                  intent = new Intent("com.garnonia.mccaradabrazil.AudioCache.action.DOWNLOAD", null,
                                      getApplicationContext(),
                                      AudioCacheService.class);
                  intent.putExtra("com.garnonia.mccaradabrazil.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("com.garnonia.mccaradabrazil.extra.AUTOPLAY", true);
                  intent.putExtra("com.garnonia.mccaradabrazil.extra.AUTOPLAY_INTENT", startPlayback);
                  startService(intent);
                }
                used = true;
              }
              else
              {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        }
        case CONTEXT_MENU_CANCEL_DOWNLOAD:
        {
          // Cancelling needs a bound cache service; without one the entry does nothing.
          if ((playlist != null) && (cacheService != null))
          {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null)
            {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
        }
        case CONTEXT_MENU_PLAY:
        case CONTEXT_MENU_RESUME:
        {
          playTrackAt(id);
          used = true;
          break;
        }
        case CONTEXT_MENU_DELETE:
        {
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null)
            {
              if (cacheService != null)
              {
                cacheService.deleteCache(audioItem.uri);
              }
              else
              {
                intent = new Intent("com.garnonia.mccaradabrazil.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.garnonia.mccaradabrazil.extra.FROM_URI", audioItem.uri);
                startService(intent);
              }
            }
          }
          break;
        }
        case CONTEXT_MENU_STOP:
        {
          // Stop only acts when this row is the service's current track on the same playlist.
          if ((audioService != null) && (playlist != null))
          {
            boolean current = (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(id));
            if (current)
            {
              audioService.retryCount = 0;
              audioService.setAutoPlay(false);

              intent = new Intent(audioService.getStopAction(), null,
                                         this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        }
        case CONTEXT_MENU_PAUSE:
        {
          if ((audioService != null) && (playlist != null))
          {
            boolean current = (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(id));
            if (current)
            {
              audioService.retryCount = 0;
              audioService.setAutoPlay(false);
              intent = new Intent(audioService.getPauseAction(), null,
                                         this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        }
        // For the service's current track this seeks to 0 and zeroes the saved progress; for any
        // other track only the saved progress is zeroed, which needs the cache service. The list
        // is redrawn only if something changed.
        case CONTEXT_MENU_RESTART:
        {
          if ((audioService != null) && (playlist != null))
          {
            boolean changed = false;
            if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(id)))
            {
              audioService.retryCount = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (cacheService != null)
              {
                cacheService.setItemProgress(playlist.getUri(id), 0);
              }
              changed = true;
            }
            else if (cacheService != null)
            {
              cacheService.setItemProgress(playlist.getUri(id), 0);
              changed = true;
            }
            if (changed)
            {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null)
              {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }

        case CONTEXT_MENU_RINGTONE:
        {
          // Write-settings permission is needed first; once granted, requestRingtonePermission
          // checks storage permission. When the entry is disabled the event is consumed with no
          // action.
          if (ringtoneEnabled)
          {
            if (canWriteSettings())
              requestRingtonePermission(REQUEST_RINGTONE_PERMISSIONS, id);
            else
            {
              requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSIONS, id);
            }
            break;
          }
          else
          {
            return true;
          }
        }

        case CONTEXT_MENU_NOTIFICATION_SOUND:
        {
          if (notificationEnabled)
          {
            if (canWriteSettings())
              requestRingtonePermission(REQUEST_NOTIFICATION_PERMISSIONS, id);
            else
            {
              requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSIONS, id);
            }
            break;
          }
          else
          {
            return true;
          }
        }

        case CONTEXT_MENU_ALARM_SOUND:
        {
          if (alarmEnabled)
          {
            if (canWriteSettings())
              requestRingtonePermission(REQUEST_ALARM_PERMISSIONS, id);
            else
            {
              requestWriteSettingsPermission(REQUEST_ALARM_PERMISSIONS, id);
            }
            break;
          }
          else
          {
            return true;
          }
        }

        // Shares the track description as plain text, with the app name as the fallback text.
        case CONTEXT_MENU_SHARE:
        {
          if (shareEnabled)
          {
            Intent shareIntent = null;

            if (playlist != null)
            {
              AudioItem audioItem = playlist.getItem(id);
              if (audioItem != null)
              {
                String status = describeTrack(audioItem);
                if (status.length() == 0)
                {
                  String streamType = AnalyticsHelper.getAppName(this, artworkColor);
                  status = getString(R.string.listening_to, streamType);
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, status);
              }
              else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            if (shareIntent != null)
              startActivity(shareIntent);

            break;
          }
          else
          {
            return true;
          }
        }

        default:
        {
          return super.onContextItemSelected(item);
        }
      }

      // report the analytics event for playback actions
      if (used)
      {
        analyticsEventName();
        getActivityTitleForAnalytics();
      }

      // Every handled group consumes the event, whether or not analytics were reported.
      return true;
    }

    return super.onContextItemSelected(item);
  }

  //=========================================================================
  // Playlist adapter callbacks
  //=========================================================================

  @Override
  public void onItemClick(int pos)
  {
    // bail if the position was bogus
    if (pos < 0)
      return;

    // play the track in the audio service
    playTrackAt(pos);

    // report analytics event
    analyticsEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int index)
  {
    // Nothing is added for an invalid index. The ringtone entry also needs telephony, while the
    // other sound entries only need their flags.
    if ((playlist != null) && (playlist.isValidIndex(index)))
    {
      AudioItem item = playlist.getItem(index);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(ITEM_INFO, index, 0, R.string.audio_context_menu_track_info);
      }
      else
        menu.setHeaderTitle(R.string.audio_context_menu_title);

      if ((ringtoneEnabled) && (hasTelephony()))
        menu.add(CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);

      if (notificationEnabled)
        menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
      if (alarmEnabled)
        menu.add(CONTEXT_MENU_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
      if (shareEnabled)
        menu.add(CONTEXT_MENU_SHARE,      index, 0, R.string.audio_context_menu_share);
    }
  }

  //=========================================================================
  // Event-handling helper methods
  //=========================================================================

  private void requestRingtonePermission(int requestCode, int soundType)
  {
    // set the permission request we are now pending
    pendingPermissionRequest = requestCode;
    pendingPermissionType = soundType;

    // request permission to write the sound file
    boolean hasPermission = true;
    if (ContextCompat.checkSelfPermission(this,
                                          Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                              Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch(which) {
            // OK and Cancel share this listener, so the button value picks the branch; anything
            // else clears the pending request.
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Audio365213.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
              break;

            case DialogInterface.BUTTON_NEGATIVE:
              // clear the pending state
              pendingPermissionRequest = -1;
              pendingPermissionType = -1;
              break;

            default:
              // clear the pending state
              pendingPermissionRequest = -1;
              pendingPermissionType = -1;
              break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // clear the pending state
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
          }
        });
        hasPermission = false;
      }
      else
      {
        ActivityCompat.requestPermissions(this,
                                          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                          requestCode);
        hasPermission = false;
      }
    }

    // The request code picks the RingtoneManager type and soundType carries the track index.
    if (hasPermission)
    {
      // we have the permission already
      switch (requestCode)
      {
        case REQUEST_RINGTONE_PERMISSIONS:
        {
          setRingtoneOrSound(soundType, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case REQUEST_NOTIFICATION_PERMISSIONS:
        {
          setRingtoneOrSound(soundType, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case REQUEST_ALARM_PERMISSIONS:
        {
          setRingtoneOrSound(soundType, RingtoneManager.TYPE_ALARM);
          break;
        }
        default:
          break;
      }

      // clear the pending state
      pendingPermissionRequest = -1;
      pendingPermissionType = -1;
    }
  }

  /**
   * Asks the playlist manager to load the stored playlist file; maxage is in milliseconds and its
   * answer comes back as a LOADED or NOT_LOADED broadcast. onCreate passes 0 after recreation
   * during a track info lookup and 86400000 (24 hours) otherwise.
   */
  private void loadPlaylist(long maxage)
  {
    Intent loadIntent = new Intent("com.garnonia.mccaradabrazil.Audio365213.PlaylistManager.action.LOAD", null,
                                   this, Audio365213_PlaylistManager.class);
    loadIntent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.FILENAME",
                        "Audio365213_playlist.json");
    loadIntent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.MAX_AGE_MILLISECS", maxage);
    startService(loadIntent);
  }

  /**
   * Adopt the audio service's current track and state into the new playlist
   * and hand it to the service.
   */
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if ((audioService != null) && (newPlaylist != null))
    {
      Playlist apl = audioService.getPlaylist();
      if (apl != null)
      {
        Playlist.ensureLoaded();
        // When the service playlist does not match the current local one but is the same playlist
        // as the new one, the service's current track is found again in the new list, first by
        // item and then by uri. For example, if the service's item moved from position 4 to 2, the
        // new list's index becomes 2. A service playlist that is a different playlist returns
        // without any handover.
        if (!apl.matches(playlist))
        {
          if (!apl.isSamePlaylist(newPlaylist))
            return;

          int index = apl.getCurrentIndex();
          if ((index == -1) ||
              (!AudioItem.areSame(apl.getItem(index),
              audioService.getCurrentItem())))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
              {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        // The new playlist takes the service's playback state before the service receives it.
        newPlaylist.playerState = audioService.getState();
      }
      // This runs as well when the service had no playlist at all.
      audioService.setPlaylist(newPlaylist);
      audioService.retryCount = 0;
    }
  }

  /**
   * Called by the lookup tasks when they finish. infoTask and pendingItem are cleared first, so a
   * later recreation does not restart the lookup. The dialog work is posted to the main-thread
   * handler, where the progress dialog is removed, the fields are set and the info dialog is
   * shown.
   */
  void showTrackInfo(AudioItem i, ShoutcastInfo titlestuff)
  {
    // clear out the old task and pending item
    infoTask = null;
    pendingItem = null;

    // queue up a runnable to show the track info prompt
    final AudioItem item = i;
    final ShoutcastInfo shoutcast = titlestuff;
    if (handler != null)
    {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(TASK_GETTING_TRACK_INFO);

          // setup the info text
          //
          String shoutcastDescription = "";
          // With stream status available, its title is appended after a blank line and the status
          // lines are built: online when status is non-zero, then current and unique listeners,
          // peak, max and bitrate, one per line.
          if ((shoutcast != null) && (shoutcast != ShoutcastInfo.empty()))
          {
            String sep = System.getProperty("line.separator");
            trackInfoTitle = item.title;
            if (shoutcast.getTitle().length() > 0)
              trackInfoTitle += sep + sep + shoutcast.getTitle();
            shoutcastDescription =
              getString((shoutcast.status != 0) ?
                        R.string.metadata_status_online : R.string.metadata_status_offline) +
              sep +
              getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners) +
              sep +
              getString(R.string.metadata_peak_listeners, shoutcast.peakListeners) +
              sep +
              getString(R.string.metadata_max_listeners, shoutcast.maxListeners) +
              sep +
              getString(R.string.metadata_bitrate, shoutcast.bitrate);
          }
          else
          {
            trackInfoTitle = item.title;
          }
          trackInfoShoutcast = shoutcastDescription;
          // Artist, album and year are blanked here, so onPrepareDialog hides those sections
          // unless something sets them later.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;

          // show the dialog and mark state
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * The lookup is over: no task to cancel and no item to resume after recreation.
   */
  void clearTrackInfo()
  {
    infoTask = null;
    pendingItem = null;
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
   * Set the playlist shuffle mode UI to match the mode argument.
   * @param shuffle ShuffleMode to set in the UI
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffle)
  {
    // change the drawable on the view
    ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (indicator != null)
    {
      int color;
      // SHUFFLE keeps the current drawable and only tints it active; SEQUENTIAL and unknown modes
      // reset the icon to the plain shuffle drawable with the inactive tint.
      switch (shuffle)
      {
        case SEQUENTIAL:
        {
          indicator.setImageDrawable(
            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = inactiveColor;
          break;
        }
        case SHUFFLE:
        {
          color = activeColor;
          break;
        }
        default:
        {
          indicator.setImageDrawable(
            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
        }
      }

      // set the playlist mode
      indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Set the playlist shuffle mode and update the UI.  This method sets both the
   * global preference and the audio service's current playlist mode.
   * @param shuffle ShuffleMode to set
   * @param status Text to show in the toast popup, or null to not show it
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffle, String status)
  {
    // change the local playlist
    if (playlist != null)
    {
      playlist.shuffleMode = shuffle;
      // Turning shuffle on reshuffles the local list and redraws it; turning it off only changes
      // the mode field here.
      if (shuffle == Playlist.ShuffleMode.SHUFFLE)
      {
        playlist.shuffle();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }

    // change the audio service's playlist
    Playlist p = null;
    if (audioService != null)
      p = audioService.getPlaylist();
    if (p != null)
    {
      p.shuffleMode = shuffle;
      // The service's playlist is reshuffled only when its order differs from the local list, or
      // when there is no local list.
      if ((shuffle == Playlist.ShuffleMode.SHUFFLE) &&
          ((playlist != null) ? (!p.hasSameOrder(playlist)) : true))
        p.shuffle();
    }

    // set the shuffle indicator in the toolbar
    updateShuffleIndicator(shuffle);

    // save the setting
    SharedPreferences preferences = getPreferences2();
    if (preferences != null)
    {
      SharedPreferences.Editor ed = preferences.edit();
      if (ed != null)
      {
        ed.putString("PLAYLIST_MODE", shuffle.name());
        // commit writes synchronously, so the getShuffleMode that follows already reads the new
        // value.
        ed.commit();
      }
    }

    // update the toast popup
    if ((status != null) && (status.length() > 0))
    {
      showToast(status);
    }
  }

  /**
   * Set the playlist repeat mode UI to match the mode argument.
   * @param repeat RepeatMode to set in the UI
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeat)
  {
    ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (indicator != null)
    {
      int color;
      switch (repeat)
      {
        // ONE_TRACK gets its own icon; OFF and ALL_TRACKS share the plain repeat icon and differ
        // only in tint.
        case OFF:
        {
          indicator.setImageDrawable(
                  getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = inactiveColor;
          break;
        }
        case ONE_TRACK:
        {
          indicator.setImageDrawable(
                  getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = activeColor;
          break;
        }
        case ALL_TRACKS:
        {
          indicator.setImageDrawable(
                  getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          color = activeColor;
          break;
        }
        default:
        {
          indicator.setImageDrawable(
            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
        }
      }

      // set the playlist mode
      indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Set the playlist repeat mode and update the UI.  This method sets both the
   * global preference and the audio service's current playlist mode.
   * @param repeat RepeatMode to set
   * @param status Text to show in the toast popup, or null to not show it
   */
  private void setRepeatMode(Playlist.RepeatMode repeat, String status)
  {
    // change the audio service's playlist
    if (audioService != null)
      audioService.setRepeatMode(repeat);
    if (playlist != null)
      playlist.repeatMode = repeat;

    // set the repeat indicator in the toolbar
    updateRepeatIndicator(repeat);

    // save the setting
    SharedPreferences preferences = getPreferences2();
    if (preferences != null)
    {
      SharedPreferences.Editor ed = preferences.edit();
      if (ed != null)
      {
        ed.putString("REPEAT_MODE", repeat.name());
        ed.commit();
      }
    }

    // update the toast popup
    if ((status != null) && (status.length() > 0))
    {
      showToast(status);
    }
  }

  private void showConfirmDialog(final String msg,
                                 final DialogInterface.OnClickListener l,
                                 final DialogInterface.OnCancelListener c)
  {
    // OK and Cancel use the same listener, and dismissing with back or outside goes to the cancel
    // listener.
    AlertDialog d = new AlertDialog.Builder(this)
      .setMessage(msg)
      .setPositiveButton(android.R.string.ok, l)
      .setNegativeButton(android.R.string.cancel, l)
      .setOnCancelListener(c)
      .create();
    d.show();
  }

  private void updatePlayPauseButtons(boolean playing)
  {
    // Play and pause are never both visible, and pause shows only when the service is on this
    // playlist and playing.
    playing = playing && isPlayingThisPlaylist();

    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
    {
      if (playing)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }

    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
    {
      if (playing)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  private boolean isNewHtml(String html)
  {
    // A null uri counts as not new, and so does one equal to the last remembered uri.
    return (html != null) && (!html.equals(lastBadHtml));
  }

  /**
   * Ask the user to grant permission to write settings.
   */
  private void requestWriteSettingsPermission(int requestCode, int id)
  {
    // The confirm dialog's OK opens the system write-settings screen for this package; coming back
    // lands in onActivityResult, which continues the sound request.
    pendingPermissionRequest = requestCode;
    pendingPermissionType = id;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
    new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch(which) {
        case DialogInterface.BUTTON_POSITIVE:
          Intent settings =
            new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
          settings.setData(Uri.parse("package:" + getPackageName()));
          startActivityForResult(settings, WRITE_SETTINGS_REQUEST_CODE);
          break;

        case DialogInterface.BUTTON_NEGATIVE:
          // clear the pending state
          pendingPermissionRequest = -1;
          pendingPermissionType = -1;
          break;

        default:
          // clear the pending state
          pendingPermissionRequest = -1;
          pendingPermissionType = -1;
          break;
        }
      }
    },
    new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        // clear the pending state
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
      }
    });
  }

  private void showToast(String s)
  {
    if ((s != null) && (s.length() > 0))
    {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null)
      {
        toast.setText(s);
        toast.show();
      }
    }
  }

  /**
   * newColor -1 means use the toolbar theme's text color, and without a toolbar theme the current
   * activeColor stays. The inactive tint is the theme's secondary text color derived from the
   * active one. Buttons and time texts get the active color; the shuffle and repeat indicators get
   * the inactive one until their update methods tint them again.
   */
  private void applyThemeColors(int newColor)
  {
    if (newColor == -1)
    {
      // use the swatch from attrs if possible
      int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (theme != 0)
      {
        newColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
        activeColor = newColor;
      }
    }
    else
    {
      activeColor = newColor;
    }
    inactiveColor = activeColor;
    int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (theme != 0)
    {
      inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), activeColor);
    }

    ImageView image = (ImageView) findViewById(R.id.play);
    if (image != null)
      image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    image = (ImageView) findViewById(R.id.pause);
    if (image != null)
      image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    TextView tv = (TextView) findViewById(R.id.track_title);
    if (tv != null)
      tv.setTextColor(activeColor);

    tv = (TextView) findViewById(R.id.time_current);
    if (tv != null)
      tv.setTextColor(activeColor);

    image = (ImageView) findViewById(R.id.prev);
    if (image != null)
      image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    image = (ImageView) findViewById(R.id.next);
    if (image != null)
      image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    image = (ImageView) findViewById(R.id.indicator_shuffle);
    if (image != null)
      image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

    image = (ImageView) findViewById(R.id.indicator_repeat);
    if (image != null)
      image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

    tv = (TextView) findViewById(R.id.time_total);
    if (tv != null)
      tv.setTextColor(activeColor);
  }

  /**
   * id is the track index. The request needs mounted external storage, a valid index and a
   * non-live item, and a ringtone also needs telephony. Each failed check shows a toast; otherwise
   * SetRingtoneService gets the item, the playlist folder and the sound type.
   */
  private void setRingtoneOrSound(int id, int soundtype)
  {
    String status = Environment.getExternalStorageState();
    boolean hasExternalStorage = Environment.MEDIA_MOUNTED.equals(status);

    if (hasExternalStorage)
    {
      if (playlist != null)
      {
        AudioItem item = playlist.isValidIndex(id) ? playlist.getItem(id) : null;
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            // toast to let the user know that we aren't actually going to do anything
            String ss = getString(R.string.unable_to_set_live_stream,
                                  getRingtoneTypeName(soundtype));
            Toast.makeText(this, ss, Toast.LENGTH_LONG).show();
          }
          else if ((!hasTelephony()) && (soundtype == RingtoneManager.TYPE_RINGTONE))
          {
            // toast to let the user know that we aren't actually going to do anything
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else
          {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.garnonia.mccaradabrazil.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.garnonia.mccaradabrazil.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.garnonia.mccaradabrazil.SetRingtoneService.RINGTONE_TYPE", soundtype);
            startService(intent);
          }
        }
        else
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
                         Toast.LENGTH_LONG).show();
      }
      else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else
    {
      // toast to let the user know that we aren't actually going to do anything
      String ss = getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(soundtype));
      Toast.makeText(this, ss, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Set the text of the total track time string.
   * @param s String to show as the total track time
   */
  private void setTotalTimeText(String s)
  {
    if (totalTimeView == null)
      totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setText(s);
  }

  /**
   * Start playing a particular track, given by track position in the current
   * playlist.
   * @param trackIndex Position of the track to play
   */
  private void playTrackAt(int trackIndex)
  {
    // update the position
    if (playlist != null)
      playlist.setCurrentIndex(trackIndex);

    // bail out if we don't have a track at that position
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem audioItem =
        (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;
    if (audioItem == null)
      return;

    // update the audio service's local playlist, and tell it to play the
    // position that we just set
    if (audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.retryCount = 0;
      audioService.setAutoPlay(false);

      // start the audio service
      Intent intent = new Intent(audioService.getPlayAction(), null,
                                 this, audioService.getClass());
      intent.putExtra("com.garnonia.mccaradabrazil.extra.TRACK_INDEX", trackIndex);
      startService(intent);

      // forget the cached title view
      trackTitleView = null;

      // if we aren't bound to the audio service, start trying to bind to it
      if (!playerBound)
      {
        bindRequested = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      // update the player state now
      else
      {
        updatePlayerControls();
      }
    }
  }

  /**
   * Set the text of the current elapsed time string.
   * @param s String to show as the current elapsed time
   */
  private void setCurrentTimeText(String s)
  {
    if (currentTimeView == null)
      currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(s);
  }

  /**
   * Set the text of the "now playing" string.
   * @param s String to show as "now playing"
   */
  private void setTrackTitle(String s)
  {
    statusText = s;

    if (trackTitleView == null)
      trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setText(s);
  }

  /**
   * For example, the "Audio" category gives "audio_event".
   */
  private static String analyticsEventName()
  {
    return analyticsEventCategory.toLowerCase() + "_event";
  }

  /**
   * Only the three RingtoneManager types have names; any other type throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int type)
  {
    int name = 0;
    switch (type)
    {
      case RingtoneManager.TYPE_RINGTONE:
      {
        name = R.string.ringtone;
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION:
      {
        name = R.string.notification_sound;
        break;
      }
      case RingtoneManager.TYPE_ALARM:
      {
        name = R.string.alarm_sound;
        break;
      }
      default:
      {
        throw new IllegalArgumentException("Invalid type: " + type);
      }
    }
    return getString(name);
  }

  /**
   * Builds an empty playlist carrying the path and current modes, places it in the manager's
   * static slot, and starts the expand service with the track resource arrays and a request to
   * save afterwards. The EXPANDED or ERROR broadcast that follows stops the animation started
   * here.
   */
  private void expandPlaylist()
  {
    // start up the expand service
    Intent expandIntent = new Intent("com.garnonia.mccaradabrazil.Audio365213.PlaylistManager.action.EXPAND", null,
                                     getApplicationContext(), Audio365213_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.path = "Audio365213/playlist_831983_245788_365213";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Playlist pd = builder.build();
    Audio365213_PlaylistManager.setCurrentPlaylist(pd);
    expandIntent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.FILES_RES_ID", R.array.Audio365213_track_files);
    expandIntent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio365213_track_titles);
    expandIntent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio365213_track_descriptions);
    expandIntent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio365213_track_types);
    expandIntent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.FILENAME", "Audio365213_playlist.json");
    expandIntent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);

    // start the progress indicator
    startRefreshAnimation();
  }

  /**
   * The first call installs a PlaylistAdapter; later calls only swap its playlist. The scroll
   * position saved under "listIndex" is then restored, and any pending autoplay runs under the
   * same stopped-or-paused-elsewhere rule as on service connect.
   */
  private void refreshPlaylistView()
  {
    // bail if the recycler view hasn't been initialized yet
    if (recyclerView == null)
      return;

    // update the recycler view from the playlist
    if (recyclerView.getAdapter() == null)
    {
      RecyclerView.Adapter adapter =
      new PlaylistAdapter(this, this,
                                      this,
                                      playlist, R.layout.audio_list_row_audio365213);
      recyclerView.setAdapter(adapter);
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }

    // scroll back to where the view was before if possible
    SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
    if (settings != null)
    {
      int listIndex = settings.getInt("listIndex", 0);
      if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
    }

    // start any pending autoplay
    if (playlist != null && audioService != null)
    {
      if (autoPlayTrack >= 0)
      {
        boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if ((audioService.isStopped()) ||
            ((audioService.isPaused()) && (!currentPlaylist)))
          playTrackAt(autoPlayTrack);
        autoPlayTrack = -1;
        autoPlayPending = false;
      }
      else if ((autoPlayPending))
      {
        boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if ((audioService.isStopped()) ||
            ((audioService.isPaused()) && (!currentPlaylist)))
          playTrackAt(0);
        autoPlayPending = false;
      }
    }
  }

  /**
   * Named preferences file holding the shuffle and repeat modes, separate from the activity's own
   * preferences used for the list position.
   */
  private SharedPreferences getPreferences2()
  {
    return getSharedPreferences("com.example.mccaradabrazil.AudioActivity",
      Context.MODE_PRIVATE);
  }

  /**
   * The stored name defaults to OFF, and valueOf throws on an unknown stored value. The playlist
   * or service is consulted only when no preferences object is available.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeat = null;
    SharedPreferences preferences = getPreferences2();
    if (preferences != null)
    {
      String name = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      repeat = Playlist.RepeatMode.valueOf(name);
    }
    if (repeat == null)
    {
      repeat = Playlist.RepeatMode.OFF;
      if (playlist != null)
        repeat = playlist.repeatMode;
      else if (audioService != null)
        repeat = audioService.getRepeatMode();
    }

    return repeat;
  }

  /**
   * The stored name defaults to SEQUENTIAL, and the fallbacks match getRepeatMode.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffle = null;
    SharedPreferences preferences = getPreferences2();
    if (preferences != null)
    {
      String name = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffle = Playlist.ShuffleMode.valueOf(name);
    }
    if (shuffle == null)
    {
      shuffle = Playlist.ShuffleMode.SEQUENTIAL;
      if (playlist != null)
        shuffle = playlist.shuffleMode;
      else if (audioService != null)
        shuffle = audioService.getShuffleMode();
    }

    return shuffle;
  }

  /**
   * Stores the first fully visible row (0 when none is fully visible) in the activity's own
   * preferences, together with the playlist's player state and current track. It needs a layout
   * manager to do anything.
   */
  private void savePlaylistState()
  {
    if (layoutManager != null)
    {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION)
        index = 0;
      SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
      if (settings != null)
      {
        SharedPreferences.Editor editor = settings.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", index);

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

  private boolean isPlayingThisPlaylist()
  {
    // True only when both exist and the service's playlist is the same playlist as the local one.
    return (audioService != null) &&
           (playlist != null) &&
           (playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  private boolean canWriteSettings()
  {
    boolean writePermission = true;

    // Before Android 6.0 writing system settings needs no runtime grant, so the result is true.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      if (!Settings.System.canWrite(this))
      {
        writePermission = false;
      }
    }

    return writePermission;
  }

  private boolean hasTelephony()
  {
    TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A missing telephony manager counts as having telephony.
    return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Expands the refresh item's action view when it exists. Otherwise refreshAnimating records the
   * request, so the flag means started-later rather than running.
   */
  private void startRefreshAnimation()
  {
    // remember to start later if the menu item isn't there yet
    boolean pending = refreshMenuItem == null;
    if (!pending)
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    refreshAnimating = pending;
  }

  private void stopRefreshAnimation()
  {
    if (refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    refreshAnimating = false;
  }

  /**
   * The seek bar is looked up again on every call. When the service is missing or on another
   * playlist, the controls are reset to "0:00", no_track and disabled. Otherwise the range, times
   * and title come from a prepared service, the progress updater restarts while playing, and a
   * fresh seek listener is attached.
   */
  private void updatePlayerControls()
  {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar == null)
      return;

    if ((audioService == null) || (!isPlayingThisPlaylist()))
    {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);

      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");

      setTrackTitle(getString(R.string.no_track));
      stopBlinking();

      // refresh the list in case an item was shown as currently playing
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.notifyDataSetChanged();
      }

      return;
    }
    seekBar.setEnabled(true);

    // update the UI from the audio service
    if (audioService.isPrepared())
    {
      // set the seekbar range
      seekBar.setMax(audioService.getDuration());

      // set the now playing text using information from the audio service
      if ((trackTitleView == null) || (statusText == null) ||
          (statusText.equals(getString(R.string.no_track))))
        setTrackTitle(audioService.getNowPlayingText());

      // set the seek bar position and current time
      String str;
      int pos = audioService.getCurrentPosition();
      if (pos != -1)
      {
        seekBar.setProgress(pos);
        str = TimeFormatter.format(pos);
      }
      else
      {
        seekBar.setProgress(0);
        str = "0:00";
      }
      setCurrentTimeText(str);

      // set the total track time
      pos = audioService.getDuration();
      str = "0:00";
      if (pos != -1)
        str = TimeFormatter.format(pos);
      setTotalTimeText(str);

      // if playing, update the seekbar after a  delay
      if (audioService.isPlaying())
      {
        seekBar.postDelayed(progressUpdater, 1000);
      }
    }
    else
    {
      seekBar.setProgress(0);
    }

    // seekbar listener
    //
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
        // Only user drags seek, and only on this playlist; programmatic setProgress calls also
        // reach this listener with fromUser false.
        if ((fromUser) && (audioService != null))
        {
          if (isPlayingThisPlaylist())
            audioService.seekTo(progress);

          String s = TimeFormatter.format(progress);
          setCurrentTimeText(s);
        }
      }
      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {}
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {}
    });

    // update the play/pause buttons
    updatePlayPauseButtons(audioService.isPlaying());
  }

  /**
   * The playlist is placed in the manager's static slot before the SAVE request, because the
   * manager takes it from there.
   */
  private void savePlaylist()
  {
    // ask the playlist manager to write the file
    Intent writeIntent = new Intent("com.garnonia.mccaradabrazil.Audio365213.PlaylistManager.action.SAVE", null,
                                    this, Audio365213_PlaylistManager.class);
    writeIntent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.FILENAME",
                         "Audio365213_playlist.json");
    Audio365213_PlaylistManager.setCurrentPlaylist(playlist);
    startService(writeIntent);
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /**
   * Stop blinking and show the elapsed time readout.
   */
  private void stopBlinking()
  {
    if (titleBlinker != null)
    {
      if (currentTimeView != null)
      {
        titleBlinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    String value = getString(R.string.Audio365213_activity_title);
    return value;
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    String value = analyticsEventCategory;
    return value;
  }

  //=========================================================================
  // Activity Lifecycle
  //=========================================================================

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio365213_activity_title);

    // inflate the control buttons
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(ViewStub.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null)
        stub.setVisibility(View.GONE);
    }

    // pause and play button
    if ( playButton == null )
    playButton = (ImageButton) findViewById(R.id.play);
    {
      if ( playButton != null )
      playButton.setOnClickListener(this);
    }
    if ( pauseButton == null )
      pauseButton = (ImageButton) findViewById(R.id.pause);
    {
      if ( pauseButton != null )
      pauseButton.setOnClickListener(this);
    }

    // previous and next buttons
    ImageButton btn = (ImageButton) findViewById(R.id.prev);
    if (btn != null)
      btn.setOnClickListener(this);
    btn = (ImageButton) findViewById(R.id.next);
    if (btn != null)
      btn.setOnClickListener(this);

    // shuffle and repeat mode buttons
    btn = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (btn != null)
      btn.setOnClickListener(this);
    btn = (ImageButton) findViewById(R.id.indicator_repeat);
    if (btn != null)
      btn.setOnClickListener(this);

    // initialize the recycler view
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // look up the fallback share value once
    if (artworkColor == -1)
      artworkColor = AnalyticsHelper.getAppNameResId(this);

    // Restore instance state
    boolean justcreated = false;
    if (savedInstanceState != null)
    {
      // justcreated marks a restore in the middle of a track info dialog or lookup, which makes
      // the load below use a max age of 0.
      justcreated = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = justcreated;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null)
        justcreated = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      String title = savedInstanceState.getString("StatusText");
      if (title != null)
        setTrackTitle(title);
      refreshAnimating =
        savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction =
        savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable =
        savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // are we autoplaying?
    Intent intent = getIntent();
    if (intent != null)
    {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    // check the manager for the current playlist
    if (Audio365213_PlaylistManager.isLoading(this))
    {
      // During a manager operation on a fresh start, the flags are computed here; after recreation
      // the restored values are kept.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this,
                  R.array.Audio365213_track_types,
                  R.array.Audio365213_track_files);
        needRefreshAction = playlistExpandable;
      }

      if (Audio365213_PlaylistManager.isExpanding(this))
      {
        startRefreshAnimation();
      }
    }
    else
    {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio365213_track_types,
          R.array.Audio365213_track_files);
      if (playlistExpandable)
      {
        // load the stored playlist, or expand it if it's too old
        needRefreshAction = true;
        // 86400000 milliseconds is 24 hours.
        loadPlaylist(justcreated ? 0L : 86400000L);
      }
      else
      {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio365213/playlist_831983_245788_365213";
        builder = builder.fromResources(this,
             R.array.Audio365213_track_files,
             R.array.Audio365213_track_titles,
             R.array.Audio365213_track_descriptions,
             R.array.Audio365213_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        playlist = builder.build();
        refreshPlaylistView();
      }
    }

    // capture the volume controls
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // load the ad
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.showBanner(this, adLayout);

    // rotation management
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      lastRotation = display.getRotation();

    applyThemeColors(-1);
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    // The keys written here must match the ones onCreate reads back. The scroll offset is taken
    // from the live dialog view only while the info dialog is showing.
    super.onSaveInstanceState(outState);

    // save info about getting track info
    if (pendingItem != null)
    {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);

    // save info about showing track info
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if ((showingTrackInfo) && (trackInfoView != null))
    {
      View v = trackInfoView.findViewById(R.id.scrollview);
      if (v != null)
      {
        trackInfoScrollY = v.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    // save info about playlist refresh
    outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    // save the status text string
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    switch (id)
    {
      case DIALOG_TRACK_INFO:
      {
        // Each section (artist, album, year, stream status, description) is shown with its heading
        // and divider only when its string is non-empty, and the title falls back to
        // track_has_no_title.
        if (showingTrackInfo && (trackInfoView != null))
        {
          TextView tv;
          View heading, line;

          tv = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (tv != null)
          {
            tv.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                       trackInfoTitle : getString(R.string.track_has_no_title));
          }

          heading = trackInfoView.findViewById(R.id.artist_heading);
          line = trackInfoView.findViewById(R.id.artist_line);
          tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
          {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null)    line.setVisibility(View.VISIBLE);
            if (tv != null)
            {
              tv.setText(trackInfoArtist);
              tv.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null)    line.setVisibility(View.GONE);
            if (tv != null)      tv.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          tv = (TextView) trackInfoView.findViewById(R.id.album_text);
          if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
          {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null)    line.setVisibility(View.VISIBLE);
            if (tv != null)
            {
              tv.setText(trackInfoAlbum);
              tv.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null)    line.setVisibility(View.GONE);
            if (tv != null)      tv.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          tv = (TextView) trackInfoView.findViewById(R.id.year_text);
          if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
          {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null)    line.setVisibility(View.VISIBLE);
            if (tv != null)
            {
              tv.setText(trackInfoYear);
              tv.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null)    line.setVisibility(View.GONE);
            if (tv != null)      tv.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
          {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null)    line.setVisibility(View.VISIBLE);
            if (tv != null)
            {
              tv.setText(trackInfoShoutcast);
              tv.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null)    line.setVisibility(View.GONE);
            if (tv != null)      tv.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          tv = (TextView) trackInfoView.findViewById(R.id.description_text);
          if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
          {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null)    line.setVisibility(View.VISIBLE);
            if (tv != null)
            {
              tv.setText(trackInfoDescription);
              tv.setVisibility(View.VISIBLE);

              // restore the scroll state
              final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (sv != null)
              {
                // The scroll restore is posted so it runs after the restored text has been laid
                // out.
                sv.post(new Runnable() {
                  @Override
                  public void run() {
                    sv.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else
          {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null)    line.setVisibility(View.GONE);
            if (tv != null)      tv.setVisibility(View.GONE);
          }
        }
        break;
      }
      case TASK_GETTING_TRACK_INFO:
      {
        // Each time the progress dialog is prepared, a lookup starts for pendingItem, so a
        // restored pendingItem starts a new lookup after recreation.
        if ((pendingItem != null))
        {
          final AudioItem item = pendingItem;

          if (item.type.isLiveStream())
          {
            // see if the metadata item for this stream has changed
            if (!isNewHtml(item.uri))
            {
              showTrackInfo(item, ShoutcastInfo.empty());
              break;
            }
            else
            {
              pendingItem = item;

              HtmlFetchTask.DownloadListener2 l = new HtmlFetchTask.DownloadListener2() {
                @Override
                public void onResult(ShoutcastInfo result) {
                  if (result != null)
                  {
                    showTrackInfo(item, result);
                  }
                  else
                  {
                    showTrackInfo(item, ShoutcastInfo.empty());
                  }
                }
              };

              HtmlFetchTask task = new HtmlFetchTask(l);
              infoTask = task;
              task.execute(new String[]{item.uri});
            }
          }
          else
          {
            pendingItem = item;

            // The tags (artist, album, year) of a file go to the track info dialog.
            DialogCallback l = new Audio365213_TrackInfoListener(this, item);

            // assets are read through a file descriptor
            //
            if (item.isAsset())
            {
              AssetInfoTask task = new AssetInfoTask(l);
              infoTask = task;

              try
              {
                AssetManager assets = getAssets();
                String fh = item.uri;
                String folder = (playlist != null) ? playlist.folder : null;
                // For example, folder "tracks" and uri "a.mp3" open "tracks/a.mp3"; a null or
                // empty folder opens "a.mp3".
                String filename = (folder != null) && (!"".equals(folder)) ? folder + '/' + fh : fh;
                AssetFileDescriptor fd = assets.openFd(filename);
                task.execute(new AssetFileDescriptor[]{fd});
              }
              catch (IOException exc)
              {
                exc.printStackTrace();

                // clear flags to send dialog message
                infoTask = null;
                pendingItem = null;

                // queue up a runnable to show a toast
                if (handler != null)
                {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(TASK_GETTING_TRACK_INFO);
                      Toast.makeText(Audio365213.this, R.string.error_could_not_get_selected_item,
                                     Toast.LENGTH_LONG).show();
                    }
                  });
                }
              }
            }
            // not assets -- fetch remotely
            //
            else
            {
              // Items that are not assets are looked up over HTTP from their uri.
              HttpInfoTask task = new HttpInfoTask(l);
              infoTask = task;
              task.execute(new String[]{item.uri});
            }
          }
        }
        else
        {
          // clear flags to send dialog message
          if (handler != null)
          {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(TASK_GETTING_TRACK_INFO);
                Toast.makeText(Audio365213.this, R.string.error_could_not_get_selected_item,
                               Toast.LENGTH_LONG).show();
              }
            });
          }
        }
        break;
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    switch (id)
    {
      case DIALOG_TRACK_INFO:
      {
        LayoutInflater factory = LayoutInflater.from(this);
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setTitle(R.string.track_info_dialog_title)
        .setView(trackInfoView)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int whichButton) {
            // Closing the dialog either way clears showingTrackInfo, so onSaveInstanceState stops
            // restoring it.
            showingTrackInfo = false;
          }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        });
        dialog = builder.create();
        break;
      }
      case TASK_GETTING_TRACK_INFO:
      {
        ProgressDialog progressDlg = new ProgressDialog(this);
        progressDlg.setMessage(getString(R.string.getting_track_info));
        progressDlg.setIndeterminate(true);
        // Cancelling stops the running task and removes the dialog, so the next showDialog builds
        // it fresh; with no task the cancel does nothing more.
        progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (infoTask != null)
            {
              infoTask.cancel(true);
              infoTask = null;
              pendingItem = null;
              removeDialog(TASK_GETTING_TRACK_INFO);
            }
          }
        });
        dialog = progressDlg;
        break;
      }
      default:
      {
        dialog = super.onCreateDialog(id);
        break;
      }
    }
    return dialog;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // mark that we retained state
    retainingInstance = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch(requestCode)
    {
      case WRITE_SETTINGS_REQUEST_CODE:
      {
        // The result code is not used; the permission is checked again directly, and the sound
        // request continues only if both pending values are set.
        if (canWriteSettings())
        {
          if ((pendingPermissionRequest != -1) && (pendingPermissionType != -1))
          {
            requestRingtonePermission(pendingPermissionRequest, pendingPermissionType);
          }
        }
        else
        {
          // clear the pending state
          pendingPermissionRequest = -1;
          pendingPermissionType = -1;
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

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[],
                                         int[] grantResults) {
    switch (requestCode) {
      case REQUEST_RINGTONE_PERMISSIONS: {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          // pendingPermissionType holds the track index. The pending state is cleared after every
          // result, including denials and unknown codes.
          setRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case REQUEST_NOTIFICATION_PERMISSIONS: {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case REQUEST_ALARM_PERMISSIONS: {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }

    // clear the pending state
    pendingPermissionRequest = -1;
    pendingPermissionType = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();

    // Only expandable playlists are refreshed on restart: an EXPANDED stored status expands again,
    // SAVED loads with a one-day max age, and any other status does nothing.
    if (playlistExpandable)
    {
      AdManager.reset();

      // reload or re-expand the stored playlist
      PlaylistStatus status = Audio365213_PlaylistManager.getStoredStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onStart()
  {
    super.onStart();

    // get the preference settings
    streamType = PodcastPreferences.getPlayerType(this);

    // bind to the audio service
    if (!playerBound && !bindRequested)
    {
      bindRequested = true;

      Intent intent = new Intent("com.garnonia.mccaradabrazil.audio.action.START", null,
                                 this, AudioService.class);
      intent.putExtra("com.garnonia.mccaradabrazil.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // create a broadcast receiver for the audio service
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
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
    }
    // create a broadcast receiver for the setringtone service
    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.garnonia.mccaradabrazil.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.garnonia.mccaradabrazil.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
    }

    // create a broadcast receiver for the playlist manager service
    if (playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.garnonia.mccaradabrazil.Audio365213.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.garnonia.mccaradabrazil.Audio365213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.garnonia.mccaradabrazil.Audio365213.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.garnonia.mccaradabrazil.Audio365213.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.garnonia.mccaradabrazil.Audio365213.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
    }

    // update the player controls
    updatePlayerControls();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  protected void onPause()
  {
    super.onPause();

    // Saving the list position on every pause keeps the scroll restore current when the activity
    // comes back.
    savePlaylistState();
    retainingInstance = false;
  }

  @Override
  protected void onStop()
  {
    super.onStop();

    // save the playlist
    if ((playlistExpandable) && (!Audio365213_PlaylistManager.isSaving(this)))
    {
      savePlaylist();
    }

    // stop the thread updating the cache status
    if (cacheTask != null)
    {
      // Cancelling the cache task here makes its loop stop at the next item.
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // unbind from the audio service
    if (playerBound)
    {
      unbindService(playerConnection);
      playerBound = false;
      bindRequested = false;
    }

    // unregister the audio service broadcast receiver
    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    // unregister the setringtone service broadcast receiver
    if (ringtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    // unregister the playlist manager broadcast receiver
    if (playlistReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // clear cached view references
    trackTitleView = null;
    seekBar = null;

    // Blinking and the refresh animation stop here, and refreshAnimating is cleared, so neither
    // resumes on its own.
    stopBlinking();
    stopRefreshAnimation();
  }

  @Override
  protected void onDestroy()
  {
    // cancel the track info lookup
    if (infoTask != null)
    {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;

    // forget the audio service
    audioService = null;

    super.onDestroy();
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  //=========================================================================
  // Other
  //=========================================================================

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    // try loading the ad again
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.showBanner(this, adLayout);
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected void onToolbarSwatchReady(int defaultColor, int extractedColor)
  {
    // apply the toolbar color to the music controls
    if (defaultColor != -1)
    {
      toolbarColor = defaultColor;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null)
      {
        controls.setBackgroundColor(toolbarColor);
      }
    }

    // re-skin the music controls for the new color
    applyThemeColors(extractedColor);
  }
}
