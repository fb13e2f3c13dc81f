/*
 * Keeps an in-memory map of audio cache items, keyed by source URL, for the selected cache file,
 * and hands the actual work to other services: FileDownloader for downloads, AudioCacheSaver and
 * AudioCacheLoader for writing and reading cache files, and AudioCacheUpdater for recording
 * downloads in a cache file other than the selected one. Four receivers listen for those services'
 * local broadcasts, update item states, and re-broadcast the results as AudioCache events. Clients
 * reach it through start intents or a bound AudioCacheControl. The fields savingFilename and
 * loadingFilename stop a second save or load of the same file, pendingDownloads and
 * activeDownloads keep the service in the foreground while downloads run, and the two timestamps
 * decide whether a save is needed.
 */
package com.garnonia.mccaradabrazil;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.garnonia.mccaradabrazil.AudioCacheMap.EntryRemovalListener;
import com.garnonia.mccaradabrazil.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
	implements AudioCacheControl {
	
	/**
	 * Registry from cache filename to its map, static so a map outlives the service instance that
	 * built it. putCacheMap creates it lazily, so it stays null until the first registration.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	
	/**
	 * Gets each status change after the local STATUS_CHANGE broadcast has been sent, and is
	 * skipped while null.
	 */
	private StatusListener externalStatusListener;
	/**
	 * Name of the cache file that cacheMap belongs to. The empty string means no file has been
	 * selected yet, and downloads queued then record an empty AUDIO_CACHE_FILENAME.
	 */
	private String currentFilename = "";
	/**
	 * A file to load once the save in progress reports back. Each saver result loads it and then
	 * clears it.
	 */
	private String nextFilename = "";
	/**
	 * Name of the file whose save is in flight. saveCacheMap ignores a second request for the same
	 * name until a SAVED, CANCELLED or ERROR broadcast resets this to the empty string.
	 */
	private String savingFilename;
	/**
	 * Name of the file whose normal load is in flight. loadFile skips a repeat request for it
	 * until the loader's result resets this to the empty string.
	 */
	private String loadingFilename;
	/**
	 * Time of the latest status change, load or merge. hasChangedSinceSave compares it with
	 * lastSaveTime.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Number of downloads holding the foreground notification. It is incremented in
	 * enqueueDownload and decremented when a tracked download ends, and it is clamped at zero.
	 * Reaching zero triggers saveIfChanged and stopForeground.
	 */
	private int activeDownloads;
	/**
	 * URLs with a download in progress. The set is created on first add and reset to null when it
	 * empties, which is why every reader goes through the null-safe isPending.
	 */
	private Set<String> pendingDownloads;
	
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	
	LocalBroadcastManager localBroadcastManager;
	
	
	/**
	 * The cache map calls this when it removes an entry. A successful file deletion becomes a
	 * DELETED broadcast, and a failed one becomes an ERROR broadcast carrying the localized
	 * message.
	 */
	private EntryRemovalListener deleteListener =
		new EntryRemovalListener() {
		@Override
		public final void onEntryRemoved(String key, String filename, boolean success) {				
			if (success) {
				broadcastDeleted(key, filename);
			} else {
				broadcastFileError(key, getString(R.string.unable_to_delete_file, filename));
			}
		}
	};	
	
	/**
	 * Built in the field initializer, before onCreate runs. The status listener is attached in
	 * onCreate, so status changes made before then are not stamped or broadcast.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

	/**
	 * Stamps lastChangeTime before broadcasting so that the next saveIfChanged writes the map. The
	 * state goes out as the enum's name() string, which receivers must match by name.
	 */
	private StatusListener internalStatusListener =
		new StatusListener() {
			@Override
			public final void onStatusChanged(String filename, CacheState status) {
				lastChangeTime = System.currentTimeMillis();
				Intent intent;
				
				intent = new Intent();
				intent.setAction("com.garnonia.mccaradabrazil.AudioCache.broadcast.STATUS_CHANGE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.garnonia.mccaradabrazil.extra.STATUS", status.name());
				intent.putExtra("com.garnonia.mccaradabrazil.extra.FILE", filename);
				localBroadcastManager.sendBroadcast(intent);
				
				
				if (externalStatusListener != null) {
					externalStatusListener.onStatusChanged(filename, status);
				}
			}
		};
	
	public AudioCacheService() {
	}
	
	
	/**
	 * Each bind gets a fresh ServiceBinder wrapping this instance, so bound clients call the
	 * AudioCacheControl methods directly on the service thread's objects.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind, rather than onBind, when clients bind
		// again after all of them have unbound.
		return true;
		
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// NetworkUtils is initialized first because enqueueDownload and deleteCache consult
		// NetworkUtils.canDownload.
		NetworkUtils.init(this);
		
		localBroadcastManager =
			LocalBroadcastManager.getInstance(this);
		
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		
		// Notification channels exist from API 26. The id "audio_cache" must match the one used in
		// getNotificationBuilder. Low importance, secret lock-screen visibility, and no badge,
		// lights or vibration keep download progress quiet.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			String channel_name =
				getString(R.string.audio_manager_notification_channel);
			NotificationChannel mChannel =
				new NotificationChannel("audio_cache", channel_name, NotificationManager.IMPORTANCE_LOW);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			notificationManager.createNotificationChannel(mChannel);
		}
		
		// The map is replaced when it is null or the shared AudioCacheMap.EMPTY instance, so that
		// later calls write to a map owned by this service.
		if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
			cacheMap = new AudioCacheMap(deleteListener);
		}
		cacheMap.statusListener = internalStatusListener;
		
		
		// Each receiver is registered once, guarded by its null check and paired with the
		// unregister in onDestroy. The filter accepts every FileDownloader result action under the
		// default category.
		if (fileDownloaderReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.garnonia.mccaradabrazil.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.garnonia.mccaradabrazil.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.garnonia.mccaradabrazil.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.garnonia.mccaradabrazil.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.garnonia.mccaradabrazil.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}
	
		if (saverReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.garnonia.mccaradabrazil.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.garnonia.mccaradabrazil.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.garnonia.mccaradabrazil.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// The in-flight save name starts out empty, so the first saveCacheMap for any
				// non-empty name goes through.
				savingFilename = "";
			}
		}
		
		if (loaderReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.garnonia.mccaradabrazil.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.garnonia.mccaradabrazil.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.garnonia.mccaradabrazil.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.garnonia.mccaradabrazil.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				// The in-flight load name starts out empty, so the first loadFile for any
				// non-empty name goes through.
				loadingFilename = "";
			}
		}
		
		if (updaterReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.garnonia.mccaradabrazil.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.garnonia.mccaradabrazil.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.garnonia.mccaradabrazil.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		// START, SET_ITEM and unknown actions do nothing beyond keeping the service started.
		// SAVE_CACHE and LOAD_CACHE fall back to currentFilename when the FILENAME extra is
		// missing or empty.
		String action = intent.getAction();
		
		if (action.equals("com.garnonia.mccaradabrazil.AudioCache.action.START")) {
			// Nothing to do.
		
		} else if (action.equals("com.garnonia.mccaradabrazil.AudioCache.action.SAVE_CACHE")) {			
			String filename = intent.getStringExtra("com.garnonia.mccaradabrazil.extra.FILENAME");
			if (((filename == null) || (filename.length() == 0)) &&
				(currentFilename != null) && (currentFilename.length() > 0)) {
				filename = currentFilename;
			}
			// When ONLY_IF_CHANGED is set, the save is skipped unless a change was stamped after
			// the last confirmed save.
			if ((!intent.getBooleanExtra("com.garnonia.mccaradabrazil.extra.ONLY_IF_CHANGED", false)) ||
				hasChangedSinceSave()) {
				saveCache(filename);
			}
		} else if (action.equals("com.garnonia.mccaradabrazil.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.garnonia.mccaradabrazil.extra.FILENAME");
			if (((filename == null) || (filename.length() == 0)) &&
				(currentFilename != null) && (currentFilename.length() > 0)) {
				filename = currentFilename;
			}
			loadFile(filename);
			
		} else if (action.equals("com.garnonia.mccaradabrazil.AudioCache.action.SET_ITEM")) {
			// Nothing to do.
		
		} else if (action.equals("com.garnonia.mccaradabrazil.AudioCache.action.DOWNLOAD")) {
			// The extras map directly onto enqueueDownload's parameters. A missing OVERWRITE or
			// AUTOPLAY extra counts as false, and a missing autoplay intent as null.
			enqueueDownload(intent.getStringExtra("com.garnonia.mccaradabrazil.extra.FROM_URI"),
				intent.getBooleanExtra("com.garnonia.mccaradabrazil.extra.OVERWRITE", false),
				intent.getBooleanExtra("com.garnonia.mccaradabrazil.extra.AUTOPLAY", false),
				(PendingIntent)intent.getParcelableExtra("com.garnonia.mccaradabrazil.extra.AUTOPLAY_INTENT"));
				
		} else if (action.equals("com.garnonia.mccaradabrazil.AudioCache.action.DELETE")) {
			deleteCache(intent.getStringExtra("com.garnonia.mccaradabrazil.extra.FROM_URI"));

		}
		
		// The value 2 tells the system not to recreate the service after killing it unless new
		// start intents arrive.
		return 2; // START_NOT_STICKY
	}
	
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		
	}
	
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		
	}
	
	
	@Override
	public void onDestroy () {
		// The receivers are unregistered before the final save. A SAVED result for that save
		// therefore never reaches this instance, and lastSaveTime is not updated by it.
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		
		// Runs while cacheMap and currentFilename still refer to the active file, since both are
		// cleared just below.
		saveIfChanged();
		
		if (cacheMap != null) {
			// The map may stay reachable through the static registry, so its listeners are
			// detached to stop callbacks into a destroyed service.
			cacheMap.statusListener = null;
			cacheMap.removalListener = null;
		}
		cacheMap = null;
		
		super.onDestroy();
	}
	
	
	
	private void saveIfChanged() {
		// Saves the active map under currentFilename when a change is stamped after the last
		// confirmed save. saveCacheMap ignores the request when currentFilename is empty.
		if (hasChangedSinceSave()) {
			System.currentTimeMillis();
			saveCacheMap(currentFilename, cacheMap);
		}
	}
	
	
	private boolean hasChangedSinceSave() {
		// The comparison is strict, so equal timestamps count as saved. For example, a change at
		// 1000 with a save confirmed at 1500 gives false, and a later change at 2000 gives true.
		return lastChangeTime > lastSaveTime;
	}
	
	
	private NotificationCompat.Builder getNotificationBuilder() {
		// Built once and reused for the foreground notification and every progress update, so
		// setOnlyAlertOnce prevents repeated alerts. setOngoing keeps the user from swiping it
		// away.
		if (notificationBuilder == null) {
			notificationBuilder =
				new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}
	
	
	private void saveCache(String filename) {
		saveCacheMap(filename, cacheMap);
	}
	
	
	// Stores the map under the filename and starts the saver for it.
	private void saveCacheMap(String filename, AudioCacheMap map) {
		// Skips the request when the name is empty, the map is null, or the same name is already
		// being saved. The intent carries only the filename, and the map is placed in the static
		// registry under that name first.
		if ((filename != null) && (filename.length() > 0) && (map != null) &&
			(!filename.equals(savingFilename))) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			putCacheMap(filename, map);
			intent.putExtra("com.garnonia.mccaradabrazil.extra.FILENAME", filename);
			// Set before the saver starts, so a second request for this name is dropped until the
			// saver reports back.
			savingFilename = filename;
			// Background service started in foreground mode
			ContextCompat.startForegroundService(this, intent);
		}
	}
	
	
	private void addPending(String key) {
		// The set ignores duplicates, so a repeated DOWNLOADING broadcast for the same URL adds
		// nothing.
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(key);
	}
	

	/**
	 * Turns FileDownloader broadcasts into map updates and AudioCache broadcasts. A broadcast is
	 * applied to the active map when it was queued under the current cache file or when its URL is
	 * already in the map. Each action has its own independent if, and at most one of them matches.
	 */
	public class FileDownloaderReceiver
		extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The cache file that was current when the download was queued, taken from the
			// AUDIO_CACHE_FILENAME that enqueueDownload and cancelDownload attach.
			final String filename = intent.getStringExtra("com.garnonia.mccaradabrazil.extra.AUDIO_CACHE_FILENAME");
			final boolean isCurrentFilename =
				(filename != null) && filename.equals(currentFilename);
			String key;
			
			if ("com.garnonia.mccaradabrazil.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				key = intent.getStringExtra("com.garnonia.mccaradabrazil.extra.FROM_URI");
				if ((key != null) && (key.length() > 0) &&
					(isCurrentFilename || cacheMap.contains(key))) {
					String filename_write = intent.getStringExtra("com.garnonia.mccaradabrazil.extra.TO_PATH");
					cacheMap.setStatus(key, CacheState.DOWNLOADING);
					// The URL is also marked pending here, so a download reported as started is
					// tracked even if it was not queued by enqueueDownload.
					addPending(key);
					Intent bintent;
					bintent = new Intent();
					bintent.setAction("com.garnonia.mccaradabrazil.AudioCache.broadcast.DOWNLOADING");
					bintent.addCategory(Intent.CATEGORY_DEFAULT);
					bintent.putExtra("com.garnonia.mccaradabrazil.extra.FROM_URI", key);
					bintent.putExtra("com.garnonia.mccaradabrazil.extra.TO_PATH", filename_write);
					localBroadcastManager.sendBroadcast(bintent);
				}
			}
			
			if ("com.garnonia.mccaradabrazil.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				key = intent.getStringExtra("com.garnonia.mccaradabrazil.extra.FROM_URI");
				if ((key != null) && (key.length() > 0)) {
					if (isCurrentFilename || cacheMap.contains(key)) {
						String filename_write = intent.getStringExtra("com.garnonia.mccaradabrazil.extra.TO_PATH");
						// The downloaded flag is set before the status change, so the
						// STATUS_CHANGE listeners already see the item as downloaded.
						cacheMap.setDownloaded(key, true);
						cacheMap.setStatus(key, CacheState.DOWNLOADED);
						if (intent.getBooleanExtra("com.garnonia.mccaradabrazil.extra.AUTOPLAY", false)) {
							PendingIntent pendingIntent =
								intent.getParcelableExtra("com.garnonia.mccaradabrazil.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									// A cancelled PendingIntent is silently skipped, and the rest
									// of the completion handling still runs.
									pendingIntent.send();
								} catch (PendingIntent.CanceledException ce) {}
							}
						}
						boolean wasActive;
						// Computed before the URL is removed from the pending set, because
						// isPending would return false afterwards and the counter would never be
						// released.
						wasActive = (isCurrentFilename || isPending(key));
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, filename_write);
						if (wasActive) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								// Passing true also removes the notification once no tracked
								// download remains. For example, with two active downloads the
								// first completion leaves one, and the second brings the count to
								// zero, saves, and leaves the foreground.
								stopForeground(true);
							}
						}
					}
					// Also runs when the URL is in the active map but was queued under another
					// file, so both maps record the download. When the URL is not in the active
					// map, its pending entry and the counter are left for the updater's result to
					// release.
					if (!isCurrentFilename) {
						// File has been downloaded to a cache map other
						// than the one indicated by the current filename.
						// Update the related filename cache.
						String filename_write =
							intent.getStringExtra("com.garnonia.mccaradabrazil.extra.TO_PATH");
						if (((filename != null) && (!filename.isEmpty())) &&
							((key != null) && (!key.isEmpty())) &&
							((filename_write != null) && !filename_write.isEmpty())) {
							Intent bintent;
							bintent = new Intent("com.garnonia.mccaradabrazil.AudioCacheUpdater.action.SET_DOWNLOADED",
								null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								// Copies every original downloader extra, including the autoplay
								// flags, before overriding the file, key and path fields.
								bintent.putExtras(intent.getExtras());
							}
							bintent.putExtra("com.garnonia.mccaradabrazil.extra.AUDIO_CACHE_FILENAME", filename);
							bintent.putExtra("com.garnonia.mccaradabrazil.extra.KEY", key);
							bintent.putExtra("com.garnonia.mccaradabrazil.extra.PATH", filename_write);
							// Background service started in foreground mode
							ContextCompat.startForegroundService(
									AudioCacheService.this, bintent);
						}
					}
				}
			} // ACTION_DOWNLOADED

			
			if ("com.garnonia.mccaradabrazil.FileDownloader.broadcast.PROGRESS".equals(action)) {
				key = intent.getStringExtra("com.garnonia.mccaradabrazil.extra.FROM_URI");
				if ((key != null) && (key.length() > 0)) {
					if (isCurrentFilename || cacheMap.contains(key)) {
						long progress =
							intent.getLongExtra("com.garnonia.mccaradabrazil.extra.PROGRESS_BYTES", 0l);
						long total =
							intent.getLongExtra("com.garnonia.mccaradabrazil.extra.TOTAL_BYTES", 0l);
						String path =
							intent.getStringExtra("com.garnonia.mccaradabrazil.extra.TO_PATH");
						if (path == null) {
							path = "";
						} else {
							// Keeps only the last path segment for the notification text, trying
							// '/' before '\\'. For example, "/data/cache/a.mp3" becomes "a.mp3",
							// and a name with no separator is shown unchanged.
							int pos = path.lastIndexOf('/');
							if (pos < 0) {
								pos = path.lastIndexOf('\\');
							}
							if (pos >= 0) {
								path = path.substring(pos + 1);
							}
						}
						
						// Both byte counts are cast to int for setProgress. A missing extra reads
						// as 0.
						Notification notification =
							getNotificationBuilder()
								.setContentText(path)
								.setProgress((int)total, (int)progress, false)
								.build();
						// Uses the same id as startForeground, so each update replaces the
						// foreground notification instead of adding a new one.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} // ACTION_PROGRESS
			
			if ("com.garnonia.mccaradabrazil.FileDownloader.broadcast.CANCELLED".equals(action)) {
				key = intent.getStringExtra("com.garnonia.mccaradabrazil.extra.FROM_URI");
				if ((key != null) && (key.length() > 0)) {
					if (isCurrentFilename || cacheMap.contains(key)) {
						// The status is set only when the URL belongs to the active file or map.
						// The counter below is released for the current file or a pending URL,
						// which can differ.
						cacheMap.setStatus(key, CacheState.CANCELLED);
					}
					if (isCurrentFilename || isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} // ACTION_CANCELLED
			
			if ("com.garnonia.mccaradabrazil.FileDownloader.broadcast.ERROR".equals(action)) {
				key = intent.getStringExtra("com.garnonia.mccaradabrazil.extra.FROM_URI");
				if ((key != null) && (key.length() > 0)) {
					if (isCurrentFilename || cacheMap.contains(key)) {
						cacheMap.setStatus(key, CacheState.ERROR);
						String message =
							intent.getStringExtra("com.garnonia.mccaradabrazil.extra.ERROR_MESSAGE");
						if ((message != null) && message.length() > 0) {
							Intent bintent;
							bintent = new Intent();
							bintent.setAction("com.garnonia.mccaradabrazil.AudioCache.broadcast.ERROR");
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							// The downloader's message goes out in the FILE extra, not in
							// ERROR_MESSAGE. Without a message, a generic error with an empty FILE
							// is sent instead.
							bintent.putExtra("com.garnonia.mccaradabrazil.extra.FILE", message);
							localBroadcastManager.sendBroadcast(bintent);
						} else {
							broadcastError();
						}
					}
					if (isCurrentFilename || isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} // ACTION_ERROR
			
		} // onReceive
	
	} // FileDownloaderReceiver
	
	
	private void loadFile(String filename) {
		// Ignores empty names and a repeat of the load already in flight. The loader is started as
		// a plain service, not in foreground mode.
		if ((filename != null) && (filename.length() > 0) &&
			(!filename.equals(loadingFilename))) {
			Intent intent;			
			intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.garnonia.mccaradabrazil.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(intent);
			// Clears a deferred load that this call has just started.
			if (filename.equals(nextFilename)) {
				nextFilename = "";
			}
		}
	}
	
	
	/**
	 * Reacts only to results whose FILENAME equals savingFilename, so results for superseded saves
	 * are ignored. Every handled outcome clears savingFilename and then starts any deferred load
	 * of nextFilename.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.garnonia.mccaradabrazil.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename =
					intent.getStringExtra("com.garnonia.mccaradabrazil.extra.FILENAME");
				if ((filename != null) && (filename.equals(savingFilename))) {
					// Stamped when the result arrives, not when the save began. A change made
					// between the two therefore counts as saved: for example, a save sent at 1000,
					// a change at 1200 and SAVED received at 1500 leave hasChangedSinceSave false.
					lastSaveTime = System.currentTimeMillis();
					Intent bintent;
					bintent = new Intent();
					bintent.setAction("com.garnonia.mccaradabrazil.AudioCache.broadcast.SAVED");
					bintent.addCategory(Intent.CATEGORY_DEFAULT);
					bintent.putExtra("com.garnonia.mccaradabrazil.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(bintent);
					
					savingFilename = "";
					if ((nextFilename != null) && (nextFilename.length() > 0)) {
						loadFile(nextFilename);
						nextFilename = "";
					}
				}
			}
			
			
			else if ("com.garnonia.mccaradabrazil.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename =
					intent.getStringExtra("com.garnonia.mccaradabrazil.extra.FILENAME");
				if ((filename != null) && (filename.equals(savingFilename))) {
					broadcastCancelled(filename);
				
					savingFilename = "";
					if ((nextFilename != null) && (nextFilename.length() > 0)) {
						loadFile(nextFilename);
						nextFilename = "";
					}
				}
			}
			
			else if ("com.garnonia.mccaradabrazil.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename =
					intent.getStringExtra("com.garnonia.mccaradabrazil.extra.FILENAME");
				if ((filename != null) && (filename.equals(savingFilename))) {
					broadcastError();
					
					savingFilename = "";
					if ((nextFilename != null) && (nextFilename.length() > 0)) {
						loadFile(nextFilename);
						nextFilename = "";
					}
				}
			}
			
		} // onReceive
			
	} // AudioCacheSaverReceiver
	
	
	/**
	 * Handles two kinds of load. A normal load of the current file makes its map active. A merge
	 * load, started by mergeAndDelete, folds another file's map into the active one and then
	 * removes that file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.garnonia.mccaradabrazil.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.garnonia.mccaradabrazil.extra.FILENAME");
				if ((filename != null) && (filename.length() > 0)) {
					// Merge loads never set loadingFilename, so this branch does not reset it.
					if (intent.getBooleanExtra("com.garnonia.mccaradabrazil.extra.MERGE_AND_DELETE", false)) {
						boolean merged = false;
						if ((filename != null) && (filename.length() > 0)) {
							if (!filename.equals(currentFilename))  {
								AudioCacheMap merge_map;
								merge_map = getCacheMap(filename);
								// The loader is expected to have registered the file's map. If it
								// has not, nothing is merged and no LOADED broadcast is sent.
								if (merge_map != null) {
									merged = true;
									if (merge_map != null) {
										
										merge_map.removalListener = deleteListener;
										merge_map.statusListener = internalStatusListener;
										if ((merge_map != cacheMap) && (cacheMap != null)) {
											// merge is called on the loaded map with the active
											// map as its argument. The loaded map then becomes
											// active and is re-registered under the current
											// filename.
											merge_map.merge(cacheMap);
										}
										cacheMap = merge_map;
										putCacheMap(currentFilename, cacheMap);
									}
									
									// getFileStreamPath resolves the name inside the app's private
									// files directory. The deletion runs asynchronously, and its
									// result is ignored.
									File merge_file = getFileStreamPath(filename);
									String merge_filename = merge_file.getAbsolutePath();
									if (merge_file.exists()) {
										FileDeleteTask deletetask;
										deletetask = new FileDeleteTask(
											new FileDeleteTask.DeleteResultListener() {
												@Override
												public void onDeleteResult(boolean success) {
												}
											});
										deletetask.execute(merge_filename);
									}
									// The persisted flag makes mergeAndDelete skip this file from
									// now on, and the registry entry is dropped because the data
									// now lives under the current name.
									markNotFound(AudioCacheService.this, filename);
									if ((filename != null) && (filename.length() > 0) &&
										(cacheMaps != null)) {
										cacheMaps.remove(filename);
									}
									
								}
							}
						}
						if (merged) {
							// Stamping the change makes the next saveIfChanged write the merged
							// map under the current file.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
						
					} else if (filename.equals(currentFilename)) {
						selectFile(filename, true);
						if (filename.equals(nextFilename)) {
							nextFilename = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
				
						loadingFilename = "";
					}
				}
			}
			
				
			else if ("com.garnonia.mccaradabrazil.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename =
					intent.getStringExtra("com.garnonia.mccaradabrazil.extra.FILENAME");
				if ((filename != null) && (filename.equals(loadingFilename))) {
					broadcastCancelled(filename);
				
					loadingFilename = "";
				}
			}
			
			else if ("com.garnonia.mccaradabrazil.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename =
					intent.getStringExtra("com.garnonia.mccaradabrazil.extra.FILENAME");
				
				// A missing merge source is just flagged so that it is not requested again, and no
				// error is broadcast for it.
				if (intent.getBooleanExtra("com.garnonia.mccaradabrazil.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				
				} else if ((filename != null) && (filename.equals(loadingFilename))) {
					broadcastError();
				
					loadingFilename = "";
				}
			}
			
			else if ("com.garnonia.mccaradabrazil.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename =
					intent.getStringExtra("com.garnonia.mccaradabrazil.extra.FILENAME");
				
				// Errors from merge loads are ignored. Errors from normal loads are reported only
				// for the load in flight.
				if (!intent.getBooleanExtra("com.garnonia.mccaradabrazil.extra.MERGE_AND_DELETE", false)) {
					if ((filename != null) && (filename.equals(loadingFilename))) {
						broadcastError();
						
						loadingFilename = "";
					}
				}
			}
		}
		
	} // AudioCacheLoaderReceiver
	
	
	/**
	 * Handles the results of AudioCacheUpdater, which records downloads in cache files other than
	 * the current one. Each result releases the pending entry and the foreground counter when the
	 * URL is still pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String key;
			
			if ("com.garnonia.mccaradabrazil.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				key = intent.getStringExtra("com.garnonia.mccaradabrazil.extra.KEY");
				if ((key != null) && (key.length() > 0)) {
					String filename =
						intent.getStringExtra("com.garnonia.mccaradabrazil.extra.PATH");
					// Autoplay fires here because the DOWNLOADED handler skips it for URLs that
					// are absent from the active map.
					if (intent.getBooleanExtra("com.garnonia.mccaradabrazil.extra.AUTOPLAY", false)) {
						PendingIntent pendingIntent =
							intent.getParcelableExtra("com.garnonia.mccaradabrazil.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException ce) {}
						}
					}
					// The URL is still pending when the DOWNLOADED handler skipped it because it
					// was not in the active map. A non-pending URL is only announced, and the
					// counter stays as it is.
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, filename);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, filename);
					}
				}
			} // ACTION_SAVED
			
			
			if ("com.garnonia.mccaradabrazil.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				key = intent.getStringExtra("com.garnonia.mccaradabrazil.extra.KEY");
				if ((key != null) && (key.length() > 0)) {
					// CANCELLED and ERROR results from the updater send no broadcast of their own;
					// they only release the tracking state.
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} // ACTION_CANCELLED
			
			if ("com.garnonia.mccaradabrazil.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				key = intent.getStringExtra("com.garnonia.mccaradabrazil.extra.KEY");
				if ((key != null) && (key.length() > 0)) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} // ACTION_ERROR
			
		} // onReceive
		
	} // AudioCacheUpdaterReceiver
	
	
	// *** INTERNAL SERVICE METHODS ***
	
	final void broadcastFileError(String key, String message) {
		// Sends ERROR with the message in ERROR_MESSAGE and the URL in FILE.
		Intent intent = new Intent();
		intent.setAction("com.garnonia.mccaradabrazil.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garnonia.mccaradabrazil.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.garnonia.mccaradabrazil.extra.FILE", key);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastError() {
		// Sends a generic ERROR whose FILE extra is the empty string, with no message.
		Intent intent = new Intent();
		intent.setAction("com.garnonia.mccaradabrazil.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garnonia.mccaradabrazil.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastDeleted(String key, String filename) {
		// Tells clients a cached file was removed, with the URL and the local path it had.
		Intent intent = new Intent();
		intent.setAction("com.garnonia.mccaradabrazil.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garnonia.mccaradabrazil.extra.FROM_URI", key);
		intent.putExtra("com.garnonia.mccaradabrazil.extra.TO_PATH", filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastDownloaded(String key, String filename) {
		// Shared by the downloader and updater receivers, so clients get the same DOWNLOADED event
		// whichever cache file recorded it.
		Intent intent = new Intent();
		intent.setAction("com.garnonia.mccaradabrazil.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garnonia.mccaradabrazil.extra.FROM_URI", key);
		intent.putExtra("com.garnonia.mccaradabrazil.extra.TO_PATH", filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.garnonia.mccaradabrazil.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garnonia.mccaradabrazil.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.garnonia.mccaradabrazil.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garnonia.mccaradabrazil.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	

	// *** IMPLEMENT AUDIO CACHE CONTROL METHODS ***
	
	public final boolean enqueueDownload(
		String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
			
		// Returns true when the URL is already pending, when a valid cached file is found, or when
		// a download was started. Otherwise the counter taken below is released again. For
		// example, a cache hit with no other downloads raises activeDownloads to 1, then drops it
		// back to 0, saves if changed, and removes the notification.
		boolean action_started = false;
		
		if (isPending(url)) {
			// Already loading this URL.  Don't load again.
			action_started = true;
		} else {
			Notification notification =
				getNotificationBuilder()
					.setContentText("")
					.build();
			activeDownloads++;
			// Enters the foreground before deciding what to do, so the service stays alive while
			// FileDownloader works.
			startForeground(R.id.audio_download_notification, notification);
			
			if ((cacheMap != null) && (url != null) && (url.length() > 0)) {
				// A cache hit needs the downloaded flag and an existing file at the stored path.
				// If the file is missing, the code falls through to a fresh download.
				if (!overwrite) {
					if (cacheMap.isDownloaded(url)) {
						String filename_read = cacheMap.getLocalPath(url);
						File file = new File(filename_read);
						if (file.exists()) {
							cacheMap.setStatus(url, CacheState.READY);
							
							Intent intent;
							intent = new Intent();
							intent.setAction("com.garnonia.mccaradabrazil.AudioCache.broadcast.ALREADY_IN_CACHE");
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.putExtra("com.garnonia.mccaradabrazil.extra.FROM_URI", url);
							intent.putExtra("com.garnonia.mccaradabrazil.extra.TO_PATH", filename_read);
							localBroadcastManager.sendBroadcast(intent);
							
							action_started = true;
						}
					}
				}
				if (!action_started) {
					// When downloading is not allowed, nothing is queued and the URL's status is
					// left unchanged.
					if (NetworkUtils.canDownload()) {
						cacheMap.setStatus(url, CacheState.QUEUED);			
						String filename_read = cacheMap.getDirectory();
						File path = new File(filename_read);
						path.mkdirs();
						// A new local filename is stored for the URL before its path is read for
						// TO_PATH, so the download goes to the newly named file.
						String filename_write = cacheMap.newFilename(url);
						cacheMap.setFilename(url, filename_write);
						
						Intent intent =
							new Intent(this, FileDownloader.class);
						intent.putExtra("com.garnonia.mccaradabrazil.extra.FROM_URI", url);
						intent.putExtra("com.garnonia.mccaradabrazil.extra.TO_PATH", cacheMap.getLocalPath(url));
						intent.putExtra("com.garnonia.mccaradabrazil.extra.ACCEPT_HEADER", "audio/*");
						intent.putExtra("com.garnonia.mccaradabrazil.extra.AUTOPLAY", autoplay);
						// Records which cache file this download belongs to, so the receivers can
						// route its result to the right map, even after a file switch.
						intent.putExtra("com.garnonia.mccaradabrazil.extra.AUDIO_CACHE_FILENAME", currentFilename);
						intent.putExtra("com.garnonia.mccaradabrazil.extra.TIMESTAMP", System.currentTimeMillis());
						if (autoplayIntent != null) {
							intent.putExtra("com.garnonia.mccaradabrazil.extra.AUTOPLAY_INTENT", autoplayIntent);
						}
						// OVERWRITE is sent as false, and the overwrite argument affects only the
						// cache check above. HTML responses are listed as unacceptable.
						intent.putExtra("com.garnonia.mccaradabrazil.extra.OVERWRITE", false);
						ArrayList<String> unacceptableTypes = new ArrayList<String>();
						unacceptableTypes.add("text/html");
						intent.putStringArrayListExtra("com.garnonia.mccaradabrazil.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
						startService(intent);
						
				
						addPending(url);
				
						action_started = true;
					}
				}
			}
			if (!isPending(url)) {
				activeDownloads--;
				if (activeDownloads <= 0) {
					activeDownloads = 0;
					saveIfChanged();
					stopForeground(true);
				}
			}
		}
		
		return action_started;
	}
	
	public final void setCacheFile(String filename) {
		// Empty names and the file already selected are ignored. With no current file, the
		// selected file's map absorbs the unnamed map. Otherwise the current map is registered and
		// saved under its old name first, then the new file is selected without a merge.
		if (filename.length() > 0) {
			if (cacheMap != null) {
				if (filename.equals(currentFilename)) {
					return;
				}
				if ((currentFilename == null) || (currentFilename.length() <= 0)) {
					selectFile(filename, true);
					return;
				} else {
					putCacheMap(currentFilename, cacheMap);
					saveCache(currentFilename);
				}
			}
			selectFile(filename, false);
		}
	}
	
	private void selectFile(String filename, boolean merge) {
		// When no map is registered under the name, a fresh one is registered and a load is
		// started. The later LOADED broadcast calls back here with merge set. An existing map gets
		// its listeners reattached, because onDestroy clears them on maps that stay in the static
		// registry.
		AudioCacheMap map;
		map = getCacheMap(filename);
		if (map == null) {
			cacheMap = new AudioCacheMap(deleteListener);
			cacheMap.statusListener = internalStatusListener;
			putCacheMap(filename, cacheMap);
			loadFile(filename);
		} else {
			map.removalListener = deleteListener;
			map.statusListener = internalStatusListener;
			if (merge && (cacheMap != null) && (map != cacheMap)) {
				map.merge(cacheMap);
			}
			cacheMap = map;
		}
		// Set in both paths, so receivers treat results for this name as current even while its
		// load is still running.
		currentFilename = filename;
	}
	
	public final void mergeAndDelete(String filename) {
		// Skips files flagged as not found in the preferences and the current file. Merge loads do
		// not set loadingFilename, so repeated calls can start the loader more than once for the
		// same file.
		if (filename.length() > 0) {
			boolean notFound = false;
			if (filename.length() > 0) {
				SharedPreferences prefs =
					getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (prefs != null) {
					notFound = prefs.getBoolean("notfound_" + filename, false);
				}
			}
			if (!notFound &&
				!filename.equals(currentFilename)) {
				Intent intent;
				intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.garnonia.mccaradabrazil.extra.FILENAME", filename);
				intent.putExtra("com.garnonia.mccaradabrazil.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}
		
	public final boolean hasItem(String key) {
		// Each delegating accessor below falls back to a neutral result when no map is active:
		// false, an empty path, CacheItem.empty(), or no action.
		if (cacheMap != null) {
			return cacheMap.contains(key);
		} else {
			return false;
		}
	}
		
	public final boolean isDownloaded(String key) {
		if (cacheMap != null) {
			return cacheMap.isDownloaded(key);
		} else {
			return false;
		}
	}
	
	public final String getLocalPath(String key) {
		if (cacheMap != null) {
			return cacheMap.getLocalPath(key);
		} else {
			return "";
		}
	}
	
	public final CacheItem getCacheItem(String key) {
		if (cacheMap != null) {
			return cacheMap.getItem(key);
		} else {
			return CacheItem.empty();
		}
		
	}
	
	public final void setState(String key, CacheState status) {
		if (cacheMap != null) {
			cacheMap.setStatus(key, status);
		}
	}
	
	public final void setItemProgress(String key, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(key, progress);
		}
	}
	
	public final void setItemDownloaded(String key, boolean downloaded) {
		if (cacheMap != null) {
			cacheMap.setDownloaded(key, downloaded);
		}
	}
	
	
	final boolean isPending(String key) {
		// Null-safe for both the lazily created set and the key.
		return ((pendingDownloads != null) &&
				(key != null) &&
				pendingDownloads.contains(key));
	}
	
	public final boolean startDownload(String key) {
		// A plain download that keeps any cached copy, with no autoplay.
		return enqueueDownload(key, false, false, null);
	}
		
	public final void cancelDownload(String key) {
		// Only QUEUED or DOWNLOADING items are cancelled. The map's status is not changed here,
		// but later through the downloader's CANCELLED broadcast.
		if ((cacheMap != null) &&
			(key != null) && (key.length() > 0)) {
			CacheState status = cacheMap.getStatus(key);
			if ((status == CacheState.QUEUED) ||
				(status == CacheState.DOWNLOADING)) {
			
				Intent intent =
					new Intent(
						"com.garnonia.mccaradabrazil.FileDownloader.action.CANCEL",
						null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.garnonia.mccaradabrazil.extra.FROM_URI", key);
				intent.putExtra("com.garnonia.mccaradabrazil.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.garnonia.mccaradabrazil.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(intent);
				
			}
		}
	}
		
	public final boolean deleteCache(final String key) {
		// Returns false for a null map, an empty key, items not marked downloaded, and whenever
		// NetworkUtils.canDownload is false. It returns true when deletion starts, or when there
		// is no path or no file, after resetting the item to READY at once.
		if (cacheMap == null) {
			return false;
			
		} else if ((key == null) || (key.length() <= 0)) {
			return false;
			
		} else if (!NetworkUtils.canDownload()) {
			return false;
			
		} else if (cacheMap.isDownloaded(key)) {
			final String localPath = cacheMap.getLocalPath(key);
			if ((localPath == null) || (localPath.length() <= 0)) {
				return true;
			}
			File file = new File(localPath);
			if (file.exists()) {
				FileDeleteTask task = new FileDeleteTask(
					new FileDeleteTask.DeleteResultListener() {
						@Override
						public void onDeleteResult(boolean success) {
							if (success) {
								// The callback runs after the asynchronous deletion and uses
								// whichever map is current at that time.
								if (cacheMap != null) {
									cacheMap.setDownloaded(key, false);
									cacheMap.setStatus(key, CacheState.READY);
								}
								broadcastDeleted(key, localPath);
							} else {
								broadcastFileError(key, getString(R.string.unable_to_delete_file, localPath));
							}
						}
					});
				task.execute(localPath);
				return true;
			} else {
				cacheMap.setDownloaded(key, false);
				cacheMap.setStatus(key, CacheState.READY);
				return true;
			}
			
		} else {
			return false;
		}
	}
	
	private static void markNotFound(Context context, String filename) {
		// Stores "notfound_" plus the filename in the "AudioCacheService" preferences, which
		// mergeAndDelete reads. apply writes the change asynchronously.
		if ((filename != null) && (filename.length() > 0)) {
			SharedPreferences prefs =
				context.getSharedPreferences(
					"AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}

		}
	}
	
	public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
		// Empty names are ignored, and a null map removes the entry instead of storing null, which
		// ConcurrentHashMap would reject.
		if ((filename != null) && (filename.length() > 0)) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cacheMaps != null) {
				if (cacheMap != null) {
					cacheMaps.put(filename, cacheMap);
				} else {
					cacheMaps.remove(filename);
				}
			}
		}
	}

	public static AudioCacheMap getCacheMap(String filename) {	
		// Returns null for an empty name, an unused registry, or an unknown name. selectFile
		// treats null as the signal to create and load the map.
		AudioCacheMap cacheMap = null;
		if ((filename != null) && (filename.length() > 0) &&
			(cacheMaps != null)) {
			cacheMap = cacheMaps.get(filename);
		}
		return cacheMap;
	}
	
}
