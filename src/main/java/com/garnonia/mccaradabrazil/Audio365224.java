/*
 * Shows one audio playlist as a list with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback by sending start intents to a bound AudioService. The activity
 * listens to the service's local broadcasts to update the seek bar, the times, the title and the
 * row states. The shown playlist either comes straight from resource arrays or is loaded and
 * expanded by the Audio365224_PlaylistManager service. That service hands the result back through
 * its static loaded-playlist slot and signals it with PLAYLIST_LOADED or PLAYLIST_EXPANDED
 * broadcasts. Shuffle and repeat modes persist in a named preferences file, and the `playlist` and
 * `audioService` fields are shared by every handler. onStart binds the service and registers the
 * receivers, and onStop saves the playlist, unbinds and unregisters them.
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

import com.garnonia.mccaradabrazil.AudioService.PlaybackState;
import com.garnonia.mccaradabrazil.CacheItem.CacheState;
import com.garnonia.mccaradabrazil.Playlist.PlaylistSource;
import com.garnonia.mccaradabrazil.Playlist.RepeatMode;
import com.garnonia.mccaradabrazil.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for every control button it wires up in onCreate, and as both the
 * item-click listener and the context-menu creator of its PlaylistAdapter, which is why
 * updateListAdapter passes `this` three times to the adapter's constructor.
 */
public class Audio365224 extends AndromoActivity
    implements 
        View.OnClickListener, 
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuCreator
{
    /**
     * Registered on the local broadcast manager in onStart and removed in onStop, listening for
     * the two SetRingtoneService result actions that follow a setSound request.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver 
    {

        @Override 
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();
            
            if ("com.garnonia.mccaradabrazil.SetRingtoneService.RINGTONE_SET".equals(action)) 
            {

            } 

            else if ("com.garnonia.mccaradabrazil.SetRingtoneService.ERROR".equals(action)) 
            {
                
            }
        }
    }

    
    /**
     * Handles results of the playlist manager service. LOADED and EXPANDED both adopt the playlist
     * left in the manager's static slot, NOT_LOADED falls back to expanding from resources, and an
     * ERROR whose status is ERROR_EXPANDING only stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver 
    {
        @Override 
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();
            
            if ("com.garnonia.mccaradabrazil.Audio365224.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) 
            {
                // Decided before `playlist` is replaced, because the check compares the service's
                // playlist with the one shown until now. Pushing is skipped when no service is
                // bound, or when the service holds a different playlist, so playback started
                // elsewhere is left alone. When the service has no playlist at all, sync stays
                // true.
                boolean sync = true;
                
                if (audioService == null || 
                    (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) 
                {
                    sync = false;
                }
                
                // Read before the swap, so the modes the user had chosen carry over to the loaded
                // playlist instead of whatever modes were stored with it.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The manager service leaves its result in a static slot that this activity also
                // fills in expandPlaylist and savePlaylist. When the slot is null, nothing on
                // screen changes.
                Playlist loadedPlaylist = Audio365224_PlaylistManager.getLoadedPlaylist();
                
                if (loadedPlaylist != null) 
                {
                    playlist = loadedPlaylist;
                    
                    // copy repeat and shuffle modes to the new playlist 
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    // syncPlaylist moves the new playlist's current index onto the track the
                    // service is playing and copies the player state, before the list is redrawn
                    // with that index.
                    syncPlaylist(playlist);
                    updateListAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    
                    // Only this branch saves right away, since the expand request sent by
                    // expandPlaylist already asks the manager to save after expanding.
                    savePlaylist();
                    
                    if (sync) 
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // Redraws the seek bar, the times, the title and the buttons for the adopted
                    // playlist. The time blink is then restarted when the service sits paused on
                    // this playlist.
                    refreshPlaybackUi();
                    
                    if (audioService != null &&
                        isPlayingCurrentPlaylist() &&
                        audioService.getState() == PlaybackState.Paused) 
                    {
                        if (blinkTimer != null) 
                        {
                            blinkTimer.start();
                        }
                    }
                }
            } 
            
            else if ("com.garnonia.mccaradabrazil.Audio365224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) 
            {
                // A playlist with no usable saved copy is rebuilt from the resource arrays. Its
                // result comes back later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } 

            else if ("com.garnonia.mccaradabrazil.Audio365224.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) 
            {
                // Same adoption steps as PLAYLIST_LOADED but without saving or redrawing the
                // playback controls. The refresh spinner is collapsed whether or not a playlist
                // arrived.
                boolean sync = true;
                
                if (audioService == null || 
                    (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) 
                {
                    sync = false;
                }
                
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio365224_PlaylistManager.getLoadedPlaylist();
                
                if (loadedPlaylist != null) 
                {
                    playlist = loadedPlaylist;
                    
                    // copy repeat and shuffle modes to the new playlist 
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    syncPlaylist(playlist);
                    updateListAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
    
                    if (sync) 
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                
                hideRefreshAction();
            } 
            
            else if ("com.garnonia.mccaradabrazil.Audio365224.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) 
            {

            } 

            else if ("com.garnonia.mccaradabrazil.Audio365224.PlaylistManager.broadcast.ERROR".equals(action)) 
            {
                // The status travels as an enum name. valueOf throws IllegalArgumentException on a
                // name that PlaylistStatus does not define, and only ERROR_EXPANDING changes
                // anything here.
                String status = intent.getStringExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.STATUS");
                    
                if (status != null) 
                {
                    PlaylistStatus statusId = PlaylistStatus.valueOf(status);
                    
                    switch (statusId) 
                    {
                        case ERROR_EXPANDING: 
                        {
                            hideRefreshAction();
                            break;
                        }
                            
                        default: 
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    
    /**
     * Updates the controls from AudioService broadcasts. Every broadcast is dropped unless the
     * shown playlist is the one loaded in the service, so playback of another playlist never
     * changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver 
    {
        @Override 
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();
            
            if (!isPlayingCurrentPlaylist()) 
            {
                return;
            }
            
            if ("com.garnonia.mccaradabrazil.broadcast.STATE_CHANGED".equals(action)) 
            {
                String stateName = intent.getStringExtra("com.garnonia.mccaradabrazil.extra.STATE");
                intent.getIntExtra("com.garnonia.mccaradabrazil.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name. Enum.valueOf throws
                // NullPointerException on a missing extra and IllegalArgumentException on an
                // unknown name.
                PlaybackState state = PlaybackState.valueOf(stateName);
                
                switch (state) 
                {
                    // Paused shows the play button and starts blinking the current time. The blink
                    // is stopped again by Preparing, Playing or Stopped.
                    case Paused: 
                    {
                        updatePlayPauseButtons(false);
                        
                        if (blinkTimer != null) 
                        {
                            blinkTimer.start();
                        }

                        break;
                    }

                    // A new track is being prepared, so its title is taken from the service and
                    // the position is reset to 0:00 before any POSITION_CHANGED arrives.
                    case Preparing:
                    {
                        if (audioService != null) 
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        
                        if (seekBar != null) 
                        {
                            seekBar.setProgress(0);
                        }
                        
                        setCurrentTime("0:00"); 
                        
                        break;
                    }
                        
                    case Playing:
                    {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        
                        break;
                    }
                        
                    // Playback has ended, so the position is reset and the play button is shown.
                    case Stopped:
                    {
                        // reset the seek bar
                        if (seekBar == null) 
                        {
                            // onStop clears the cached seekBar, so it is looked up again here in
                            // case a Stopped broadcast arrives before refreshPlaybackUi has run.
                            seekBar = (SeekBar) findViewById(com.garnonia.mccaradabrazil.R.id.seekbar);
                        }
        
                        if (seekBar != null) 
                        {
                            seekBar.setProgress(0);
                        }
        
                        setCurrentTime("0:00"); 
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        
                        // clear any title other than "No track"
                        if (statusText != null && !statusText.equals(getString(com.garnonia.mccaradabrazil.R.string.no_track))) 
                        {
                            setTrackTitle("");
                        }
                        
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }
                
                // refresh the track list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                
                if (adapter != null) 
                {
                    adapter.notifyDataSetChanged();
                }
            } 

            else if ("com.garnonia.mccaradabrazil.broadcast.POSITION_CHANGED".equals(action)) 
            {
                // The position is in the same unit as AudioService.getDuration, which
                // refreshPlaybackUi uses as the seek bar's maximum. TimeFormatter turns it into
                // the label text.
                if (seekBar != null) 
                {
                    int position = intent.getIntExtra("com.garnonia.mccaradabrazil.extra.SEEK_POSITION", 0);
                    
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } 

            else if ("com.garnonia.mccaradabrazil.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) 
            {
                String nowPlaying = intent.getStringExtra("com.garnonia.mccaradabrazil.extra.NOW_PLAYING_TEXT");
                
                // An empty or missing text falls back to the "No track" string, so the title view
                // never stays blank because of this broadcast.
                if (nowPlaying == null || nowPlaying.length() == 0) 
                {
                    nowPlaying = getString(com.garnonia.mccaradabrazil.R.string.no_track);
                } 
                
                else if (audioService != null) 
                {
                    // if the service is stopped and any title other than 
                    // "No track" is shown, clear the title
                    PlaybackState state = audioService.getState();
                    
                    if (state == PlaybackState.Stopped && (statusText != null && !statusText.equals(getString(com.garnonia.mccaradabrazil.R.string.no_track)))) 
                    {
                        nowPlaying = "";
                    }
                }
                
                setTrackTitle(nowPlaying);
            } 

            else if ("com.garnonia.mccaradabrazil.broadcast.TRACK_CHANGED".equals(action)) 
            {
                
            } 

            else if ("com.garnonia.mccaradabrazil.broadcast.ERROR".equals(action)) 
            {
                // A service error replaces the track title with its message. A broadcast without a
                // message leaves the title as it was.
                String message = intent.getStringExtra("com.garnonia.mccaradabrazil.extra.ERROR_MESSAGE");
                
                if (message != null) 
                {
                    setTrackTitle(message);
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
     * Builds the share text for a track as the title followed by the non-empty artist, album and
     * year in parentheses, separated by commas. Remote items also get their uri appended. For
     * example, title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". With only
     * the album "B" set, the result is "Song (B)".
     */
    private String describeNowPlaying(AudioItem item) 
    {
        String nowPlaying = "";
        
        if (item != null && item.title != null && item.title.length() > 0) 
        {
            boolean hasArtist = false;
            boolean hasAlbum = false;
            boolean hasYear = false;
            nowPlaying = item.title;
            
            if (item.artist != null && item.artist.length() > 0) 
            {
                hasArtist = true;
            }
            
            if (item.album != null && item.album.length() > 0) 
            {
                hasAlbum = true;
            }
            
            if (item.year != null && item.year.length() > 0) 
            {
                hasYear = true;
            }
            
            if (hasArtist || hasAlbum || hasYear) 
            {
                nowPlaying += " (";
                
                if (hasArtist) 
                {
                    nowPlaying += item.artist;
                    
                    if (hasAlbum) 
                    {
                        nowPlaying += ", " + item.album;
                    }
                    
                    if (hasYear) 
                    {
                        nowPlaying += ", " + item.year;
                    }
                } 
                
                else if (hasAlbum) 
                {
                    nowPlaying += item.album;
                    
                    if (hasYear) 
                    {
                        nowPlaying += ", " + item.year;
                    }
                } 
                
                else if (hasYear) 
                {
                    nowPlaying += item.year;
                }
                
                nowPlaying += ")";
            }

            // For remote items the address is part of the shared text, so a reader can open the
            // stream. A space separates it from the title part.
            if (item.isRemote()) 
            {
                if (nowPlaying.length() > 0) 
                {
                    nowPlaying += " ";
                }

                nowPlaying += item.uri;
            }
        }

        else if (item != null && item.uri != null && item.uri.length() > 0) 
        {
            nowPlaying = item.uri;
        }

        // The result is always wrapped in the listening_to format string, so callers get a
        // non-empty sentence even when nowPlaying was "".
        nowPlaying = getString(com.garnonia.mccaradabrazil.R.string.listening_to, nowPlaying);
        
        return nowPlaying;
    }


    /**
     * Sets a track as a ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE is
     * granted. The type (1 to 3) and the track position are parked in pendingRequestCode and
     * pendingPermissionCode first, because a permission prompt ends in onRequestPermissionsResult
     * or onActivityResult, which read them back. Every path that ends the attempt resets both
     * fields to -1.
     */
    private void setSoundWithPermission(int type, int position) 
    {
        pendingRequestCode = type;
        pendingPermissionCode = position;
        
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) 
        {
            // When the user has already denied once, an explanation dialog runs first. OK asks
            // again with the type as the request code, while Cancel, any other button or backing
            // out drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
            {
                showConfirmDialog(getString(com.garnonia.mccaradabrazil.R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) 
                    {
                        switch (id) 
                        {
                            case DialogInterface.BUTTON_POSITIVE: 
                            {
                                ActivityCompat.requestPermissions(Audio365224.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            
                            case DialogInterface.BUTTON_NEGATIVE: 
                            {
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                                break;
                            }

                            default: 
                            {
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                                break;
                            }
                        }
                    }
                }
                
                , new DialogInterface.OnCancelListener() 
                {
                    @Override 
                    public void onCancel(DialogInterface dialog) 
                    {
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                    }
                });
                
                return;
            } 
            
            // The request code is the type itself (1, 2 or 3), which onRequestPermissionsResult
            // maps back to a RingtoneManager type.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
     
        // Permission is already held, so the sound is set now. Types map 1 to TYPE_RINGTONE, 2 to
        // TYPE_NOTIFICATION and 3 to TYPE_ALARM, and any other value does nothing.
        switch (type) 
        {
            case PENDING_REQUEST_SET_RINGTONE: 
            { 
                setSound(position, RingtoneManager.TYPE_RINGTONE); 
                break; 
            }
            case PENDING_REQUEST_SET_NOTIFICATION: 
            { 
                setSound(position, RingtoneManager.TYPE_NOTIFICATION); 
                break; 
            }
            case PENDING_REQUEST_SET_ALARM: 
            { 
                setSound(position, RingtoneManager.TYPE_ALARM); 
                break; 
            }
            default:
            {
                break;
            }
        }
        
        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }


    /**
     * Asks the playlist manager service to read the saved playlist file. The age is passed through
     * as the maximum-age extra: onCreate passes 0 while track info is being restored and one day
     * otherwise, and onRestart passes one day. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long age) 
    {
        Intent intent = new Intent("com.garnonia.mccaradabrazil.Audio365224.PlaylistManager.action.LOAD", null, this, Audio365224_PlaylistManager.class);
                
        intent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.FILENAME", "Audio365224_playlist.json");
        intent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(intent);
    }


    /**
     * Receives the end of a track-info lookup, possibly off the main thread, so the UI work is
     * posted to the main-thread handler. It drops the lookup state, removes the progress dialog 3,
     * and fills the fields that onPrepareDialog reads for dialog 2. It then shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo audioResult) 
    {
        trackInfoTask = null;
        trackInfoItem = null;
        
        if (handler != null) 
        {
            handler.post(new Runnable() 
            {
                @Override
                public final void run() 
                {
                    String title = null;
                    String shoutcast = "";
                    
                    removeDialog(3);
                    
                    // A null result, or one identical (==) to ShoutcastInfo.empty(), shows only the
                    // item title.
                    if (audioResult == null || audioResult == ShoutcastInfo.empty()) 
                    {
                        title = item.title;
                    } 
                    
                    else 
                    {
                        String newline = System.getProperty("line.separator");
                        
                        // With a stream title, it goes two line breaks below the item title. For
                        // example, "Radio" and "Song" give "Radio", a blank line, then "Song". An
                        // empty stream title leaves the item title alone.
                        title = audioResult.getTitle().length() > 0 ? item.title + newline + newline + audioResult.getTitle() : item.title;
                        // Five lines: online or offline depending on whether status is non-zero,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, each from its own format string.
                        shoutcast = getString(audioResult.status != 0 ? com.garnonia.mccaradabrazil.R.string.metadata_status_online : com.garnonia.mccaradabrazil.R.string.metadata_status_offline) + newline
                                + getString(com.garnonia.mccaradabrazil.R.string.metadata_current_listeners, audioResult.currentListeners, audioResult.uniqueListeners) + newline
                                + getString(com.garnonia.mccaradabrazil.R.string.metadata_peak_listeners, audioResult.peakListeners) + newline
                                + getString(com.garnonia.mccaradabrazil.R.string.metadata_max_listeners, audioResult.maxListeners) + newline
                                + getString(com.garnonia.mccaradabrazil.R.string.metadata_bitrate, audioResult.bitrate);
                    }
                    
                    // Artist, album and year are cleared so that values from an earlier lookup are
                    // never shown with this item. The scroll offset returns to the top for the new
                    // text.
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
        
                    // show the track info in a dialog
                    showingTrackInfo = true;
                    // showingTrackInfo must be set before showDialog, because onPrepareDialog
                    // fills dialog 2 only while this flag is true.
                    showDialog(2);
                    hasNewTrackInfoHtml(item.uri);
                }
            });
        }
    }


    /**
     * The lookup is over: no task to cancel and no item to resume after a recreation.
     */
    void clearTrackInfo() 
    {
        trackInfoTask = null;
        trackInfoItem = null;
    }


    /**
     * New fields are shown from the top of the dialog.
     */
    void updateTrackInfoFields() 
    {
        trackInfoScrollY = 0;
    }


    /**
     * Nothing to do: onPrepareDialog fills dialog 2 from the fields when it is shown.
     */
    void prepareTrackInfoDialog() 
    {
    }


    /**
     * True when the uri is non-null and differs from lastTrackInfoHtml. onPrepareDialog uses it to
     * decide whether a live stream needs a fresh lookup. A null uri counts as not new, so the
     * cached, empty info is shown instead.
     */
    private boolean hasNewTrackInfoHtml(String html) 
    {
        return html != null && !html.equals(lastTrackInfoHtml);
    }


    /**
     * Needs a bound cache service, which maps the cache file name to a local path before the
     * existence check. A null or empty name, or no bound service, yields false.
     */
    private boolean customFileExists(String path) 
    {
        return audioCacheService != null && path != null && path.length() > 0 
            && new File(audioCacheService.getLocalPath(path)).exists();
    }
    
    
    /**
     * SHUFFLE only retints the current icon with the active color. SEQUENTIAL and any other mode
     * reset the icon to the shuffle drawable and tint it inactive. A missing view is skipped
     * silently.
     */
    private void updateShuffleIndicator(ShuffleMode shuffle) 
    {
        ImageButton shuffleButton = (ImageButton) findViewById(com.garnonia.mccaradabrazil.R.id.indicator_shuffle);
        
        if (shuffleButton != null) 
        {
            switch (shuffle) 
            {
                case SHUFFLE: 
                {
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
   
                case SEQUENTIAL:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(com.garnonia.mccaradabrazil.R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: 
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(com.garnonia.mccaradabrazil.R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
        }
    }
    
    
    /**
     * Applies the mode to both the shown playlist and the service's playlist, updates the
     * indicator, and stores the mode name under PLAYLIST_MODE, where getShuffleMode reads it back.
     * Switching to SEQUENTIAL only records the mode; the order an earlier shuffle produced is not
     * restored here.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toast) 
    {
        Playlist playlistToUpdate = playlist;
        
        if (playlistToUpdate != null) 
        {
            playlist.shuffleMode = shuffleMode;
            
            // The shown list is reshuffled at once and redrawn, so the rows appear in the new
            // order.
            if (shuffleMode == ShuffleMode.SHUFFLE) 
            {
                playlist.shuffle();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        
        playlistToUpdate = (audioService == null) ? null : audioService.getPlaylist();
        
        if (playlistToUpdate != null) 
        {
            playlistToUpdate.shuffleMode = shuffleMode;
            
            if (shuffleMode == ShuffleMode.SHUFFLE) 
            {
                // After the local shuffle, the service playlist is shuffled only when its order
                // differs from the shown one. So when both fields point at one object, as after
                // onServiceConnected adopts the service's playlist, it is not shuffled twice. With
                // no local playlist it is always shuffled.
                boolean shuffleIt = playlist == null ? true : !playlistToUpdate.hasSameOrder(playlist);
                
                if (shuffleIt) 
                {
                    playlistToUpdate.shuffle();
                }
            }
        }
        
        updateShuffleIndicator(shuffleMode);
       
        SharedPreferences settings = getPreferences4();
        
        if (settings != null) 
        {
            SharedPreferences.Editor editor = settings.edit();
            
            if (editor != null) 
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // A null or empty toast text, as the options menu passes, changes the mode without a
        // message.
        if (toast != null && toast.length() > 0) 
        {
            showToast(toast);
        }
    }
    

    /**
     * ALL_TRACKS and ONE_TRACK are tinted with the active color, and ONE_TRACK also gets the
     * repeat-one drawable. OFF and any other mode show the plain repeat icon in the inactive
     * color.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) 
    {
        ImageView repeatButton = (ImageView) findViewById(com.garnonia.mccaradabrazil.R.id.indicator_repeat);
        
        if (repeatButton != null) 
        {
            switch (repeatMode) 
            {
                case ALL_TRACKS: 
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(com.garnonia.mccaradabrazil.R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, com.garnonia.mccaradabrazil.R.attr.colorPrimary));

                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
   
                case ONE_TRACK: 
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(com.garnonia.mccaradabrazil.R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
   
                case OFF: 
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(com.garnonia.mccaradabrazil.R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: 
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(com.garnonia.mccaradabrazil.R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
        }
    }


    /**
     * Sets the mode on the service and on the shown playlist, then updates the indicator. The name
     * is stored under REPEAT_MODE in the same preferences file that getRepeatMode reads first, so
     * the stored value is what later reads return.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toast) 
    {
        if (audioService != null) 
        {
            audioService.setRepeatMode(repeatMode);
        }
        
        if (playlist != null) 
        {
            playlist.repeatMode = repeatMode;
        }
        
        updateRepeatIndicator(repeatMode);
        SharedPreferences settings = getPreferences4();
        
        if (settings != null) 
        {
            SharedPreferences.Editor editor = settings.edit();
            
            if (editor != null) 
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) 
        {
            showToast(toast);
        }
    }


    /**
     * The same click listener serves both buttons, so it must switch on the button id. The cancel
     * listener covers dismissal by back or by touching outside, where no button id is delivered.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) 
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
     * Exactly one of play and pause is visible. Pause shows only when the caller reports playback
     * and the shown playlist is the one in the service; every other case shows play. Both views
     * are looked up lazily and cached in their fields.
     */
    private void updatePlayPauseButtons(boolean fromPlayButton) 
    {
        boolean playing = false;
        
        if (fromPlayButton) 
        {
            playing = true;
        }
        
        if (playing && isPlayingCurrentPlaylist()) 
        {
            if (playButton == null) 
            {
                playButton = (ImageButton) findViewById(com.garnonia.mccaradabrazil.R.id.play);
            }
            
            if (playButton != null) 
            {
                playButton.setVisibility(View.GONE);
            }
        } 
        
        else 
        {
            if (playButton == null) 
            {
                playButton = (ImageButton) findViewById(com.garnonia.mccaradabrazil.R.id.play);
            }
            
            if (playButton != null) 
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (playing && isPlayingCurrentPlaylist()) 
        {
            if (pauseButton == null) 
            {
                pauseButton = (ImageButton) findViewById(com.garnonia.mccaradabrazil.R.id.pause);
            }
            
            if (pauseButton != null) 
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } 
        
        else 
        {
            if (pauseButton == null) 
            {
                pauseButton = (ImageButton) findViewById(com.garnonia.mccaradabrazil.R.id.pause);
            }
            
            if (pauseButton != null) 
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    
    /**
     * Android has no runtime prompt for changing system settings, so after the explanation dialog
     * this opens the system screen for this package with request code
     * PENDING_PERMISSION_REQUEST_WRITE_SETTINGS. onActivityResult resumes the request from the
     * parked type and position. Declining or cancelling the dialog clears them.
     */
    private void requestWriteSettingsPermission(int type, int position) 
    {
        pendingRequestCode = type;
        pendingPermissionCode = position;
        
        showConfirmDialog(getString(com.garnonia.mccaradabrazil.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() 
        {
            @Override
            public final void onClick(DialogInterface dialog, int id) 
            {
                switch (id) 
                {
                    case DialogInterface.BUTTON_POSITIVE: 
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        
                        intent.setData(Uri.parse("package:com.garnonia.mccaradabrazil"));
                        startActivityForResult(intent, PENDING_PERMISSION_REQUEST_WRITE_SETTINGS);
                        
                        break;
                    }
                    
                    case DialogInterface.BUTTON_NEGATIVE: 
                    {
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                        
                        break;
                    }
                    
                    default: 
                    {
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                        break;
                    }
                }
            }
        }
        
        , new DialogInterface.OnCancelListener() 
        {
            @Override 
            public void onCancel(DialogInterface dialog) 
            {
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }
        });
    }


    /**
     * One Toast is created lazily and reused, so repeated taps replace the message instead of
     * queueing more toasts. Empty or null text is ignored.
     */
    private void showToast(String text) 
    {
        if (text != null && text.length() > 0) 
        {
            if (toast == null) 
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            
            if (toast != null) 
            {
                toast.setText(text);
                toast.show();
            }
        }
    }


    /**
     * Sets activeColor from the swatch, or from the toolbar theme's text color when the swatch is
     * -1. inactiveColor is then the theme's secondary text color for that active color, or equal
     * to activeColor when no toolbar theme attribute exists. The result is applied to the play,
     * pause, previous and next buttons and to the title and time texts, while the shuffle and
     * repeat indicators get the inactive color.
     */
    private void applyToolbarColor(int swatchColor) 
    {
        // -1 means no swatch color; derive the active color from the toolbar theme
        if (swatchColor != -1) 
        {
            activeColor = swatchColor;
        } 
        
        else 
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, com.garnonia.mccaradabrazil.R.attr.toolbar_theme);
            
            if (toolbarTheme != 0) 
            {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                swatchColor = activeColor;
                activeColor = swatchColor;
            }
        }
        
        inactiveColor = activeColor;
        
        // blend the toolbar color with the active color for the inactive indicators
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, com.garnonia.mccaradabrazil.R.attr.toolbar_theme);

        if (toolbarTheme != 0) 
        {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }
        
        ImageView imageView = (ImageView) findViewById(com.garnonia.mccaradabrazil.R.id.play);
        
        if (imageView != null) 
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        imageView = (ImageView) findViewById(com.garnonia.mccaradabrazil.R.id.pause);
        
        if (imageView != null) 
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView textView = (TextView) findViewById(com.garnonia.mccaradabrazil.R.id.track_title);
        
        if (textView != null) 
        {
            textView.setTextColor(activeColor);
        }
        
        textView = (TextView) findViewById(com.garnonia.mccaradabrazil.R.id.time_current);
        
        if (textView != null) 
        {
            textView.setTextColor(activeColor);
        }
        
        imageView = (ImageView) findViewById(com.garnonia.mccaradabrazil.R.id.prev);
        
        if (imageView != null) 
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        imageView = (ImageView) findViewById(com.garnonia.mccaradabrazil.R.id.next);
        
        if (imageView != null) 
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        imageView = (ImageView) findViewById(com.garnonia.mccaradabrazil.R.id.indicator_shuffle);
        
        if (imageView != null) 
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        
        imageView = (ImageView) findViewById(com.garnonia.mccaradabrazil.R.id.indicator_repeat);
        
        if (imageView != null) 
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        
        textView = (TextView) findViewById(com.garnonia.mccaradabrazil.R.id.time_total);
        
        if (textView != null) 
        {
            textView.setTextColor(activeColor);
        }
    }


    /**
     * RecyclerView.NO_POSITION and other negative positions come from rows no longer bound to an
     * item, so they are ignored.
     */
    @Override
    public void onItemClick(int position) 
    {
        if (position < 0) 
        {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }


    /**
     * Encodes each action in the menu item's group id and the track position in its item id, which
     * onContextItemSelected decodes again. Groups used here: 6 for track info, 1 to 3 for the
     * sound types, and 4 for share. An invalid position or a missing playlist adds nothing, and
     * the ringtone entry also needs telephony.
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
                menu.add(6, position, 0, com.garnonia.mccaradabrazil.R.string.audio_context_menu_track_info);
            } 
            
            else 
            {
                menu.setHeaderTitle(com.garnonia.mccaradabrazil.R.string.audio_context_menu_title);
            }
            
            if (ringtoneMenuEnabled && hasTelephony()) 
            {
                menu.add(PENDING_REQUEST_SET_RINGTONE, position, 0, com.garnonia.mccaradabrazil.R.string.audio_context_menu_ringtone);
            }
            
            if (notificationMenuEnabled) 
            {
                menu.add(PENDING_REQUEST_SET_NOTIFICATION, position, 0, com.garnonia.mccaradabrazil.R.string.audio_context_menu_notification_sound);
            }
            
            if (alarmMenuEnabled) 
            {
                menu.add(PENDING_REQUEST_SET_ALARM, position, 0, com.garnonia.mccaradabrazil.R.string.audio_context_menu_alarm_sound);
            }
            
            if (shareMenuEnabled) 
            {
                menu.add(4, position, 0, com.garnonia.mccaradabrazil.R.string.audio_context_menu_share);
            }
        }
    }


    @Override 
    protected String getActivityTitleForAnalytics() 
    {
        return getString(com.garnonia.mccaradabrazil.R.string.Audio365224_activity_title);
    }


    @Override 
    protected String getActivityTypeForAnalytics() 
    {
        return "Audio";
    }


    @Override 
    public String[] getParentClassNamesArray() 
    {
        return getResources().getStringArray(com.garnonia.mccaradabrazil.R.array.activity_000_classes);
    }
    
    
    @Override 
    protected boolean isDetailActivity() 
    {
        return false;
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
    protected boolean isParentReachable() 
    {
        return activityHelper.isReachable(this, "material");
    }


    /**
     * Only the write-settings screen is handled. If the permission is now held and both parked
     * values are set, the sound request continues with the storage check. Otherwise the parked
     * values are dropped. The result always reaches the base class as well.
     */
    @Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        switch (requestCode) 
        {
            case PENDING_PERMISSION_REQUEST_WRITE_SETTINGS: 
            {
                if (canWriteSettings()) 
                {
                    if (pendingRequestCode != -1 && pendingPermissionCode != -1) 
                    {
                        setSoundWithPermission(pendingRequestCode, pendingPermissionCode);
                    }
                } 
                
                else 
                {
                    pendingRequestCode = -1;
                    pendingPermissionCode = -1;
                }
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
     * Routes the control buttons. Play, pause and stop become start intents for the service.
     * Previous and next move the service when the shown playlist is loaded there; otherwise they
     * only move the local current index, so a later play starts from there. The two indicators
     * cycle the shuffle and repeat modes.
     */
    @Override
    public void onClick(View v) 
    {
        if (v == null) 
        {
            return;
        }
        
        int viewId = v.getId();
        
        if (viewId == com.garnonia.mccaradabrazil.R.id.play) 
        {
            if (audioService != null) 
            {
                // The shown playlist is pushed before each play, so the service plays this list
                // even if another playlist was loaded in it. The play intent carries the current
                // index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                
                playIntent.putExtra("com.garnonia.mccaradabrazil.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.garnonia.mccaradabrazil.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } 

        else if (viewId == com.garnonia.mccaradabrazil.R.id.pause) 
        {
            if (audioService != null) 
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } 

        else if (viewId == com.garnonia.mccaradabrazil.R.id.stop) 
        {
            if (audioService != null) 
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } 

        else if (viewId == com.garnonia.mccaradabrazil.R.id.prev) 
        {
            // isPlayingCurrentPlaylist also guarantees that audioService is non-null before its
            // actions are read.
            if (isPlayingCurrentPlaylist()) 
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
                Toast.makeText(this, com.garnonia.mccaradabrazil.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } 

        else if (viewId == com.garnonia.mccaradabrazil.R.id.next) 
        {
            if (isPlayingCurrentPlaylist()) 
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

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
                Toast.makeText(this, com.garnonia.mccaradabrazil.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } 

        else if (viewId == com.garnonia.mccaradabrazil.R.id.indicator_shuffle) 
        {
            ShuffleMode shuffle = getShuffleMode();
            // The message describes the new state, so it is chosen from the old one: SEQUENTIAL
            // becomes SHUFFLE with "shuffle is on", and any other mode becomes SEQUENTIAL with
            // "shuffle is off".
            String toast = shuffle == ShuffleMode.SEQUENTIAL ? getString(com.garnonia.mccaradabrazil.R.string.audio_shuffle_is_on) : getString(com.garnonia.mccaradabrazil.R.string.audio_shuffle_is_off);
            
            shuffle = shuffle == ShuffleMode.SEQUENTIAL ? ShuffleMode.SHUFFLE : ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffle, toast);
        } 

        else if (viewId == com.garnonia.mccaradabrazil.R.id.indicator_repeat) 
        {
            RepeatMode repeat = getRepeatMode();
            
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
            // with a toast naming each step.
            switch (repeat) 
            {
                case OFF: 
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(com.garnonia.mccaradabrazil.R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: 
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(com.garnonia.mccaradabrazil.R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: 
                {
                    setRepeatMode(RepeatMode.OFF, getString(com.garnonia.mccaradabrazil.R.string.repeat_is_off));
                    break;
                }
                default:
                {
                    break;
                }
            }
        }
    }


    /**
     * Decodes the context menu item: the item id is the track position and the group id the
     * action. Each handled group returns true even when its preconditions fail, so the selection
     * never falls through to the base class. An item id of -1 and unknown groups go to the base
     * class instead.
     */
    @Override 
    public boolean onContextItemSelected(MenuItem item) 
    {
        Intent intent = null;
        String nowPlaying = "";
        int position = item.getItemId();
        
        if (position == -1) 
        {
            return super.onContextItemSelected(item);
        }
        
        int type = item.getGroupId();
        
        switch (type) 
        {
            // Track info only records the item and opens progress dialog 3. The lookup itself
            // starts in onPrepareDialog, which reads trackInfoItem.
            case 6: 
            {
                if (playlist != null) 
                {
                    AudioItem audioItem = playlist.getItem(position);
                    
                    if (audioItem != null) 
                    {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                
                return true;
            }
            
            // The sound entries first check the system write-settings permission (API 23 and up),
            // then storage access in setSoundWithPermission. Either step may end in an
            // asynchronous prompt that resumes later.
            case PENDING_REQUEST_SET_RINGTONE:
            {
                if (ringtoneMenuEnabled) 
                {
                    if (canWriteSettings()) 
                    {
                        setSoundWithPermission(PENDING_REQUEST_SET_RINGTONE, position);
                    } 
                    
                    else 
                    {
                        requestWriteSettingsPermission(PENDING_REQUEST_SET_RINGTONE, position);
                    }
                }
                
                return true;
            }

            case PENDING_REQUEST_SET_NOTIFICATION:
            {
                if (notificationMenuEnabled) 
                {
                    if (canWriteSettings()) 
                    {
                        setSoundWithPermission(PENDING_REQUEST_SET_NOTIFICATION, position);
                    } 
                    
                    else 
                    {
                        requestWriteSettingsPermission(PENDING_REQUEST_SET_NOTIFICATION, position);
                    }
                }
                
                return true;
            }

            case PENDING_REQUEST_SET_ALARM:
            {
                if (alarmMenuEnabled) 
                {
                    if (canWriteSettings()) 
                    {
                        setSoundWithPermission(PENDING_REQUEST_SET_ALARM, position);
                    } 
                    
                    else 
                    {
                        requestWriteSettingsPermission(PENDING_REQUEST_SET_ALARM, position);
                    }
                }
                
                return true;
            }

            case 4: 
            {
                if (shareMenuEnabled) 
                {
                    if (playlist != null) 
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        
                        if (audioItem != null) 
                        {
                            // describeNowPlaying always returns a formatted sentence, and the
                            // app-name sentence is used only for an empty result. The text goes
                            // out through a plain-text ACTION_SEND chooser.
                            nowPlaying = describeNowPlaying(audioItem);
                            
                            if (nowPlaying.length() == 0) 
                            {
                                nowPlaying = getString(com.garnonia.mccaradabrazil.R.string.listening_to, AnalyticsHelper.getAppName(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } 
                        
                        else 
                        {
                            int msg = com.garnonia.mccaradabrazil.R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        }
                    } 
                    
                    else 
                    {
                        Toast.makeText(this, com.garnonia.mccaradabrazil.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    
                    if (intent != null) 
                    {
                        startActivity(intent);
                    }
                }
                
                return true;
            }
                
            // Download then play: only cacheable tracks that are not live streams qualify. A PLAY
            // intent for AudioService is built with the track index, playlist id, manager prefix,
            // title and a nested intent that reloads the playlist, then wrapped in a PendingIntent
            // that the cache service fires once the download finishes.
            case 11:
            {
                if (playlist != null) 
                {
                    AudioItem audioItem = playlist.getItem(position);
                    
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) 
                    {
                        // Each PendingIntent takes a fresh request code from PendingIntentIds,
                        // because PendingIntent matching ignores extras. With a reused code and
                        // flags 0, an earlier pending intent would be returned with its old track
                        // index.
                        int requestId = PendingIntentIds.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent actionIntent = new Intent("com.garnonia.mccaradabrazil.audio.action.PLAY", null, this, AudioService.class);
                        
                        actionIntent.putExtra("com.garnonia.mccaradabrazil.extra.TRACK_INDEX", position);
                        actionIntent.putExtra("com.garnonia.mccaradabrazil.extra.PLAYER_TYPE", 0);
                        
                        if (currentPlaylist != null) 
                        {
                            actionIntent.putExtra("com.garnonia.mccaradabrazil.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        
                        actionIntent.putExtra("com.garnonia.mccaradabrazil.extra.PLAYLIST_MANAGER_PREFIX", Audio365224_PlaylistManager.getActionPrefix());
                        
                        if (title != null && !title.isEmpty()) 
                        {
                            actionIntent.putExtra("com.garnonia.mccaradabrazil.extra.TITLE", title);
                        }
                        
                        // pending intent for loading the playlist
                        Intent loadIntent = Audio365224_PlaylistManager.createLoadIntent(this, "Audio365224_playlist.json");
                        
                        actionIntent.putExtra("com.garnonia.mccaradabrazil.extra.PLAYLIST_LOAD_INTENT", 
                            PendingIntent.getService(this, PendingIntentIds.next(), loadIntent, 0));
                        
                        PendingIntent pi = PendingIntent.getService(this, requestId, actionIntent, 0);
                        
                        if (pi == null) 
                        {
                            Toast.makeText(this, com.garnonia.mccaradabrazil.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        
                        // With a bound cache service the download is queued directly. Otherwise
                        // the same request goes as a DOWNLOAD intent with AUTOPLAY and the pending
                        // intent as extras.
                        if (audioCacheService != null) 
                        {
                            audioCacheService.enqueueDownload(audioItem.uri, false, true, pi);
                        } 
                        
                        else 
                        {
                            intent = new Intent("com.garnonia.mccaradabrazil.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garnonia.mccaradabrazil.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.garnonia.mccaradabrazil.extra.AUTOPLAY", true);
                            intent.putExtra("com.garnonia.mccaradabrazil.extra.AUTOPLAY_INTENT", pi);
                            startService(intent);
                        }
                        
                        getEventName();
                        getActivityTitleForAnalytics();
                    } 
                }
                
                return true;
            }
                
            // Plain download with no playback afterwards. Like the autoplay variant, it skips live
            // streams and items that are not cacheable.
            case 12: 
            {
                if (playlist != null) 
                {
                    AudioItem audioItem = playlist.getItem(position);
                    
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) 
                    {
                        if (audioCacheService != null) 
                        {
                            audioCacheService.startDownload(audioItem.uri);
                        } 
                        
                        else 
                        {
                            intent = new Intent("com.garnonia.mccaradabrazil.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garnonia.mccaradabrazil.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.garnonia.mccaradabrazil.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                
                return true;
            }
                
            // Cancelling needs a bound cache service; without one the selection is consumed and
            // nothing happens.
            case 13: 
            {
                if (playlist != null && audioCacheService != null) 
                {
                    AudioItem audioItem = playlist.getItem(position);
                    
                    if (audioItem != null) 
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                
                return true;
            }
                
            case 14:
            case 15: 
            {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                
                return true;
            }
                
            // Pause, and stop below, act only when the position is the current track of the
            // playlist loaded in the service. Auto-play is turned off first, so the service does
            // not move on to another track by itself.
            case 16: 
            {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) 
                {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                
                return true;
            }
                
            case 17: 
            {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) 
                {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                
                return true;
            }
                
            // Restart from the beginning. For the track now in the service, playback seeks to 0
            // and the stored progress is cleared. For any other track only the progress stored in
            // the cache service is reset. The list is redrawn only when something changed.
            case 18: 
            {
                if (audioService != null && playlist != null) 
                {
                    boolean changed = false;
                    
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) 
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        
                        if (audioCacheService != null) 
                        {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        
                        changed = true;
                    } 
                    
                    else if (audioCacheService != null) 
                    {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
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
                
                return true;
            }

            // Removes the cached copy of the track, directly through a bound cache service or else
            // through a DELETE intent to that service.
            case 19: 
            {
                if (playlist != null) 
                {
                    AudioItem audioItem = playlist.getItem(position);
                    
                    if (audioItem != null) 
                    {
                        if (audioCacheService != null) 
                        {
                            audioCacheService.deleteCache(audioItem.uri);
                        } 
                        
                        else 
                        {
                            intent = new Intent("com.garnonia.mccaradabrazil.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garnonia.mccaradabrazil.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                
                return true;
            }

            default:
            {
                return super.onContextItemSelected(item);
            }
        }
    }


    /**
     * Builds the screen in order: the music controls stub is inflated before its buttons are
     * looked up, saved dialog and refresh state is restored, and the playlist is then built or
     * requested. A playlist that is not expandable is built from resource arrays at once. An
     * expandable one arrives later through a manager broadcast.
     */
    @Override 
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        boolean restoredTrackInfo = false;
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.garnonia.mccaradabrazil.R.string.Audio365224_activity_title);
        
        ViewStub stub = (ViewStub) findViewById(com.garnonia.mccaradabrazil.R.id.music_controls);
        
        if (stub != null) 
        {
            stub.setLayoutResource(com.garnonia.mccaradabrazil.R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking the
            // stub's id.
            stub.setInflatedId(View.NO_ID);
            
            if (stub.inflate() == null) 
            {
                stub.setVisibility(View.GONE);
            }
        }
        
        if (playButton == null) 
        {
            playButton = (ImageButton) findViewById(com.garnonia.mccaradabrazil.R.id.play);
        }
        
        if (playButton != null) 
        {
            playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null) 
        {
            pauseButton = (ImageButton) findViewById(com.garnonia.mccaradabrazil.R.id.pause);
        }
        
        if (pauseButton != null) 
        {
            pauseButton.setOnClickListener(this);
        }
        
        ImageButton imageButton = (ImageButton) findViewById(com.garnonia.mccaradabrazil.R.id.prev);
        
        if (imageButton != null) 
        {
            imageButton.setOnClickListener(this);
        }
        
        imageButton = (ImageButton) findViewById(com.garnonia.mccaradabrazil.R.id.next);
        
        if (imageButton != null) 
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(com.garnonia.mccaradabrazil.R.id.indicator_shuffle);
        
        if (imageButton != null) 
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(com.garnonia.mccaradabrazil.R.id.indicator_repeat);
        
        if (imageButton != null) 
        {
            imageButton.setOnClickListener(this);
        }

        // The layout must contain the recycler; many later methods call recyclerView.getAdapter()
        // without a null check.
        recyclerView = (RecyclerView) findViewById(com.garnonia.mccaradabrazil.R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // -1 marks an unset value, which is replaced with the id from
        // AnalyticsHelper.getAppNameResId. The share handlers later pass it to
        // AnalyticsHelper.getAppName for their fallback text.
        if (accentColor == -1) 
        {
            accentColor = AnalyticsHelper.getAppNameResId(this);
        }

        // Restores what onSaveInstanceState wrote under the same keys, so an open track-info
        // dialog, its scroll offset, the title text and the refresh-spinner flags survive
        // recreation.
        if (savedInstanceState != null) 
        {
            restoredTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredTrackInfo;
            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            
            // A lookup still in progress counts as restoring track info too, which makes the
            // playlist load below accept only a fresh copy (age 0).
            if (trackInfoItem != null) 
            {
                restoredTrackInfo = true;
            }
            
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            
            if (statusText != null) 
            {
                setTrackTitle(statusText);
            }
            
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        
        if (intent != null) 
        {
            // A track index from the launching intent, -1 when absent. It is played once the list
            // and service are both ready, in updateListAdapter or onServiceConnected, and then
            // reset to -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        
        pendingAutoPlay = false;
        
        // When the manager is already loading, as after a recreation during a load, no second
        // request is sent. The running request's broadcast delivers the playlist instead.
        if (!Audio365224_PlaylistManager.isLoading(this)) 
        {
            playlistExpandable = Playlist.isExpandable(this, com.garnonia.mccaradabrazil.R.array.Audio365224_track_types, com.garnonia.mccaradabrazil.R.array.Audio365224_track_files);
        
            if (playlistExpandable) 
            {
                needsRefresh = true;

                // a saved playlist is accepted for up to one day
                long age = (showingTrackInfo || restoredTrackInfo) ? 0L : 86400000L;
                loadPlaylist(age);
            } 
            
            else 
            {
                // A playlist that is not expandable is built directly from the files, titles,
                // descriptions and types arrays, using the stored shuffle and repeat modes, so the
                // list shows at once.
                Playlist.PlaylistBuilder pExpander = new Playlist.PlaylistBuilder(this);
                
                pExpander.path = "Audio365224/playlist_831983_245788_365224";
                Playlist.PlaylistBuilder expander = pExpander.fromResources(this, com.garnonia.mccaradabrazil.R.array.Audio365224_track_files, com.garnonia.mccaradabrazil.R.array.Audio365224_track_titles, com.garnonia.mccaradabrazil.R.array.Audio365224_track_descriptions, com.garnonia.mccaradabrazil.R.array.Audio365224_track_types);
                expander.source = PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                
                playlist = expander.build();
                updateListAdapter();
            }
        }

        else 
        {
            // Without saved state the expandable flag is computed fresh; with saved state the
            // restored values stand. When the running request is an expansion, the refresh spinner
            // is shown again.
            if (savedInstanceState == null) 
            {
                playlistExpandable = Playlist.isExpandable(this, com.garnonia.mccaradabrazil.R.array.Audio365224_track_types, com.garnonia.mccaradabrazil.R.array.Audio365224_track_files);
                needsRefresh = playlistExpandable;
            }
            
            if (Audio365224_PlaylistManager.isExpanding(this)) 
            {
                updateRefreshAction();
            }
        }
        
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // banner ad
        LinearLayout banner = (LinearLayout) findViewById(com.garnonia.mccaradabrazil.R.id.contentAdLayout);
        
        AdManager.showBanner(this, banner);
        
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        
        if (display != null) 
        {
            displayRotation = display.getRotation();
        }
        
        // -1 means no swatch yet, so the colors come from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }


    /**
     * Dialog 2 shows track info in an inflated layout, kept in trackInfoView so onPrepareDialog
     * and onSaveInstanceState can reach it. Dialog 3 is the indeterminate progress dialog shown
     * while a lookup runs. Any other id goes to the base class.
     */
    @Override 
    protected Dialog onCreateDialog(int id) 
    {
        Dialog dialog = null;
        ProgressDialog pd = null;
        
        switch (id) 
        {
            case 2:
            {
                trackInfoView = LayoutInflater.from(this).inflate(com.garnonia.mccaradabrazil.R.layout.audio_track_info, null);
                
                dialog = new AlertDialog.Builder(this).setTitle(com.garnonia.mccaradabrazil.R.string.track_info_dialog_title).setView(trackInfoView)
                
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
                {
                    @Override
                    public final void onClick(DialogInterface di, int which) 
                    {
                        // Closing with OK or by cancelling clears the flag, so a later recreation
                        // does not reopen the dialog.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() 
                {
                    @Override
                    public final void onCancel(DialogInterface di) 
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                
                break;
            }
                
            case 3: 
            {
                pd = new ProgressDialog(this);
                pd.setMessage(getString(com.garnonia.mccaradabrazil.R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() 
                {
                    @Override
                    public final void onCancel(DialogInterface di) 
                    {
                        // Cancelling the progress dialog aborts a running lookup. removeDialog
                        // discards the managed dialog, so the next showDialog(3) builds a new one
                        // and onPrepareDialog starts a new lookup.
                        if (trackInfoTask != null) 
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                
                dialog = pd;
                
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


    /**
     * Shows share as an action with its icon, or removes it. The refresh item is kept only while
     * needsRefresh is set. When a refresh started before the menu existed, progressRunning is set
     * and the spinner starts here.
     */
    @Override 
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        boolean ret = false;
        MenuInflater inflater = getMenuInflater();
        MenuItem menuItem = null;
        
        inflater.inflate(com.garnonia.mccaradabrazil.R.menu.audio_list_options_menu, menu);
        
        if (showShareAction) 
        {
            menuItem = menu.findItem(com.garnonia.mccaradabrazil.R.id.share);
            
            if (menuItem != null) 
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                
                if (menuItem != null) 
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(com.garnonia.mccaradabrazil.R.drawable.ic_share_black_24dp);
                }
            }
        } 
        
        else 
        {
            menu.removeItem(com.garnonia.mccaradabrazil.R.id.share);
        }
        
        if (needsRefresh) 
        {
            refreshMenuItem = menu.findItem(com.garnonia.mccaradabrazil.R.id.refresh);
            
            if (progressRunning) 
            {
                updateRefreshAction();
            }
        } 
        
        else 
        {
            refreshMenuItem = null;
            menu.removeItem(com.garnonia.mccaradabrazil.R.id.refresh);
        }
        
        ret = super.onCreateOptionsMenu(inflater, menu, false);
        
        return ret;
    }


    /**
     * The delayed ad load shows the banner in the content layout again, as onCreate does.
     */
    @Override 
    public void onDelayedAdLoad() 
    {
        super.onDelayedAdLoad();
        
        LinearLayout banner = (LinearLayout) findViewById(com.garnonia.mccaradabrazil.R.id.contentAdLayout);
        
        AdManager.showBanner(this, banner);
    }


    /**
     * A running lookup is cancelled so its listener does not post to a destroyed activity. The
     * service reference is dropped; onStop has already unbound it.
     */
    @Override 
    protected void onDestroy() 
    {
        if (trackInfoTask != null) 
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        
        trackInfoItem = null;
        audioService = null;
        
        super.onDestroy();
    }


    /**
     * Handles the options menu. Stop, go-to-current, share and refresh set ret, while the repeat
     * items set it only when a playlist exists. Items left with ret false, including both shuffle
     * items, are also passed to the base class, and its answer is returned.
     */
    @Override 
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        boolean ret = false;
        int id = item.getItemId();
        
        switch (id) 
        {
            case com.garnonia.mccaradabrazil.R.id.stop: 
            {
                if (audioService != null) 
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                
                ret = true;
                break;
            }
        
            case com.garnonia.mccaradabrazil.R.id.goto_current_track: 
            {
                Toast.makeText(this, com.garnonia.mccaradabrazil.R.string.no_current_track, Toast.LENGTH_LONG).show();
                ret = true;
                break;
            }
                
            case com.garnonia.mccaradabrazil.R.id.share: 
            {
                String nowPlaying = "";
                
                // A prepared service supplies the share text, except when that text is the "No
                // track" string. A remote current item also adds its uri. Without a prepared
                // service, the shown playlist's current track is described instead, but only when
                // an index is set.
                if (audioService != null && audioService.isPrepared()) 
                {
                    String title = audioService.getNowPlayingText();
                    
                    if (title != null && title.length() > 0 && !title.equals(getString(com.garnonia.mccaradabrazil.R.string.no_track))) 
                    {
                        nowPlaying = title;
                        nowPlaying = getString(com.garnonia.mccaradabrazil.R.string.listening_to, nowPlaying);
                    }
                    
                    AudioItem audioItem = audioService.getCurrentItem();
                    
                    if (audioItem != null && audioItem.isRemote()) 
                    {
                        if (nowPlaying.length() > 0) 
                        {
                            nowPlaying += " ";
                        }
                        
                        nowPlaying += audioItem.uri;
                    }
                } 
                
                else if (playlist != null && playlist.getCurrentIndex() != -1) 
                {
                    nowPlaying = describeNowPlaying(playlist.getCurrentItem());
                }
                
                if (nowPlaying.length() == 0) 
                {
                    nowPlaying = getString(com.garnonia.mccaradabrazil.R.string.listening_to, AnalyticsHelper.getAppName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(intent);
                ret = true;
                
                break;
            }
                
            case com.garnonia.mccaradabrazil.R.id.refresh: 
            {
                ret = true;
                // The scroll position and current track are saved before the playlist is rebuilt
                // from resources, so updateListAdapter can scroll back once PLAYLIST_EXPANDED
                // arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                
                break;
            }
                
            case com.garnonia.mccaradabrazil.R.id.shuffle_mode_on: 
            {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }

            case com.garnonia.mccaradabrazil.R.id.shuffle_mode_off: 
            {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case com.garnonia.mccaradabrazil.R.id.repeat_mode_all: 
            {
                if (playlist != null) 
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    ret = true;
                }

                break;
            }

            case com.garnonia.mccaradabrazil.R.id.repeat_mode_off: 
            {
                if (playlist != null) 
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    ret = true;
                }

                break;
            }

            case com.garnonia.mccaradabrazil.R.id.repeat_mode_single: 
            {
                if (playlist != null) 
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    ret = true;
                }

                break;
            }

            default:
            {
                break;
            }
        }
        
        if (!ret) 
        {
            if (super.onOptionsItemSelected(item)) 
            {
                return true;
            }
            
            else 
            {
                return false;
            }
        } 
        
        return ret;
    }


    /**
     * Saves the scroll position and current track whenever the screen leaves the foreground.
     * configChanging, set in onRetainCustomNonConfigurationInstance, is cleared here.
     */
    @Override 
    protected void onPause() 
    {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }


    /**
     * Fills dialog 2 from the stored track-info fields and starts the lookup for dialog 3. Each
     * dialog-2 section shows its heading, line and text only when the text is non-empty, and hides
     * all three otherwise.
     */
    @Override 
    protected void onPrepareDialog(int id, Dialog dialog) 
    {
        super.onPrepareDialog(id, dialog);
        
        if (id == 2) 
        {
            if (showingTrackInfo && trackInfoView != null) 
            {
                String text = null;
                TextView textView = null;
                TextView title = (TextView) trackInfoView.findViewById(com.garnonia.mccaradabrazil.R.id.title_text);
                
                if (title != null) 
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) 
                    {
                        text = trackInfoTitle;
                    } 
                    
                    else 
                    {
                        // A track without a title still shows a heading text, taken from
                        // track_has_no_title.
                        text = getString(com.garnonia.mccaradabrazil.R.string.track_has_no_title);
                    }
                    
                    title.setText(text);
                }
                
                View artistHeading = trackInfoView.findViewById(com.garnonia.mccaradabrazil.R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(com.garnonia.mccaradabrazil.R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(com.garnonia.mccaradabrazil.R.id.artist_text);
                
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
                
                View albumHeading = trackInfoView.findViewById(com.garnonia.mccaradabrazil.R.id.album_heading);
                View albumLine = trackInfoView.findViewById(com.garnonia.mccaradabrazil.R.id.album_line);
                
                textView = (TextView) trackInfoView.findViewById(com.garnonia.mccaradabrazil.R.id.album_text);
                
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
                
                View yearHeading = trackInfoView.findViewById(com.garnonia.mccaradabrazil.R.id.year_heading);
                View yearLine = trackInfoView.findViewById(com.garnonia.mccaradabrazil.R.id.year_line);
                
                textView = (TextView) trackInfoView.findViewById(com.garnonia.mccaradabrazil.R.id.year_text);
                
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
                
                View shoutcastHeading = trackInfoView.findViewById(com.garnonia.mccaradabrazil.R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(com.garnonia.mccaradabrazil.R.id.shoutcast_line);
                
                textView = (TextView) trackInfoView.findViewById(com.garnonia.mccaradabrazil.R.id.shoutcast_text);
                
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
                
                View descriptionHeading = trackInfoView.findViewById(com.garnonia.mccaradabrazil.R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(com.garnonia.mccaradabrazil.R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(com.garnonia.mccaradabrazil.R.id.description_text);
                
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
                        
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.garnonia.mccaradabrazil.R.id.scrollview);
                        
                        if (scrollView != null) 
                        {
                            // The scroll is posted so it runs after the dialog has laid out the
                            // new text. Scrolling before layout would have nothing to scroll.
                            // trackInfoScrollY carries the offset saved across recreation.
                            scrollView.post(new Runnable() 
                            {
                                @Override
                                public final void run() 
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
              
                        // The description is the last section, so returning early here skips
                        // nothing.
                        return;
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
        } 
        
        else if (id == 3) 
        {
            final AudioItem item = trackInfoItem;
            
            // With no pending item, as when the activity was recreated after a lookup had
            // finished, the progress dialog is removed. The removal is posted rather than done
            // while the dialog is being prepared.
            if (item == null) 
            {
                if (handler != null) 
                {
                    handler.post(new Runnable() 
                    {
                        @Override
                        public final void run() 
                        {
                            removeDialog(3);
                        }
                    });
                }
                
                return;
            }
            
            // For a live stream a new lookup runs only when its uri differs from
            // lastTrackInfoHtml. Otherwise the dialog opens at once with the title only, using the
            // empty ShoutcastInfo.
            if (item.type.isLiveStream()) 
            {
                // reuse the last track info unless the stream has changed
                if (hasNewTrackInfoHtml(item.uri)) 
                {
                    trackInfoItem = item;
                    
                    HtmlFetchTask.DownloadListener2 listener = new HtmlFetchTask.DownloadListener2() 
                    {
                        @Override 
                        public void onResult(ShoutcastInfo audioResult) 
                        {
                            showTrackInfo(item, audioResult);
                        }
                    };
                    
                    // The task is kept in trackInfoTask so dialog 3's cancel and onDestroy can
                    // stop it. Its listener hands the result to showTrackInfo.
                    HtmlFetchTask lookupTask = new HtmlFetchTask(listener);
                    trackInfoTask = lookupTask;
                    lookupTask.execute(new String[] {item.uri});
                } 
                
                else 
                {
                    showTrackInfo(item, ShoutcastInfo.empty());
                }
            } 
            
            else 
            {
                trackInfoItem = item;
                
                // Tracks that are not live streams report to an Audio365224_TrackInfoListener
                // built for this activity and the item.
                DialogCallback listener = new Audio365224_TrackInfoListener(this, item);
                
                if (item.isAsset()) 
                {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    trackInfoTask = assetInfoTask;
                    
                    try 
                    {
                        String assetFileName = item.uri;
                        // Asset names are relative to the playlist folder when it is set. For
                        // example, folder "music" and uri "a.mp3" open "music/a.mp3", while an
                        // empty or null folder opens "a.mp3".
                        String assetFolder = (playlist != null) ? playlist.folder : null;
                        
                        if (assetFolder != null && !"".equals(assetFolder)) 
                        {
                            assetFileName = assetFolder + "/" + assetFileName;
                        }
                        
                        assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetFileName)});
                    } 
                    
                    catch (IOException ioe) 
                    {
                        ioe.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        
                        if (handler != null) 
                        {
                            handler.post(new Runnable() 
                            {
                                @Override
                                public final void run() 
                                {
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            });
                        }
                    }
                } 
                
                else 
                {
                    HttpInfoTask downloadTask = new HttpInfoTask(listener);
                    trackInfoTask = downloadTask;
                    downloadTask.execute(new String[] {item.uri});
                }
            }
        }
    }


    /**
     * Checks the submenu entries that match the current modes each time the menu opens. Shuffle
     * checks shuffle_mode_off for SEQUENTIAL and shuffle_mode_on for anything else. Repeat starts
     * at repeat_mode_off and switches to the all or single entry for ALL_TRACKS or ONE_TRACK.
     */
    @Override 
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
        MenuItem menuItem = menu.findItem(com.garnonia.mccaradabrazil.R.id.shuffle_mode);
        SubMenu subMenu = null;
        MenuItem subMenuItem = null;
        
        if (menuItem != null) 
        {
            subMenu = menuItem.getSubMenu();
            
            if (subMenu != null) 
            {
                ShuffleMode playerShuffleMode = getShuffleMode();
                int id = playerShuffleMode == ShuffleMode.SEQUENTIAL ? com.garnonia.mccaradabrazil.R.id.shuffle_mode_off : com.garnonia.mccaradabrazil.R.id.shuffle_mode_on;
                subMenuItem = subMenu.findItem(id);
                
                if (subMenuItem != null) 
                {
                    subMenuItem.setChecked(true);
                }
            }
        }
        
        menuItem = menu.findItem(com.garnonia.mccaradabrazil.R.id.repeat_mode);
        
        if (menuItem != null) 
        {
            subMenu = menuItem.getSubMenu();
            
            if (subMenu != null) 
            {
                RepeatMode playerRepeatMode = getRepeatMode();
                int id = com.garnonia.mccaradabrazil.R.id.repeat_mode_off;
                
                switch (playerRepeatMode) 
                {
                    case ALL_TRACKS: 
                    {
                        id = com.garnonia.mccaradabrazil.R.id.repeat_mode_all;
                        break;
                    }
                        
                    case ONE_TRACK: 
                    {
                        id = com.garnonia.mccaradabrazil.R.id.repeat_mode_single;
                        break;
                    }
                        
                    default: 
                    {
                        break;
                    }
                }
                
                subMenuItem = subMenu.findItem(id);
                
                if (subMenuItem != null) 
                {
                    subMenuItem.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Request codes 1 to 3 come from setSoundWithPermission. A grant sets the sound for the parked
     * position with the matching RingtoneManager type, and a denial does nothing. The parked
     * values are cleared afterwards for every request code, including codes passed to the base
     * class.
     */
    @Override 
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
    {
        int permissionType = -1;
        
        switch (requestCode) 
        {
            case PENDING_REQUEST_SET_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
                {
                    permissionType = RingtoneManager.TYPE_RINGTONE;
                } 
                
                break;
            }
            case PENDING_REQUEST_SET_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
                {
                    permissionType = RingtoneManager.TYPE_NOTIFICATION;
                } 
                
                break;
            }
            case PENDING_REQUEST_SET_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
                {
                    permissionType = RingtoneManager.TYPE_ALARM;
                } 
                
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        
        if (permissionType != -1) 
        {
            setSound(pendingPermissionCode, permissionType);
        }
        
        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }


    /**
     * Only expandable playlists are refreshed on return. An EXPANDED status in the manager
     * triggers another expansion, and a SAVED status reloads the saved file with the one-day age
     * limit.
     */
    @Override 
    protected void onRestart() 
    {
        super.onRestart();
        
        if (playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus status = Audio365224_PlaylistManager.readStatus(this);
            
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) 
    {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override 
    protected void onResume() 
    {
        super.onResume();
    }


    /**
     * Marks that the activity is being recreated for a configuration change. onPause clears the
     * flag again.
     */
    @Override 
    public Object onRetainCustomNonConfigurationInstance() 
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Writes the keys that onCreate restores. The dialog's scroll offset is read from the live
     * view only while the track-info dialog is showing. Otherwise the key is left out, and
     * onCreate restores it as 0.
     */
    @Override 
    public void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);
        
        if (trackInfoItem != null) 
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        
        outState.putString("LastBad7Html", lastTrackInfoHtml);
        
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        if (showingTrackInfo && trackInfoView != null) 
        {
            View scrollView = trackInfoView.findViewById(com.garnonia.mccaradabrazil.R.id.scrollview);
            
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
        
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    /**
     * Binds the audio service with an action START intent, unless a bind is already complete or
     * pending. serviceBinding stops a second bindService call before onServiceConnected arrives.
     * Each receiver is registered only while its field is null, matching the unregistration in
     * onStop.
     */
    @Override 
    protected void onStart() 
    {
        super.onStart();
        
        playerType = PodcastPreferences.getPlayerType(this);
        
        if (!serviceBound && !serviceBinding) 
        {
            serviceBinding = true;
            Intent bindIntent = new Intent("com.garnonia.mccaradabrazil.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.garnonia.mccaradabrazil.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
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
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) 
        {
            IntentFilter filter = new IntentFilter("com.garnonia.mccaradabrazil.Audio365224.PlaylistManager.broadcast.PLAYLIST_LOADED");
            
            filter.addAction("com.garnonia.mccaradabrazil.Audio365224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garnonia.mccaradabrazil.Audio365224.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garnonia.mccaradabrazil.Audio365224.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garnonia.mccaradabrazil.Audio365224.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistManagerReceiver = new PlaylistManagerReceiver();
            
            if (playlistManagerReceiver != null) 
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the service connects as well. With no service, this shows the reset "No
        // track" state until onServiceConnected refreshes it.
        refreshPlaybackUi();
    }


    /**
     * Saves an expandable playlist unless the manager is already saving. It then cancels the cache
     * sync, unbinds and unregisters the receivers. Cached title and seek bar views are cleared so
     * they are looked up again after restart. The blink and the refresh spinner are stopped.
     */
    @Override 
    protected void onStop() 
    {
        super.onStop();

        if (playlistExpandable && !Audio365224_PlaylistManager.isSaving(this)) 
        {
            savePlaylist();
        }

        if (cacheSyncTask != null) 
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) 
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) 
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null) 
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null) 
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        
        stopTimeBlink();
        hideRefreshAction();
    }


    /**
     * A primary color other than -1 becomes the background of the music controls. The swatch
     * color, which may also be -1, then sets the active and inactive tints.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int swatchColor) 
    {
        if (primaryColor != -1) 
        {
            toolbarColor = primaryColor;
            LinearLayout musicControlView = (LinearLayout) findViewById(com.garnonia.mccaradabrazil.R.id.music_controls);
            
            if (musicControlView != null) 
            {
                musicControlView.setBackgroundColor(toolbarColor);
            }
        }
        
        applyToolbarColor(swatchColor);
    }
    
    
    @Override 
    protected void onUserLeaveHint() 
    {
    }


    @Override 
    protected void setContentView() 
    {
        setContentView(com.garnonia.mccaradabrazil.R.layout.audio_main);
    }


    private static boolean enabled = true;
    /**
     * Shared helper that isParentReachable asks whether a parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private Playlist playlist;
    private boolean playlistExpandable;

    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private String statusText;
    
    /**
     * -1 until onCreate replaces it. The share handlers pass it to AnalyticsHelper.getAppName.
     */
    int accentColor = -1;
    private int toolbarColor;

    /**
     * The item whose track info is being looked up. It is saved as a parcelable, so a recreated
     * activity can tell that a lookup was running, and it is cleared when the lookup ends or is
     * cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task, which progress dialog 3's cancel listener and onDestroy can cancel.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * True while dialog 2 should show. onPrepareDialog fills the dialog only when it is set, and
     * its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Texts of the track-info dialog. showTrackInfo writes them, onPrepareDialog displays them,
     * and they are saved across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's text. It is reset to 0 for new info and saved from
     * the live view in onSaveInstanceState.
     */
    int trackInfoScrollY;
    /**
     * Compared with a live stream's uri to skip a repeated lookup. Being volatile, a write from
     * any thread is visible to the main thread that reads it.
     */
    volatile String lastTrackInfoHtml;

    /**
     * Views looked up on first use and cached. trackTitleView and seekBar are cleared in onStop
     * and by playTrack, so the next use finds them again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    private CacheSyncTask cacheSyncTask;
    
    /**
     * Plays track 0 once the list and service are ready. It is reset to false in onCreate and
     * after each use.
     */
    private boolean pendingAutoPlay;
    
    /**
     * True when the playlist is expandable, which keeps the refresh item in the options menu.
     */
    private boolean needsRefresh;
    /**
     * True when a refresh started before the refresh menu item existed. onCreateOptionsMenu then
     * starts the spinner.
     */
    private boolean progressRunning;
    private MenuItem refreshMenuItem;

    /**
     * Each flag gates its context menu entry when the menu is built, and is checked again when the
     * entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;

    // these constants are also used in the context menu
    private static final int PENDING_REQUEST_SET_RINGTONE = 1;
    private static final int PENDING_REQUEST_SET_NOTIFICATION = 2;
    private static final int PENDING_REQUEST_SET_ALARM = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int PENDING_PERMISSION_REQUEST_WRITE_SETTINGS = 50;
    
    /**
     * While a permission prompt is open, these hold the sound action type (1 to 3) and the track
     * position. -1 means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionCode = -1;
    
    private boolean configChanging;

    /**
     * The local broadcast manager used to register and unregister the three receivers. Each
     * receiver field is null whenever its receiver is not registered.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Reused by showToast so a new message replaces the previous one.
     */
    private Toast toast = null;


    /**
     * Background pass that keeps the cache service's per-track records consistent with the files
     * on disk and with the player's current track. The activity field must be set before execute,
     * because doInBackground uses it without a check. The Boolean result tells onPostExecute
     * whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask 
    {
        Audio365224 activity;

        @Override 
        protected final void onCancelled() 
        {
        }

        
        @Override 
        protected final void onPostExecute(Object result) 
        {
            Boolean changed = (Boolean) result;
            
            // A cancelled task leaves the list alone; onStop cancels it.
            if (!isCancelled() && changed && activity.recyclerView != null) 
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                
                if (adapter != null) 
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
   

        @Override
        protected final Object doInBackground(Object[] params) 
        {
            boolean changed = false;
            
            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // result is false.
            if (activity.playlist != null && activity.audioCacheService != null) 
            {
                AudioItem item;
                
                // Storage use and download ability are read once for the whole pass, not once per
                // track.
                boolean cacheEnabled = NetworkUtils.canUseStorage();
                boolean canDownload = NetworkUtils.canDownload();
                
                if (activity.audioService != null) 
                {
                    // reference point for the current track
                    boolean isPlayingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    
                    // When the service plays another playlist, an empty item serves as the current
                    // item for the comparisons in the loop.
                    if (isPlayingCurrentPlaylist) 
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    } 
                    
                    else 
                    {
                       currentItem = AudioItem.empty();
                    }
                    
                    int trackCount = activity.playlist.size();
                    
                    // The loop checks isCancelled on every track, so cancelling from onStop ends
                    // the pass early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) 
                    {
                        item = activity.playlist.getItem(i);
                        
                        if (item != null) 
                        {
                            String fromUri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            
                            if (activity.audioCacheService.hasItem(fromUri)) 
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                CacheState state;

                                // drop a custom copy that no longer exists
                                if (cacheItem.downloaded) 
                                {
                                    if (!(cacheEnabled && activity.customFileExists(cacheItem.fileName))) 
                                    {
                                        activity.audioCacheService.setItemDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                } 
                                
                                else if (cacheItem.state == CacheState.DOWNLOADED) 
                                {
                                    if (cacheEnabled && activity.customFileExists(cacheItem.fileName)) 
                                    {
                                        activity.audioCacheService.setItemDownloaded(fromUri, true);
                                    } 
                                    
                                    else 
                                    {
                                        activity.audioCacheService.setState(fromUri, CacheState.NONE);
                                    }
                                    
                                    changed = true;
                                }
                                
                                state = cacheItem.state;

                                // With a network a queued entry is queued again, but only
                                // for cacheable tracks that are not live streams.
                                if (canDownload && state == CacheState.QUEUED) 
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream()) 
                                    {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } 
                                
                                else if (state == CacheState.PLAYING || state == CacheState.STREAMING) 
                                {
                                    if (!isPlayingCurrentPlaylist || !isCurrentTrack) 
                                    {
                                        activity.audioCacheService.setState(fromUri, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live player, so the row matches actual playback.
                            if (isPlayingCurrentPlaylist && isCurrentTrack) 
                            {
                                if (activity.audioService.isPlaying()) 
                                {
                                    if (activity.audioService.isStreaming()) 
                                    {
                                        activity.audioCacheService.setState(fromUri, CacheState.STREAMING);
                                    } 
                                    
                                    else 
                                    {
                                        activity.audioCacheService.setState(fromUri, CacheState.PLAYING);
                                    }
                                    
                                    changed = true;
                                } 
                                
                                else if (activity.audioService.isPaused()) 
                                {
                                    activity.audioCacheService.setState(fromUri, CacheState.PAUSED);
                                    changed = true;
                                } 
                            }
                        } 
                    } 
                } 
                
                else 
                {
                    // With no player bound, only the file checks run; playback marks are left
                    // unchanged.
                    int trackCount = activity.playlist.size();
                    
                    for (int i = 0; i < trackCount && !isCancelled(); i++) 
                    {
                        item = activity.playlist.getItem(i);
                        
                        if (item != null) 
                        {
                            String fromUri = item.uri;
                            
                            if (activity.audioCacheService.hasItem(fromUri)) 
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                
                                if (cacheItem.downloaded) 
                                {
                                    if (!(cacheEnabled && activity.customFileExists(cacheItem.fileName))) 
                                    {
                                        activity.audioCacheService.setItemDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                } 
                                
                                else if (cacheItem.state == CacheState.DOWNLOADED) 
                                {
                                    if (cacheEnabled && activity.customFileExists(cacheItem.fileName)) 
                                    {
                                        activity.audioCacheService.setItemDownloaded(fromUri, true);
                                    } 
                                    
                                    else 
                                    {
                                        activity.audioCacheService.setState(fromUri, CacheState.NONE);
                                    }
                                    
                                    changed = true;
                                }
                            }
                        } 
                    } 
                } 
            } 

            return changed;
        }
    }


    /**
     * Stores the first fully visible row (0 when none is fully visible) as listIndex in this
     * activity's own preferences. These are separate from the getPreferences4 file. When a
     * playlist exists, its player state name and current index are stored too. updateListAdapter
     * reads listIndex back to restore the scroll.
     */
    private void savePlaybackState() 
    {
        if (layoutManager != null) 
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            
            if (index == RecyclerView.NO_POSITION) 
            {
                index = 0;
            }
            
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            
            if (settings != null) 
            {
                SharedPreferences.Editor editor = settings.edit();
                int track;
                
                if (editor != null) 
                {
                    editor.putInt("listIndex", index);
                    
                    if (playlist != null) 
                    {
                        editor.putString("playerState", playlist.playerState.name());
    
                        track = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", track);
                    }
                    
                    editor.commit();
                }
            }
        }
    }


    /**
     * True only with a bound service whose playlist is the same as the shown one. Most UI updates
     * and the previous and next buttons depend on it.
     */
    private boolean isPlayingCurrentPlaylist() 
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }


    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls back
     * to the saved row. With a bound service it also starts any pending auto-play. A requested
     * track or track 0 plays only when the service is stopped, or paused on a different playlist,
     * so playback already running here continues.
     */
    private void updateListAdapter() 
    {
        if (recyclerView == null) 
        {
            return;
        }
        
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, 
                com.garnonia.mccaradabrazil.R.layout.audio_list_row_audio365224));
        } 

        else 
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            
            if (adapter != null) 
            {
                adapter.setPlaylist(playlist);
            }
        }
        
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        
        if (settings != null) 
        {
            int firstVisibleItem = settings.getInt("listIndex", 0);
            
            if (layoutManager != null) 
            {
                layoutManager.scrollToPosition(firstVisibleItem);
            } 
        }
        
        if (playlist != null && audioService != null) 
        {
            if (autoPlayTrack >= 0) 
            {
                boolean playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsEqual)) 
                {
                    playTrack(autoPlayTrack);
                }
                
                // The requested track is used up even when it did not play, so a later call does
                // not start it unexpectedly. Without a bound service, both requests wait for
                // onServiceConnected.
                autoPlayTrack = -1;
            } 
            
            else if (pendingAutoPlay) 
            {
                boolean playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsEqual)) 
                {
                    playTrack(0);
                }
            }
            
            pendingAutoPlay = false;
        }
    }


    /**
     * Before API 23 the write-settings permission is granted at install, so the method returns
     * true.
     */
    private boolean canWriteSettings() 
    {
        boolean ret = true;

        if (Build.VERSION.SDK_INT >= 23) 
        {
            ret = Settings.System.canWrite(this);
        }
        
        return ret;
    }


    /**
     * Runs checks in order: external storage mounted, a playlist present, a valid position, not a
     * live stream, and telephony when a ringtone is asked for. Each failure shows its own toast
     * and stops. The item, the playlist folder and the RingtoneManager type then go to
     * SetRingtoneService.
     */
    private void setSound(int pos, int soundType) 
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) 
        {
            Toast.makeText(this, getString(com.garnonia.mccaradabrazil.R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), 
                Toast.LENGTH_LONG).show();
            return;
        } 

        if (playlist == null) 
        {
            Toast.makeText(this, com.garnonia.mccaradabrazil.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        
        AudioItem item = null;
        
        if (playlist.isValidIndex(pos)) 
        {
            item = playlist.getItem(pos);
        }
        
        if (item == null) 
        {
            Toast.makeText(this, com.garnonia.mccaradabrazil.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        
        // a live stream can't be used as a sound
        if (item.type.isLiveStream()) 
        {
            Toast.makeText(this, getString(com.garnonia.mccaradabrazil.R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), 
                Toast.LENGTH_LONG).show();
            return;
        } 
        
        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) 
        {
            Toast.makeText(this, com.garnonia.mccaradabrazil.R.string.unable_to_set_ringtone_on_wifi, 
                Toast.LENGTH_LONG).show();
            return;
        }
        
        Intent intent = new Intent(this, SetRingtoneService.class);

        intent.putExtra("com.garnonia.mccaradabrazil.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.garnonia.mccaradabrazil.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.garnonia.mccaradabrazil.SetRingtoneService.RINGTONE_TYPE", soundType);

        startService(intent);
    }


    /**
     * Only the three RingtoneManager types used in this activity have names. Any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) 
    {
        int nameId;
        
        switch (soundType) 
        {
            case RingtoneManager.TYPE_ALARM:
            {
                nameId = com.garnonia.mccaradabrazil.R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE:
            {
                nameId = com.garnonia.mccaradabrazil.R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                nameId = com.garnonia.mccaradabrazil.R.string.notification_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        
        return getString(nameId);
    }


    /**
     * A missing TelephonyManager counts as telephony present. Only a manager that reports
     * PHONE_TYPE_NONE makes this false.
     */
    private boolean hasTelephony() 
    {
        boolean ret = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) 
        {
            ret = true;
        }
        
        return ret;
    }


    /**
     * Builds the analytics event name, "Audio" lowercased plus "_event", giving "audio_event".
     */
    private static String getEventName() 
    {
        String trackEvent = "Audio";
        trackEvent = trackEvent.toLowerCase();
        trackEvent += "_event";
        
        return trackEvent;
    }


    private void setTotalTime(String time) 
    {
        if (totalTimeView == null) 
        {
            totalTimeView = (TextView) findViewById(com.garnonia.mccaradabrazil.R.id.time_total);
        }
        
        if (totalTimeView != null) 
        {
            totalTimeView.setText(time);
        }
    }


    private void setCurrentTime(String currentTime) 
    {
        if (currentTimeView == null) 
        {
            currentTimeView = (TextView) findViewById(com.garnonia.mccaradabrazil.R.id.time_current);
        }
        
        if (currentTimeView != null) 
        {
            currentTimeView.setText(currentTime);
        }
    }


    /**
     * Sets the local current index, then reads the item at that position from the adapter. Nothing
     * is sent unless both the item and the service exist. The service gets this playlist with
     * auto-play off and a PLAY intent for the position.
     */
    private void playTrack(int position) 
    {
        if (playlist != null) 
        {
            playlist.setCurrentIndex(position);
        }
        
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        
        if (adapter != null) 
        {
            audioItem = (AudioItem) adapter.getItem(position);
        }

        if (audioItem != null && audioService != null) 
        {
            // always start from the beginning
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.garnonia.mccaradabrazil.extra.TRACK_INDEX", position);
            startService(intent);
            
            // Cleared so the title view is looked up again on the next setTrackTitle.
            trackTitleView = null;
            
            // audioService can still be set after onStop has unbound. In that case the same intent
            // rebinds, and the UI refresh is left to onServiceConnected.
            if (!serviceBound) 
            {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            } 
            
            refreshPlaybackUi();
        }
    }


    /**
     * Named preferences file that holds REPEAT_MODE and PLAYLIST_MODE. It is separate from the
     * activity's own getPreferences store, which holds the list and track position.
     */
    private SharedPreferences getPreferences4() 
    {
        SharedPreferences settings = 
            getSharedPreferences
                ("com.garnonia.mccaradabrazil.AudioActivity", 
                    Context.MODE_PRIVATE);
        
        return settings;
    }


    /**
     * The stored name decides, with OFF when nothing is stored. For example, a missing key reads
     * "OFF" and yields RepeatMode.OFF. valueOf throws on a name RepeatMode does not define. The
     * fallback chain below runs only when the preferences object is null.
     */
    private RepeatMode getRepeatMode() 
    {
        RepeatMode repeatMode = null;
        SharedPreferences settings = getPreferences4();
        
        if (settings != null) 
        {
            String saved = settings.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(saved);
        }

        if (repeatMode == null) 
        {
            // the settings for the local playlist overrule 
            // the ones of the service
            if (playlist != null) 
            {
                repeatMode = playlist.repeatMode;
            } 
            
            else if (audioService != null) 
            {
                repeatMode = audioService.getRepeatMode();
            } 
            
            else 
            {
                repeatMode = RepeatMode.OFF;
            }
        }
        
        return repeatMode;
    }


    /**
     * Same scheme for the shuffle mode: the stored PLAYLIST_MODE name decides, with SEQUENTIAL as
     * the default. The fallback to the playlist, then the service, then SEQUENTIAL runs only when
     * the preferences object is null.
     */
    private ShuffleMode getShuffleMode() 
    {
        ShuffleMode shuffleMode = null;
        SharedPreferences settings = getPreferences4();
        
        if (settings != null) 
        {
            String saved = settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(saved);
        }

        if (shuffleMode == null) 
        {
            // the settings for the local playlist overrule 
            // the ones of the service
            if (playlist != null) 
            {
                shuffleMode = playlist.shuffleMode;
            } 
            
            else if (audioService != null) 
            {
                shuffleMode = audioService.getShuffleMode();
            } 
           
            else 
            {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        
        return shuffleMode;
    }


    /**
     * Connection to the audio service. On connect it stores the service and refreshes the
     * controls. It then reconciles playlists: an empty service gets the shown playlist, and the
     * same playlist in the service is adopted, so both share one object with its current index and
     * order. Pending auto-play runs after that.
     */
    private ServiceConnection playerConnection = new ServiceConnection() 
    {
        @Override 
        public void onServiceConnected(ComponentName name, IBinder service) 
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlaybackState.Paused) 
            {
                if (blinkTimer != null) 
                {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) 
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                
                // The service gets this playlist with auto-play off, so binding alone never starts
                // playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) 
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                else if (playlist.isSamePlaylist(servicePlaylist)) 
                {
                    // From here on, `playlist` and the service's playlist are one object, and the
                    // adapter is pointed at it too.
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) 
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A requested auto-play track wins over pendingAutoPlay, and both are consumed
                // here. As in updateListAdapter, the track plays only when the service is stopped,
                // or paused on another playlist.
                if (autoPlayTrack >= 0) 
                {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1; 
                    pendingAutoPlay = false;
                } 
                
                else if (pendingAutoPlay) 
                {
                    // pendingAutoPlay starts track 0 here without the stopped or paused check that
                    // updateListAdapter applies.
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            
            // Indicators are redrawn last, after any adopted playlist, from the stored modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override 
        public void onServiceDisconnected(ComponentName name) 
        {
            // Only the bound flag drops. audioService keeps its reference until onDestroy, and
            // playTrack rebinds when it finds the flag false.
            serviceBound = false;
        }
    };

    /**
     * Connection to the audio cache service. It points the service at the file audio_cache.dat and
     * calls mergeAndDelete with this activity's own cache file name. On disconnect it drops the
     * bound flag and cacheStateHelper.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() 
    {
        @Override 
        public void onServiceConnected(ComponentName name, IBinder service) 
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio365224_cache.dat");
        }

        @Override 
        public void onServiceDisconnected(ComponentName name) 
        {
            cacheBound = false;
            cacheStateHelper = null;
        }
    };
    
    private boolean serviceBound = false;
    /**
     * Set while a bindService call is outstanding and cleared in onStop, so onStart and playTrack
     * do not bind twice.
     */
    private boolean serviceBinding = false;
    private AudioService audioService;
    
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private AudioCacheControl cacheStateHelper;
    
    private int displayRotation = -1;


    // toggles the visibility of the current time while paused
    private BlinkController blinkTimer = new BlinkController
        (
            new Runnable() 
            {
                @Override 
                public void run() 
                {
                    if (currentTimeView != null) 
                    {
                        currentTimeView.setVisibility(timeVisible 
                            ? View.VISIBLE : View.INVISIBLE);
                        timeVisible = !timeVisible;
                    }
                }
            }
        );


    /**
     * Starts false, so the first blink tick hides the time and the next one shows it again.
     */
    private boolean timeVisible = false;

    /**
     * Created with the activity on the main thread, so posted runnables from lookup tasks touch
     * views on that thread.
     */
    private final Handler handler = new Handler();


    /**
     * statusText mirrors the title even when the view is not found. The receivers and
     * refreshPlaybackUi compare it with the "No track" string, and it is saved across recreation.
     */
    private void setTrackTitle(String trackTitle) 
    {
        statusText = trackTitle;
        
        if (trackTitleView == null) 
        {
            trackTitleView = (TextView) findViewById(com.garnonia.mccaradabrazil.R.id.track_title);
        }
        
        if (trackTitleView != null) 
        {
            trackTitleView.setText(trackTitle);
        }
    }


    /**
     * Only drags by the user seek. The service seeks only when it is playing the shown playlist,
     * while the time label follows the thumb whenever a service is bound.
     */
    private SeekBar.OnSeekBarChangeListener onSeek = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onStartTrackingTouch(SeekBar bar) 
        {
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) 
        {
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) 
        {
            if (!fromUser) 
            {
                return;
            }
            
            if (audioService != null) 
            {
                if (isPlayingCurrentPlaylist()) 
                {
                    audioService.seekTo(progress);
                }
                
                setCurrentTime(TimeFormatter.format(progress));
            }
        }
    };


    /**
     * Polls the service position once a second and moves the bar and label. A position of -1 shows
     * 0:00. The poll reschedules itself only while the service is playing, so it stops after a
     * pause or a stop.
     */
    private Runnable progressRunnable = new Runnable() 
    {
        @Override
        public void run() 
        {
            if (audioService == null) 
            {
                return;
            }

            if (seekBar != null) 
            {
                int position = audioService.getCurrentPosition();
                
                if (position != -1) 
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } 
                
                else 
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) 
                {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };


    /**
     * Stops the blink and forces the time visible, so it never stays hidden mid-blink. It does
     * nothing until currentTimeView has been looked up.
     */
    private void stopTimeBlink() 
    {
        if (blinkTimer == null) 
        {
            return;
        }
        
        if (currentTimeView == null) 
        {
            return;
        }
        
        blinkTimer.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }


    /**
     * Redraws all playback controls from the service. When the shown playlist is not in the
     * service, everything resets to a disabled bar, 0:00 times and "No track". Otherwise, a
     * prepared player sets the bar maximum to the duration, the progress and both times, and
     * starts the one-second poll while playing.
     */
    private void refreshPlaybackUi() 
    {
        seekBar = (SeekBar) findViewById(com.garnonia.mccaradabrazil.R.id.seekbar);
        
        if (seekBar != null) 
        {
            if (audioService == null || !isPlayingCurrentPlaylist()) 
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(com.garnonia.mccaradabrazil.R.string.no_track));
                
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                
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
                    int playerDuration = audioService.getDuration();
                    seekBar.setMax(playerDuration);
    
                    // any text other than "No track" in the track title is kept
                    if (trackTitleView == null || (statusText == null 
                        || statusText.equals(getString(com.garnonia.mccaradabrazil.R.string.no_track)))) 
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    
                    // The variable is reused here for the current position; -1 shows as 0:00.
                    playerDuration = audioService.getCurrentPosition();
                    
                    if (playerDuration != -1) 
                    {
                        seekBar.setProgress(playerDuration);
                        String currentTime = TimeFormatter.format(playerDuration);
                        setCurrentTime(currentTime);
                    } 
                    
                    else 
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
    
                    playerDuration = audioService.getDuration();
                    String totalTime = null;
                    
                    if (playerDuration != -1) 
                    {
                        totalTime = TimeFormatter.format(playerDuration);
                    } 
                    
                    else 
                    {
                        totalTime = "0:00";
                    }
                    
                    setTotalTime(totalTime);
                    
                    if (audioService.isPlaying()) 
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } 
                
                else 
                {
                    seekBar.setProgress(0);
                }

                // The seek listener is attached only while the bar is enabled for this playlist.
                seekBar.setOnSeekBarChangeListener(onSeek);
                
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }


    /**
     * Starts the refresh spinner by expanding the menu item's action view. When the menu does not
     * exist yet, progressRunning records the request, and onCreateOptionsMenu starts the spinner
     * once the item is found.
     */
    private void updateRefreshAction() 
    {
        if (refreshMenuItem != null) 
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        } 
        
        else 
        {
            // start the progress once the menu item exists
            progressRunning = true;
        }
    }


    /**
     * Collapses the spinner if the menu item exists and always clears the pending flag, so a later
     * menu build does not start it again.
     */
    private void hideRefreshAction() 
    {
        if (refreshMenuItem != null) 
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        
        progressRunning = false;
    }


    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping playback on the
     * same track. When the service's playlist no longer matches the shown one but is the same
     * playlist as the new one, the current index moves to the service's track. A service holding a
     * different playlist is left untouched. With no service playlist, the new one is pushed
     * directly.
     */
    private void syncPlaylist(Playlist newPlaylist) 
    {
        if (audioService == null || newPlaylist == null) 
        {
            return;
        }
        
        Playlist servicePlaylist = audioService.getPlaylist();
        
        if (servicePlaylist != null) 
        {
            Playlist.ensureLoaded();
            
            if (!servicePlaylist.matches(playlist)) 
            {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) 
                {
                    return;
                }
                
                // The service's index is trusted when it points at the service's current item.
                // Otherwise the item is searched in the new list, first as an item, then by uri.
                // For example, a track at index 4 in the old list and index 6 in the new one sets
                // index 6. When it is not found (-1), the index is left unchanged.
                int idx = servicePlaylist.getCurrentIndex();
                
                if (idx == -1 || !AudioItem.areSame(servicePlaylist.getItem(idx), audioService.getCurrentItem())) 
                {
                    AudioItem audioItem = audioService.getCurrentItem();
                    
                    if (audioItem != null) 
                    {
                        idx = newPlaylist.indexOf(audioItem);
                        
                        if (idx == -1) 
                        {
                            idx = newPlaylist.indexOfUri(audioItem.uri);
                        }
                    } 
                    
                    else 
                    {
                        idx = -1;
                    }
                }
                
                if (newPlaylist.isValidIndex(idx)) 
                {
                    newPlaylist.setCurrentIndex(idx);
                }
            }
            
            // The new playlist takes over the player state, so its rows show the same playing or
            // paused marker as before.
            newPlaylist.playerState = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.retryCount = 0;
    }


    /**
     * Seeds the manager's static slot with an empty playlist carrying the path, source, modes and
     * owner class. It then asks the manager to fill it from the files, titles, descriptions and
     * types arrays and to save it afterwards. The spinner runs until PLAYLIST_EXPANDED or an ERROR
     * broadcast arrives.
     */
    private void expandPlaylist() 
    {
        Intent intent = new Intent("com.garnonia.mccaradabrazil.Audio365224.PlaylistManager.action.EXPAND", 
            null, getApplicationContext(), Audio365224_PlaylistManager.class);
        
        Playlist.PlaylistBuilder pExpander = new Playlist.PlaylistBuilder(this);

        pExpander.path = "Audio365224/playlist_831983_245788_365224";
        pExpander.source = PlaylistSource.AUTOMATIC;
        pExpander.shuffleMode = getShuffleMode();
        pExpander.repeatMode = getRepeatMode();
        pExpander.ownerClassName = getClass().getName();

        Audio365224_PlaylistManager.setLoadedPlaylist(pExpander.build());
        
        intent.putExtra
        (
            "com.garnonia.mccaradabrazil.PlaylistManager.extra.FILES_RES_ID", 
            com.garnonia.mccaradabrazil.R.array.Audio365224_track_files
        );
        
        intent.putExtra
        (
            "com.garnonia.mccaradabrazil.PlaylistManager.extra.TITLES_RES_ID", 
            com.garnonia.mccaradabrazil.R.array.Audio365224_track_titles
        );
        
        intent.putExtra
        (
            "com.garnonia.mccaradabrazil.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
            com.garnonia.mccaradabrazil.R.array.Audio365224_track_descriptions
        );
        
        intent.putExtra
        (
            "com.garnonia.mccaradabrazil.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
            com.garnonia.mccaradabrazil.R.array.Audio365224_track_types
        );
        
        intent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.FILENAME", "Audio365224_playlist.json");
        intent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        updateRefreshAction();
    }


    /**
     * The playlist travels to the manager through its static slot rather than as an extra, and the
     * intent carries only the file name to write.
     */
    private void savePlaylist() 
    {
        Intent intent = new Intent("com.garnonia.mccaradabrazil.Audio365224.PlaylistManager.action.SAVE", 
            null, this, Audio365224_PlaylistManager.class);
        
        intent.putExtra("com.garnonia.mccaradabrazil.PlaylistManager.extra.FILENAME", "Audio365224_playlist.json");

        Audio365224_PlaylistManager.setLoadedPlaylist(playlist);
        
        startService(intent);
    }

    /**
     * Track index requested through the launch intent's AutoPlayTrack extra, -1 when there is
     * none. updateListAdapter or onServiceConnected consumes it.
     */
    private int autoPlayTrack = -1;
}
