/*
 * Keeps one active AudioCacheMap, which maps source URIs to downloaded local files, and drives the
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services by starting
 * them with intents. It reacts to their local broadcasts through four inner receivers, which
 * onCreate registers and onDestroy unregisters. Commands arrive as onStartCommand actions or as
 * direct calls from clients bound through LocalBinder. currentFileName picks which cache file the
 * active map belongs to, and savingFileName and loadingFileName stop the same file from being
 * saved or loaded twice at once. pendingDownloads and activeDownloads track downloads, so the
 * service leaves the foreground and saves changes when the last one ends.
 */
package com.brabevia.taylorswiftmp3;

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
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.brabevia.taylorswiftmp3.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheStatusListener
{
	/**
	 * Name of the cache file the active map belongs to, empty until a file is selected. SAVE_CACHE
	 * and LOAD_CACHE fall back to it when their intent has no file name, and download events
	 * tagged with it are treated as events of the active map.
	 */
	String currentFileName = "";
	/**
	 * Load held back until the running save ends. The saver receiver starts it on SAVED, CANCELLED
	 * or ERROR, and startLoader clears it when it starts the same name.
	 */
	private String pendingLoadFileName = "";
	/**
	 * Set by every status change and by every finished load. It is compared with lastSaveTime in
	 * hasUnsavedChanges.
	 */
	private long lastChangeTime = 0;
	/**
	 * Set only when the saver reports SAVED for the file in savingFileName.
	 */
	private long lastSaveTime = 0;
	/**
	 * File the saver is working on, or "" when idle. A second save request for the same name is
	 * dropped, and saver replies for any other name are ignored.
	 */
	private String savingFileName;
	/**
	 * File the loader is working on, or "" when idle. It is matched the same way as
	 * savingFileName, but against loader replies.
	 */
	private String loadingFileName;
	/**
	 * URIs started here or reported as DOWNLOADING. The set is created on first use and set back
	 * to null once it is emptied, so every reader checks for null first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Downloads counted by startDownload. The receivers decrement it when a pending or
	 * current-file download ends, and at zero the service saves and leaves the foreground.
	 */
	private int activeDownloads = 0;
	
	/**
	 * Static registry of maps keyed by cache file name, created on the first putCache. It outlives
	 * any single service instance, so maps can be handed to the saver and to the loader path by
	 * name.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	LocalBroadcastManager localBroadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private StatusCallback statusListener;
	
	/**
	 * Turns a deletion result from the map into a broadcast: DELETED on success, or ERROR with a
	 * formatted message on failure.
	 */
	private AudioCacheMap.DeleteListener mapCallback = new AudioCacheMap.DeleteListener()
	{
		@Override
		public final void onDeleted(String url, String path, boolean result)
		{
			if (result)
				broadcastDeleted(url, path);
			else
				broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
		}
	};
	
	/**
	 * Map present from construction. onCreate replaces it if it is null or the shared EMPTY
	 * instance.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapCallback);
	/**
	 * Every status change marks the map dirty by stamping lastChangeTime, then broadcasts
	 * STATUS_CHANGE with the status name and URI, then forwards the change to statusListener if
	 * one is set.
	 */
	private StatusCallback mapStatusListener = new StatusCallback()
	{
		@Override
		public final void onStatusChanged(String url, CacheItem.CacheStatus status)
		{
			lastChangeTime = System.currentTimeMillis();
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.brabevia.taylorswiftmp3.AudioCache.broadcast.STATUS_CHANGE");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.brabevia.taylorswiftmp3.extra.STATUS", status.name());
			broadcastIntent.putExtra("com.brabevia.taylorswiftmp3.extra.FILE", url);
			localBroadcastManager.sendBroadcast(broadcastIntent);

			if (statusListener != null)
			{
				statusListener.onStatusChanged(url, status);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent)
	{
		// Bound clients get this instance and call its public methods directly, on the same
		// process.
		return new LocalBinder<AudioCacheService>(this);
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind, instead of onBind, when clients bind
		// again after all have unbound.
		return true;
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// localBroadcastManager must be set before the receivers are registered and before any
		// status callback can fire, because both use it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		// On Android O and later, the "audio_cache" channel must exist before the downloading
		// notification from getNotificationBuilder can be posted. It is set to low importance with
		// no badge, lights or vibration, and is hidden on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(mapCallback);
		
		// Attaching the listener makes changes to the map stamp lastChangeTime and reach broadcast
		// listeners.
		cacheMap.statusCallback = mapStatusListener;
		
		// Each receiver is registered only while its field is null. onDestroy sets the fields back
		// to null, so a later onCreate registers the receivers again.
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.brabevia.taylorswiftmp3.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.brabevia.taylorswiftmp3.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.brabevia.taylorswiftmp3.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.brabevia.taylorswiftmp3.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.brabevia.taylorswiftmp3.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		
		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.brabevia.taylorswiftmp3.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.brabevia.taylorswiftmp3.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.brabevia.taylorswiftmp3.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcastManager.registerReceiver(saverReceiver, filter);
			// The saving and loading names are reset together with registration, so a stale name
			// cannot block the first request.
			savingFileName = "";
		}
		
		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.brabevia.taylorswiftmp3.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.brabevia.taylorswiftmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.brabevia.taylorswiftmp3.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.brabevia.taylorswiftmp3.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcastManager.registerReceiver(loaderReceiver, filter);
			loadingFileName = "";
		}
		
		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.brabevia.taylorswiftmp3.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.brabevia.taylorswiftmp3.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.brabevia.taylorswiftmp3.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START and SET_ITEM take no action beyond the service being started. The other actions
		// dispatch to the public methods.
		String intentAction = intent.getAction();
		if (intentAction.equals("com.brabevia.taylorswiftmp3.AudioCache.action.START"))
		{
		}
		else if (intentAction.equals("com.brabevia.taylorswiftmp3.AudioCache.action.SAVE_CACHE"))
		{
			String fileName = intent.getStringExtra("com.brabevia.taylorswiftmp3.extra.FILENAME");
			// A missing or empty FILENAME falls back to currentFileName. If both are empty,
			// startSaver returns without doing anything.
			if (fileName == null || fileName.isEmpty())
			{
				if (currentFileName != null && currentFileName.length() > 0)
					fileName = currentFileName;
			}
			
			// With ONLY_IF_CHANGED set, the save runs only when hasUnsavedChanges. When the flag
			// is absent or false, the save always runs.
			if (!intent.getBooleanExtra("com.brabevia.taylorswiftmp3.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
				saveCache(fileName);
		}
		else if (intentAction.equals("com.brabevia.taylorswiftmp3.AudioCache.action.LOAD_CACHE"))
		{
			String fileName = intent.getStringExtra("com.brabevia.taylorswiftmp3.extra.FILENAME");
			if (fileName == null || fileName.isEmpty())
			{
				if (currentFileName != null && currentFileName.length() > 0)
					fileName = currentFileName;
			}
			
			startLoader(fileName);
		}
		else if (intentAction.equals("com.brabevia.taylorswiftmp3.AudioCache.action.SET_ITEM"))
		{
		}
		else if (intentAction.equals("com.brabevia.taylorswiftmp3.AudioCache.action.DOWNLOAD"))
		{
			// The AUTOPLAY_INTENT extra is passed on as the PendingIntent that is sent once the
			// download completes with AUTOPLAY set.
			startDownload(intent.getStringExtra("com.brabevia.taylorswiftmp3.extra.FROM_URI"),
					intent.getBooleanExtra("com.brabevia.taylorswiftmp3.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.brabevia.taylorswiftmp3.extra.AUTOPLAY", false),
					intent.getParcelableExtra("com.brabevia.taylorswiftmp3.extra.AUTOPLAY_INTENT"));
		}
		else if (intentAction.equals("com.brabevia.taylorswiftmp3.AudioCache.action.DELETE"))
		{
			deleteCache(intent.getStringExtra("com.brabevia.taylorswiftmp3.extra.FROM_URI"));
		}
		
		// The service is not recreated with a null intent after the process is killed.
		return Service.START_NOT_STICKY;
	}
	
	/**
	 * Called from onDestroy and when the last active download ends, and always saves under
	 * currentFileName.
	 */
	private void saveIfChanged()
	{
		if (hasUnsavedChanges())
			startSaver(currentFileName, cacheMap);
	}
	
	final void saveCache(String fileName)
	{
		startSaver(fileName, cacheMap);
	}
	
	/**
	 * Returns without saving when the name is empty, the map is null, or the same name is already
	 * being saved. The saver intent carries only the file name. The map itself is published in the
	 * static registry under that name first, and the saver is started as a foreground service.
	 */
	private void startSaver(String fileName, AudioCacheMap map)
	{
		if (fileName == null || fileName.length() == 0)
			return;
		
		if (map == null || fileName.equals(savingFileName))
			return;
		
		Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
		AudioCacheService.putCache(fileName, map);
		intent.putExtra("com.brabevia.taylorswiftmp3.extra.FILENAME", fileName);
		// Set before the start, so the SAVED, CANCELLED or ERROR reply can be matched against it.
		savingFileName = fileName;
		ContextCompat.startForegroundService(AudioCacheService.this, intent);
	}
	
	/**
	 * Starts AudioCacheLoader unless the name is empty or already loading. The loader receiver
	 * clears loadingFileName when the reply comes back, which allows the same name to be loaded
	 * again.
	 */
	final void startLoader(String fileName)
	{
		if (fileName == null || fileName.length() == 0)
			return;
		
		if (fileName.equals(loadingFileName))
			return;
		
		Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
		intent.putExtra("com.brabevia.taylorswiftmp3.extra.FILENAME", fileName);
		loadingFileName = fileName;
		AudioCacheService.this.startService(intent);
		if (fileName.equals(pendingLoadFileName))
			pendingLoadFileName = "";
	}
	
	/**
	 * A null map removes the entry for the name, and a null or empty name is ignored.
	 */
	public static void putCache(String fileName, AudioCacheMap map)
	{
		if (fileName == null || fileName.isEmpty())
			return;
		
		if (cacheMaps == null)
			cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
		
		if (map != null)
			cacheMaps.put(fileName, map);
		else
			cacheMaps.remove(fileName);
	}
	
	/**
	 * Returns null for a null or empty name, before any putCache has run, or when nothing is
	 * registered under the name.
	 */
	public static AudioCacheMap getCache(String fileName)
	{
		if (fileName == null || fileName.isEmpty() || cacheMaps == null)
			return null;
		
		return cacheMaps.get(fileName);
	}

	/**
	 * Makes the map for fileName the active one. If the registry has no map for it, a fresh map is
	 * registered and the loader is started to fill it. Otherwise that map gets this service's
	 * callbacks again, which onDestroy clears. With merge set, the previously active map's entries
	 * are merged into it. currentFileName changes only after the map is chosen.
	 */
	final void selectFile(String fileName, boolean merge)
	{
		AudioCacheMap newMap = getCache(fileName);
		if (newMap == null)
		{
			cacheMap = new AudioCacheMap(mapCallback);
			cacheMap.statusCallback = mapStatusListener;
			putCache(fileName, cacheMap);
			startLoader(fileName);
		}
		else
		{
			newMap.deleteListener = mapCallback;
			newMap.statusCallback = mapStatusListener;
			if (merge && cacheMap != null && newMap != cacheMap)
				newMap.mergeFrom(cacheMap);
			
			cacheMap = newMap;
		}
		
		currentFileName = fileName;
	}
	
	/**
	 * For example, a change at 1000 ms and a save at 900 ms give true; a new save at 1200 ms makes
	 * it false until the next change.
	 */
	private boolean hasUnsavedChanges()
	{
		return lastChangeTime > lastSaveTime;
	}
	
	/**
	 * ArraySet ignores duplicates, so reporting the same URI twice leaves one entry.
	 */
	private void addPendingDownload(String fromUri)
	{
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<String>();
		
		pendingDownloads.add(fromUri);
	}
	
	/**
	 * Safe to call with a null URI or before any download, and returns false in both cases.
	 */
	final boolean isDownloading(String fromUri)
	{
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}
	
	/**
	 * Uses the cached copy if there is one, does not autoplay and has no resume intent.
	 */
	public final boolean enqueueDownload(String fromUri)
	{
		return startDownload(fromUri, false, false, null);
	}
	
	/**
	 * Built once and reused, so each progress update changes the same builder and keeps the title,
	 * icon and ongoing flag.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		
		return notificationBuilder;
	}
	
	/**
	 * Returns true when the URI is already pending, or when it is cached and its file exists; in
	 * that case the status becomes READY and ALREADY_IN_CACHE is broadcast. Returns false when
	 * there is no map, the URI is empty, or there is no connectivity. Otherwise the service goes
	 * foreground, marks the URI QUEUED under a new file path, starts FileDownloader and records
	 * the URI as pending.
	 */
	public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent resumeIntent)
	{
		if (isDownloading(fromUri))
			return true;
		
		if (cacheMap == null || fromUri == null || fromUri.length() == 0)
			return false;
		
		if (!overwrite)
		{
			// A cached entry whose file is gone from disk falls through and is downloaded again.
			if (cacheMap.isCached(fromUri))
			{
				String filePath = cacheMap.getFilePath(fromUri);
				File file = new File(filePath);
				
				if (file.exists())
				{
					cacheMap.setStatus(fromUri, CacheStatus.READY);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.brabevia.taylorswiftmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.brabevia.taylorswiftmp3.extra.FROM_URI", fromUri);
					broadcastIntent.putExtra("com.brabevia.taylorswiftmp3.extra.TO_PATH", filePath);
					localBroadcastManager.sendBroadcast(broadcastIntent);
					return true;
				}
			}
		}
		
		// The connectivity check comes after the cache check, so cached items are still reported
		// while offline.
		if (!ConnectivityChecker.isAvailable())
			return false;
		
		NotificationCompat.Builder builder = getNotificationBuilder();
		Notification notification = builder.setContentText("").build();
		// Incremented before startForeground. The receivers decrement it when this download
		// finishes, is cancelled or fails.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
		cacheMap.setStatus(fromUri, CacheStatus.QUEUED);
		// The directory may already exist, so the result of mkdirs is not checked.
		File dir = new File(cacheMap.getDirectory());
		dir.mkdirs();
		// A new path is assigned before the extras are built, so TO_PATH reads back this new path.
		String newPath = cacheMap.newFilePath(fromUri);
		cacheMap.setPath(fromUri, newPath);
		
		Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
		downloadIntent.putExtra("com.brabevia.taylorswiftmp3.extra.FROM_URI", fromUri);
		downloadIntent.putExtra("com.brabevia.taylorswiftmp3.extra.TO_PATH", cacheMap.getFilePath(fromUri));
		downloadIntent.putExtra("com.brabevia.taylorswiftmp3.extra.ACCEPT_HEADER", "audio/*");
		downloadIntent.putExtra("com.brabevia.taylorswiftmp3.extra.AUTOPLAY", autoplay);
		// Tags every event of this download with the cache file active now. After the user
		// switches files, the receiver uses this tag to tell which map the event belongs to.
		downloadIntent.putExtra("com.brabevia.taylorswiftmp3.extra.AUDIO_CACHE_FILENAME", currentFileName);
		downloadIntent.putExtra("com.brabevia.taylorswiftmp3.extra.TIMESTAMP", System.currentTimeMillis());
		if (resumeIntent != null)
			downloadIntent.putExtra("com.brabevia.taylorswiftmp3.extra.AUTOPLAY_INTENT", resumeIntent);
		
		// The downloader always gets false here. The overwrite argument only decides whether the
		// cached-file check above is skipped.
		downloadIntent.putExtra("com.brabevia.taylorswiftmp3.extra.OVERWRITE", false);
		
		ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
		unacceptableMimeTypes.add("text/html");
		downloadIntent.putStringArrayListExtra("com.brabevia.taylorswiftmp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
		
		AudioCacheService.this.startService(downloadIntent);
		// Recorded after the start, so isDownloading returns true for any later request for the
		// same URI.
		addPendingDownload(fromUri);
		return true;
	}
	
	/**
	 * Returns false for no map, an empty URI, no connectivity, or a URI that is not cached.
	 * Returns true otherwise, before any deletion has finished. An existing file is deleted
	 * asynchronously by FileDeleter. On success the entry's keep flag is cleared, its status is
	 * set to READY and DELETED is broadcast; on failure an ERROR with a message is broadcast.
	 */
	public final boolean deleteCache(final String fromUri)
	{
		if (cacheMap == null || fromUri == null || fromUri.length() == 0)
			return false;
		
		if (!ConnectivityChecker.isAvailable())
		{
			return false;
		}
		
		if (!cacheMap.isCached(fromUri))
		{
			return false;
		}
		else
		{
			String path = cacheMap.getFilePath(fromUri);
			if (path != null && path.length() > 0)
			{
				File file = new File(path);
				if (file.exists())
				{
					new FileDeleter(new FileDeleter.DeleteCallback()
					{
						@Override
						public final void onResult(boolean success)
						{
							if (success)
							{
								cacheMap.setKeep(fromUri, false);
								cacheMap.setStatus(fromUri, CacheStatus.READY);
								broadcastDeleted(fromUri, path);
							}
							else
							{
								broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
							}
						}
					}).execute(path);
				}
				else
				{
					// The file is already gone, so the entry is reset without any broadcast.
					cacheMap.setKeep(fromUri, false);
					cacheMap.setStatus(fromUri, CacheStatus.READY);
				}
			}
			
			return true;
		}
	}
	
	/**
	 * Returns CacheItem.empty() instead of null while there is no active map.
	 */
	public final CacheItem getCacheItem(String fromUri)
	{
		if (cacheMap != null)
			return cacheMap.getItem(fromUri);
		else
			return CacheItem.empty();
	}
	
	public final boolean hasCacheEntry(String fromUri)
	{
		if (cacheMap != null)
			return cacheMap.hasEntry(fromUri);
		else
			return false;
	}
	
	public final boolean isCached(String fromUri)
	{
		if (cacheMap != null)
			return cacheMap.isCached(fromUri);
		else
			return false;
	}
	
	public final void setKeep(String fromUri, boolean keep)
	{
		if (cacheMap != null)
			cacheMap.setKeep(fromUri, keep);
	}
	
	public final void setSize(String fromUri, int size)
	{
		if (cacheMap != null)
			cacheMap.setSize(fromUri, size);
	}
	
	public final void setStatus(String fromUri, CacheStatus status)
	{
		if (cacheMap != null)
			cacheMap.setStatus(fromUri, status);
	}
	
	/**
	 * Returns "" while there is no active map.
	 */
	public final String getFilePath(String fromUri)
	{
		return cacheMap != null ? cacheMap.getFilePath(fromUri) : "";
	}
	
	/**
	 * Receivers are unregistered first, so no reply arrives while the service shuts down.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		
		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		
		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		
		// Must run before cacheMap is cleared, because it saves the active map under
		// currentFileName.
		saveIfChanged();
		
		// The map can stay in the static registry, so its callbacks are detached and no longer
		// reach this destroyed service.
		if (cacheMap != null)
		{
			cacheMap.statusCallback = null;
			cacheMap.deleteListener = null;
		}
		
		cacheMap = null;
		super.onDestroy();
	}
	
	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.brabevia.taylorswiftmp3.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.brabevia.taylorswiftmp3.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.brabevia.taylorswiftmp3.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	final void broadcastLoaded(String fileName)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.brabevia.taylorswiftmp3.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.brabevia.taylorswiftmp3.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	final void broadcastCancelled(String fileName)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.brabevia.taylorswiftmp3.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.brabevia.taylorswiftmp3.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.brabevia.taylorswiftmp3.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.brabevia.taylorswiftmp3.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.brabevia.taylorswiftmp3.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Error with an empty FILE extra and no message, used when the failing item is not named.
	 */
	final void broadcastError()
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.brabevia.taylorswiftmp3.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.brabevia.taylorswiftmp3.extra.FILE", "");
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	final void broadcastErrorMessage(String fromUri, String errorMessage)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.brabevia.taylorswiftmp3.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.brabevia.taylorswiftmp3.extra.ERROR_MESSAGE", errorMessage);
		broadcastIntent.putExtra("com.brabevia.taylorswiftmp3.extra.FILE", fromUri);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Writes "notfound_" plus the file name as true into the private "AudioCacheService"
	 * preferences. apply writes the change in the background.
	 */
	private static void markNotFound(Context context, String fileName)
	{
		if (fileName == null || fileName.length() <= 0)
			return;
		
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putBoolean("notfound_" + fileName, true);
				editor.apply();
			}
		}
	}
	
	/**
	 * Returns false for an empty name or a name that was never marked. fileName must not be null,
	 * because its length is read first.
	 */
	static boolean isMarkedNotFound(Context context, String fileName)
	{
		boolean markedNotFound = false;
		if (fileName.length() <= 0)
			return markedNotFound;
		
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			markedNotFound = prefs.getBoolean("notfound_" + fileName, false);
		}
		
		return markedNotFound;
	}

	/**
	 * Download events are ignored unless they carry the current cache file name or the current map
	 * already has an entry for the URI; a cancel or error still ends a download that is pending here.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String audioCacheFileName = intent.getStringExtra("com.brabevia.taylorswiftmp3.extra.AUDIO_CACHE_FILENAME");
			// True only when the event names the cache file active now.
			boolean isCurrentFile = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);
			
			if ("com.brabevia.taylorswiftmp3.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.brabevia.taylorswiftmp3.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0)
					return;

				// Events for another cache file are dropped unless the active map has an entry for
				// the URI.
				if (!isCurrentFile && !cacheMap.hasEntry(fromUri))
					return;
				
				String toPath = intent.getStringExtra("com.brabevia.taylorswiftmp3.extra.TO_PATH");
				cacheMap.setStatus(fromUri, CacheStatus.DOWNLOADING);
				// Marking the URI pending lets the later end event decrement activeDownloads, even
				// when the event is not tagged with the current file.
				addPendingDownload(fromUri);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.brabevia.taylorswiftmp3.AudioCache.broadcast.DOWNLOADING");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.brabevia.taylorswiftmp3.extra.FROM_URI", fromUri);
				broadcastIntent.putExtra("com.brabevia.taylorswiftmp3.extra.TO_PATH", toPath);
				localBroadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			
			if ("com.brabevia.taylorswiftmp3.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.brabevia.taylorswiftmp3.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0)
					return;

				if (isCurrentFile || cacheMap.hasEntry(fromUri))
				{
					String toPath = intent.getStringExtra("com.brabevia.taylorswiftmp3.extra.TO_PATH");
					// The finished file is kept and marked DOWNLOADED in the active map.
					cacheMap.setKeep(fromUri, true);
					cacheMap.setStatus(fromUri, CacheStatus.DOWNLOADED);
					
					// The resume intent is sent only when AUTOPLAY was set. If its target has been
					// cancelled, the exception is ignored.
					if (intent.getBooleanExtra("com.brabevia.taylorswiftmp3.extra.AUTOPLAY", false))
					{
						PendingIntent resumeIntent = intent.getParcelableExtra("com.brabevia.taylorswiftmp3.extra.AUTOPLAY_INTENT");
						if (resumeIntent != null)
						{
							try
							{
								resumeIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
							}
						}
					}
					
					// Computed before the URI leaves pendingDownloads, because isDownloading would
					// return false afterwards.
					boolean canUpdateNotification = isCurrentFile || isDownloading(fromUri);
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					
					broadcastDownloaded(fromUri, toPath);

					if (canUpdateNotification)
					{
						activeDownloads--;
						// When the count reaches zero, pending changes are saved and the
						// notification is removed. Clamping to zero covers end events for
						// downloads this counter never included.
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				
				else
				{
					// The download belongs to a cache file that is not active and has no entry
					// here. AudioCacheUpdater gets the original extras plus the file name, key and
					// path, and its replies arrive at AudioCacheUpdaterReceiver.
					String toPath = intent.getStringExtra("com.brabevia.taylorswiftmp3.extra.TO_PATH");
					if (audioCacheFileName != null && !audioCacheFileName.isEmpty()
						&& toPath != null && !toPath.isEmpty())
					{
						Intent updaterIntent = new Intent("com.brabevia.taylorswiftmp3.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						updaterIntent.putExtras(intent.getExtras());
						
						updaterIntent.putExtra("com.brabevia.taylorswiftmp3.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
						updaterIntent.putExtra("com.brabevia.taylorswiftmp3.extra.KEY", fromUri);
						updaterIntent.putExtra("com.brabevia.taylorswiftmp3.extra.PATH", toPath);
						
						ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
					}
				}
			}
			else if ("com.brabevia.taylorswiftmp3.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.brabevia.taylorswiftmp3.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0)
					return;
				
				if (!isCurrentFile && !cacheMap.hasEntry(fromUri))
					return;
				
				long progressBytes = intent.getLongExtra("com.brabevia.taylorswiftmp3.extra.PROGRESS_BYTES", 0);
				long totalBytes = intent.getLongExtra("com.brabevia.taylorswiftmp3.extra.TOTAL_BYTES", 0);
				
				String toPath = intent.getStringExtra("com.brabevia.taylorswiftmp3.extra.TO_PATH");
				String fileName = "";
				if (toPath != null)
				{
					// Shows only the last path segment, split at '/' and otherwise at '\'. For
					// example, "/data/audio/song.mp3" gives "song.mp3", and a null path gives "".
					int slashIndex = toPath.lastIndexOf('/');
					if (slashIndex < 0)
						slashIndex = toPath.lastIndexOf('\\');
					
					if (slashIndex >= 0)
						fileName = toPath.substring(slashIndex + 1);
					else
						fileName = toPath;
				}

				NotificationCompat.Builder builder = getNotificationBuilder();
				Notification notification = builder.setContentText(fileName)
												   .setProgress((int)totalBytes, (int)progressBytes, false)
												   .build();
				// Uses the same id as startForeground, so this replaces the foreground
				// notification instead of adding a second one.
				notificationManager.notify(R.id.audio_download_notification, notification);
				return;
			}
			else if ("com.brabevia.taylorswiftmp3.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.brabevia.taylorswiftmp3.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0)
					return;
				
				// The status changes only if the event belongs to the active map, and the counter
				// drops only if the URI was current or pending.
				if (isCurrentFile || cacheMap.hasEntry(fromUri))
					cacheMap.setStatus(fromUri, CacheStatus.CANCELLED);
				
				if (isCurrentFile || isDownloading(fromUri))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					
					activeDownloads--;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if ("com.brabevia.taylorswiftmp3.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.brabevia.taylorswiftmp3.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0)
					return;
				
				// An error is dropped only when it is unrelated on all three counts: file tag, map
				// entry and pending set.
				if (!isCurrentFile && !cacheMap.hasEntry(fromUri) && !isDownloading(fromUri))
					return;
				
				if (isCurrentFile || cacheMap.hasEntry(fromUri))
					cacheMap.setStatus(fromUri, CacheStatus.ERROR);
				String errorMessage = intent.getStringExtra("com.brabevia.taylorswiftmp3.extra.ERROR_MESSAGE");
				// A non-empty message is forwarded with the URI; otherwise a bare error is
				// broadcast.
				if (errorMessage != null && errorMessage.length() > 0)
				{
					broadcastErrorMessage(fromUri, errorMessage);
				}
				else
				{
					broadcastError();
				}
				
				if (isCurrentFile || isDownloading(fromUri))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					
					activeDownloads--;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}
	
	/**
	 * Handles replies about downloads handed to AudioCacheUpdater. SAVED sends the autoplay resume
	 * intent and broadcasts DOWNLOADED in both branches. CANCELLED and ERROR only settle the
	 * pending set and the counter, without any broadcast.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.brabevia.taylorswiftmp3.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.brabevia.taylorswiftmp3.extra.KEY");
				if (fromUri == null || fromUri.length() <= 0)
					return;
				
				String toPath = intent.getStringExtra("com.brabevia.taylorswiftmp3.extra.PATH");
				
				if (intent.getBooleanExtra("com.brabevia.taylorswiftmp3.extra.AUTOPLAY", false))
				{
					PendingIntent resumeIntent = intent.getParcelableExtra("com.brabevia.taylorswiftmp3.extra.AUTOPLAY_INTENT");
					if (resumeIntent != null)
					{
						try
						{
							resumeIntent.send();
						}
						catch (PendingIntent.CanceledException e)
						{
						}
					}
				}
				
				// Only a URI still pending here counts against activeDownloads.
				if (isDownloading(fromUri))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					broadcastDownloaded(fromUri, toPath);

					activeDownloads--;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
				else
				{
					broadcastDownloaded(fromUri, toPath);
				}
			}
			else if ("com.brabevia.taylorswiftmp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.brabevia.taylorswiftmp3.extra.KEY");
				if (fromUri == null || fromUri.length() <= 0)
					return;
				
				if (isDownloading(fromUri))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					activeDownloads--;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if ("com.brabevia.taylorswiftmp3.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.brabevia.taylorswiftmp3.extra.KEY");
				if (fromUri == null || fromUri.length() <= 0)
					return;
				
				if (isDownloading(fromUri))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					activeDownloads--;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Replies for any name other than savingFileName are ignored. Each of the three outcomes ends
	 * the save and then starts any deferred load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.brabevia.taylorswiftmp3.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fileName = intent.getStringExtra("com.brabevia.taylorswiftmp3.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName))
				{
					// Stamped when the reply arrives, so hasUnsavedChanges returns false until the
					// next status change or load.
					lastSaveTime = System.currentTimeMillis();
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.brabevia.taylorswiftmp3.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.brabevia.taylorswiftmp3.extra.FILENAME", fileName);
					localBroadcastManager.sendBroadcast(broadcastIntent);
					// Cleared so a later save of the same name is not dropped as a duplicate.
					savingFileName = "";
					
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
					{
						startLoader(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
			else if ("com.brabevia.taylorswiftmp3.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.brabevia.taylorswiftmp3.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName))
				{
					broadcastCancelled(fileName);
					savingFileName = "";
					
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
					{
						startLoader(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
			else if ("com.brabevia.taylorswiftmp3.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.brabevia.taylorswiftmp3.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName))
				{
					broadcastError();
					savingFileName = "";
					
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
					{
						startLoader(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
		}
	}
	
	/**
	 * Applies loader results to the active map. MERGE_AND_DELETE marks results that fold another
	 * cache file into the current one.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.brabevia.taylorswiftmp3.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.brabevia.taylorswiftmp3.extra.FILENAME");
				if (fileName == null || fileName.length() <= 0)
					return;
				
				// The loaded file's map from the registry becomes active, takes in the old active
				// map's entries and is registered under currentFileName. The source file in
				// private app storage is then deleted, marked not found and removed from the
				// registry. Nothing happens if the name is the current file or the registry has no
				// map for it.
				if (intent.getBooleanExtra("com.brabevia.taylorswiftmp3.extra.MERGE_AND_DELETE", false))
				{
					boolean failed = true;
					if (!fileName.equals(currentFileName))
					{
						AudioCacheMap newMap = AudioCacheService.getCache(fileName);
						if (newMap != null)
						{
							newMap.deleteListener = mapCallback;
							newMap.statusCallback = mapStatusListener;
							if (newMap != cacheMap && cacheMap != null)
								newMap.mergeFrom(cacheMap);

							cacheMap = newMap;
							// Registered under the current name, so currentFileName stays
							// unchanged and the merged data is saved under it.
							AudioCacheService.putCache(currentFileName, cacheMap);
							
							File file = getFileStreamPath(fileName);
							final String filePath = file.getAbsolutePath();
							if (file.exists())
							{
								new FileDeleter(new FileDeleter.DeleteCallback()
								{
									@Override
									public final void onResult(boolean success) {}
								}).execute(filePath);
							}
							
							markNotFound(AudioCacheService.this, fileName);
							if (AudioCacheService.cacheMaps != null)
								AudioCacheService.cacheMaps.remove(fileName);
							
							failed = false;
						}
					}
					
					if (failed)
						return;
					
					// Stamped so the merged map counts as unsaved and is written by the next
					// conditional save.
					lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(fileName);
				}
				else
				{
					// A plain load is applied only while its name is still current. selectFile
					// with merge set takes the registry's map and merges the previously active map
					// into it.
					if (fileName.equals(currentFileName))
					{
						selectFile(fileName, true);
						if (fileName.equals(pendingLoadFileName))
							pendingLoadFileName = "";
						
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
					}
					// Cleared even when the name is no longer current, so a later load of that
					// name is not blocked.
					if (fileName.equals(loadingFileName))
						loadingFileName = "";
				}
			}
			else if ("com.brabevia.taylorswiftmp3.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.brabevia.taylorswiftmp3.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName))
				{
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			}
			else if ("com.brabevia.taylorswiftmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String fileName = intent.getStringExtra("com.brabevia.taylorswiftmp3.extra.FILENAME");
				// For a merge source, the name is only recorded in preferences, and
				// loadingFileName stays as it is.
				if (intent.getBooleanExtra("com.brabevia.taylorswiftmp3.extra.MERGE_AND_DELETE", false))
				{
					markNotFound(AudioCacheService.this, fileName);
				}
				else
				{
					if (fileName != null && fileName.equals(loadingFileName))
					{
						broadcastError();
						loadingFileName = "";
					}
				}
			}
			else if ("com.brabevia.taylorswiftmp3.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.brabevia.taylorswiftmp3.extra.FILENAME");
				// Errors for a merge source are ignored. Other errors end the load with a bare
				// error broadcast.
				if (!intent.getBooleanExtra("com.brabevia.taylorswiftmp3.extra.MERGE_AND_DELETE", false))
				{
					if (fileName != null && fileName.equals(loadingFileName))
					{
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}
}
