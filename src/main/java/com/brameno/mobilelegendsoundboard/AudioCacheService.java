/*
 * Keeps an in-memory map of audio URLs to cached files for one named cache file at a time, and
 * coordinates separate worker services that load, save, update and download through local
 * broadcasts. Requests arrive as start intents or direct calls. For each one the service starts a
 * worker with a file name or URL and records what is in flight in loadingFile, pendingSaveFile,
 * queuedFiles and activeDownloads. The matching inner receiver clears that record when the worker
 * broadcasts its result, then sends this service's own AudioCache broadcasts. Maps pass between
 * this service and the workers through the static cacheMaps registry, keyed by cache file name.
 * The service stays in the foreground while downloads are counted, and it saves the current map
 * when that count returns to zero or when it is destroyed.
 */
package com.brameno.mobilelegendsoundboard;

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

import com.brameno.mobilelegendsoundboard.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Static, so it outlives any one service instance. A map is registered here under its cache
     * file name before a saver is started with only that name, and it is looked up here when a
     * load result names a file. It is created lazily by putCacheMap and stays null until the first
     * registration, which getCacheMap treats as empty.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the cache file the current map belongs to; it stays empty until setCurrentFile or a
     * load selects one. It is stamped onto download and cancel requests so that downloader
     * broadcasts can be matched back to it.
     */
    private String currentFile = "";
	/**
	 * A cache file to load once the save in progress finishes, is cancelled or fails; it is
	 * cleared once that load starts or the file is selected. Empty means nothing is waiting.
	 */
	private String nextFile = "";

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Both times are wall-clock millis and start at zero. The map counts as unsaved while the last
     * change is later than the last confirmed save: for example, a change at 5000 and a save at
     * 4000 means unsaved.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Name of the single save this service waits for. Only a saver broadcast carrying this exact
     * name is acted on, and starting a save of another name replaces it.
     */
    private String pendingSaveFile;
    /**
     * Name of the load in flight; loadCacheFile will not start a second load of the same name
     * until a loader broadcast clears it.
     */
    private String loadingFile;
    /**
     * URLs whose downloads hold a count in activeDownloads. The set is kept null rather than
     * empty, and isQueued checks for that.
     */
    private Set<String> queuedFiles;
    /**
     * Number of download requests holding the foreground notification. Each counted startDownload
     * increments it, and each finishing path calls releaseDownload once.
     */
    private int activeDownloads;

    /**
     * Optional extra listener, told after the STATUS_CHANGE broadcast is sent.
     */
    private StatusListener statusListener;

    /**
     * Given to every map this service adopts, so that file deletions the map performs are reported
     * either as DELETED or as an error naming the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onFileDeleted(String fileName, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(fileName, filePath);
                return;
            }
            broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, filePath));
        }
    };

    /**
     * The current in-memory map. It is replaced whenever a different cache file is selected or
     * merged, and it is null after onDestroy, which is why the public accessors check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    LocalBroadcastManager broadcastManager;

    /**
     * Installed as the status listener of each adopted map. Every status change counts as an
     * unsaved change, so the next saveIfChanged writes the map.
     */
    private StatusListener forwardingListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String url, CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.brameno.mobilelegendsoundboard.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.brameno.mobilelegendsoundboard.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.brameno.mobilelegendsoundboard.extra.FILE", url);
            broadcastManager.sendBroadcast(broadcastIntent);

            if (statusListener != null) {
                statusListener.onStatusChanged(url, status);
            }
        }
    };

    /**
     * Handles results from AudioCacheLoader. There are two kinds of load: plain loads started by
     * loadCacheFile, matched against currentFile and loadingFile, and prefetch loads flagged
     * MERGE_AND_DELETE, which are folded into the current map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            boolean mergeAndDelete;
            if ("com.brameno.mobilelegendsoundboard.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra("com.brameno.mobilelegendsoundboard.extra.FILENAME");
                // A missing or empty name is ignored, so nothing is merged or selected for it.
                if (fileName != null && fileName.length() > 0) {
                    mergeAndDelete = intent.getBooleanExtra("com.brameno.mobilelegendsoundboard.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge into the current cache and delete the loaded file
                        if (mergeCache(fileName)) {
                            // Bumping the change time makes the merged entries count as unsaved,
                            // so they reach disk on the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else {
                        // A finished load is applied only if its file is still the current one;
                        // either way its file may be loaded again.
                        if (fileName.equals(currentFile)) {
                            // Passing true merges the entries gathered while the load ran into
                            // whatever map is now registered under this name. If the registered
                            // map is the one already in use, nothing is merged.
                            selectCache(fileName, true);
                            if (fileName.equals(nextFile)) {
                                nextFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFile = "";
                        } else if (fileName.equals(loadingFile)) {
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.brameno.mobilelegendsoundboard.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.brameno.mobilelegendsoundboard.extra.FILENAME");
                // Only the load this service is waiting for is reported; cancellations for other
                // names are ignored.
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            } else if ("com.brameno.mobilelegendsoundboard.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                fileName = intent.getStringExtra("com.brameno.mobilelegendsoundboard.extra.FILENAME");
                mergeAndDelete = intent.getBooleanExtra("com.brameno.mobilelegendsoundboard.extra.MERGE_AND_DELETE", false);

                // A plain load that finds no file reports a generic error. A prefetch that finds
                // none is remembered, so prefetch skips that name from then on.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
                else {
                    markNotFound(AudioCacheService.this, fileName);
                }
            } else if ("com.brameno.mobilelegendsoundboard.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.brameno.mobilelegendsoundboard.extra.FILENAME");
                mergeAndDelete = intent.getBooleanExtra("com.brameno.mobilelegendsoundboard.extra.MERGE_AND_DELETE", false);

                // Errors from prefetch loads are dropped without a broadcast; only the awaited
                // plain load reports one.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Registers the map under the cache file name, or removes the entry when map is null. Null or
     * empty names are ignored, so a map for a service with no current file is never registered.
     */
    public static void putCacheMap(String file, AudioCacheMap map) {
        if (file != null && file.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (map != null) {
                cacheMaps.put(file, map);
            } else {
                cacheMaps.remove(file);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under that name.
     */
    public static AudioCacheMap getCacheMap(String file) {
        if (file != null && file.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(file);
            }
        }
        return null;
    }

    /**
     * Sets a persistent notfound_ flag for the file in the preferences named after this class;
     * prefetch reads the same key. SharedPreferences.apply writes it in the background. Nothing in
     * this class clears the flag.
     */
    private static void markNotFound(Context context, String file) {
        if (file != null && file.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheSaver. Each outcome for the awaited name ends the wait and
     * then starts the load held back in nextFile. Only a confirmed SAVED moves lastSaveTime, so
     * after a cancelled or failed save the map still counts as unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("com.brameno.mobilelegendsoundboard.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = intent.getStringExtra("com.brameno.mobilelegendsoundboard.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveFile)) {
                    // Recording the save time marks every change up to now as persisted; any later
                    // change makes hasUnsavedChanges true again.
                    lastSaveTime = System.currentTimeMillis();

                    Intent saveBroadcast = new Intent();
                    saveBroadcast.setAction("com.brameno.mobilelegendsoundboard.AudioCache.broadcast.SAVED");
                    saveBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    saveBroadcast.putExtra("com.brameno.mobilelegendsoundboard.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(saveBroadcast);

                    pendingSaveFile = "";

                    if (nextFile != null && nextFile.length() > 0) {
                        loadCacheFile(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("com.brameno.mobilelegendsoundboard.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.brameno.mobilelegendsoundboard.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveFile)) {
                    broadcastCancelled(fileName);

                    pendingSaveFile = "";

                    // Load the cache file that was waiting for the save
                    if (nextFile != null && nextFile.length() > 0) {
                        loadCacheFile(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("com.brameno.mobilelegendsoundboard.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.brameno.mobilelegendsoundboard.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveFile)) {
                    broadcastError();

                    pendingSaveFile = "";

                    // Load the cache file that was waiting for the save
                    if (nextFile != null && nextFile.length() > 0) {
                        loadCacheFile(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles broadcasts from FileDownloader. A broadcast is taken as belonging to this service
     * when its AUDIO_CACHE_FILENAME equals currentFile or, failing that, when the current map
     * already tracks the URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean matchingCache = false;
            String cacheFile = intent.getStringExtra("com.brameno.mobilelegendsoundboard.extra.AUDIO_CACHE_FILENAME");
            if (cacheFile != null && cacheFile.equals(currentFile)) {
                matchingCache = true;
            }
            if ("com.brameno.mobilelegendsoundboard.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.brameno.mobilelegendsoundboard.extra.FROM_URI");
                // Adding the URL to queuedFiles here means the later DOWNLOADED, CANCELLED or
                // ERROR broadcast for it releases a download count.
                if (fromUri != null && fromUri.length() > 0 && (matchingCache || cacheMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.brameno.mobilelegendsoundboard.extra.TO_PATH");
                    // Mark as downloading and track it
                    cacheMap.setStatus(fromUri, CacheState.DOWNLOADING);
                    addQueued(fromUri);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.brameno.mobilelegendsoundboard.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.brameno.mobilelegendsoundboard.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.brameno.mobilelegendsoundboard.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            if ("com.brameno.mobilelegendsoundboard.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.brameno.mobilelegendsoundboard.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (matchingCache || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.brameno.mobilelegendsoundboard.extra.TO_PATH");

                        // The flag and status are set before the autoplay intent is sent and
                        // before DOWNLOADED is rebroadcast.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheState.DOWNLOADED);

                        // Handle auto-play
                        boolean autoplay = intent.getBooleanExtra("com.brameno.mobilelegendsoundboard.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.brameno.mobilelegendsoundboard.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // Play the audio
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // No need to handle this
                                }
                            }
                        }

                        // queued must be read before removeQueued, which would make isQueued
                        // false. A counted download therefore releases its count once, here.
                        boolean queued = matchingCache || isQueued(fromUri);
                        removeQueued(fromUri);

                        broadcastDownloaded(fromUri, toPath);

                        if (queued) {
                            releaseDownload();
                        }
                    }
                    // A download stamped with another cache file name is written into that file
                    // through AudioCacheUpdater. When this receiver has already removed the URL
                    // from the queue, the updater's SAVED reply only rebroadcasts DOWNLOADED.
                    // startSetDownloaded does nothing when the broadcast carried no cache file
                    // name.
                    if (!matchingCache) {
                        // Record the download in the cache file it belongs to
                        String toPath = intent.getStringExtra("com.brameno.mobilelegendsoundboard.extra.TO_PATH");
                        startSetDownloaded(cacheFile, fromUri, toPath, intent);
                    }
                }
            } else if ("com.brameno.mobilelegendsoundboard.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.brameno.mobilelegendsoundboard.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (matchingCache || cacheMap.contains(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.brameno.mobilelegendsoundboard.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.brameno.mobilelegendsoundboard.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.brameno.mobilelegendsoundboard.extra.TO_PATH");
                    // Only the last path segment is shown: a TO_PATH of /data/audio/hero.mp3 shows
                    // hero.mp3. A PROGRESS broadcast without byte counts yields a bar whose
                    // maximum and progress are both zero.
                    String fileName = toPath != null ? baseName(toPath) : "";
                    Notification notification = getNotificationBuilder().setContentText(fileName).setProgress((int) totalBytes, (int) progressBytes, false).build();
                    // Uses the same id as startForeground, so progress updates replace the
                    // foreground notification instead of adding another.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.brameno.mobilelegendsoundboard.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.brameno.mobilelegendsoundboard.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (matchingCache || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheState.CANCELLED);

                    // Cancelled and failed downloads release their count the same way finished
                    // ones do, so the foreground state ends once every counted download is over.
                    if (matchingCache || isQueued(fromUri)) {
                        removeQueued(fromUri);
                        releaseDownload();
                    }
                }
            } else if ("com.brameno.mobilelegendsoundboard.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.brameno.mobilelegendsoundboard.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (matchingCache || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheState.ERROR);

                    String message = intent.getStringExtra("com.brameno.mobilelegendsoundboard.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        // Broadcast the error message if we have it
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.brameno.mobilelegendsoundboard.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.brameno.mobilelegendsoundboard.extra.ERROR_MESSAGE", message);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        // Otherwise generic error
                        broadcastError();
                    }

                    if (matchingCache || isQueued(fromUri)) {
                        removeQueued(fromUri);
                        releaseDownload();
                    }
                }
            }
        }
    }

    /**
     * Returns the text after the last '/', or after the last '\' when there is no '/', or the
     * whole string when neither occurs; null gives an empty string. For example, a\b/c.mp3 gives
     * c.mp3, because a forward slash is looked for first.
     */
    private static String baseName(String path) {
        if (path != null) {
            int index = path.lastIndexOf('/');
            if (index < 0) {
                index = path.lastIndexOf('\\');
            }
            if (index >= 0) {
                path = path.substring(index + 1);
            }
        }
        else {
            path = "";
        }
        return path;
    }

    /**
     * Gives back one download count. When it reaches zero, the map is saved if it changed and the
     * foreground notification is removed. The count is clamped at zero, so a release at 0 leaves
     * it at 0, and the next startDownload brings it to 1.
     */
    private void releaseDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;

            saveIfChanged();

            stopForeground(true);
        }
    }

    /**
     * Built once and reused, so the channel id, title and icon stay fixed while each caller
     * changes only the content text and progress. The channel id matches the one created in
     * onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * ArraySet keeps duplicates out, so a URL added both by startDownload and by the DOWNLOADING
     * broadcast is stored once.
     */
    private void addQueued(String url) {
        if (queuedFiles == null) {
            queuedFiles = new ArraySet<>();
        }
        queuedFiles.add(url);
    }

    /**
     * Drops the set once it is empty, restoring the null state that addQueued and isQueued expect.
     */
    private void removeQueued(String url) {
        if (queuedFiles != null) {
            queuedFiles.remove(url);
            if (queuedFiles.isEmpty()) {
                queuedFiles = null;
            }
        }
    }

    final boolean isQueued(String url) {
        return queuedFiles != null && url != null && queuedFiles.contains(url);
    }

    /**
     * Handles replies from AudioCacheUpdater, which records a finished download in a cache file
     * other than the current one. Replies are matched by the URL carried in KEY, and a count is
     * released only when that URL is still queued.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;
            String filePath;
            if ("com.brameno.mobilelegendsoundboard.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.brameno.mobilelegendsoundboard.extra.KEY");
                if (key != null && key.length() > 0) {
                    filePath = intent.getStringExtra("com.brameno.mobilelegendsoundboard.extra.PATH");

                    // Handle auto-play
                    boolean autoplay = intent.getBooleanExtra("com.brameno.mobilelegendsoundboard.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.brameno.mobilelegendsoundboard.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // Play the audio
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // No need to handle this
                            }
                        }
                    }

                    // When the downloader receiver has already removed this URL, only the
                    // DOWNLOADED rebroadcast happens, so the count is not released twice.
                    if (isQueued(key)) {
                        removeQueued(key);

                        broadcastDownloaded(key, filePath);

                        releaseDownload();
                    } else {
                        // Send UI update for non-downloading items anyway
                        broadcastDownloaded(key, filePath);
                    }
                }
            } else if ("com.brameno.mobilelegendsoundboard.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.brameno.mobilelegendsoundboard.extra.KEY");
                if (key != null && key.length() > 0 && isQueued(key)) {
                    removeQueued(key);
                    releaseDownload();
                }
            } else if ("com.brameno.mobilelegendsoundboard.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.brameno.mobilelegendsoundboard.extra.KEY");
                if (key != null && key.length() > 0 && isQueued(key)) {
                    removeQueued(key);
                    releaseDownload();
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set first, because forwardingListener and every receiver send through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API level O. The channel id must match the
        // builder's, so the download notification is posted to it. Low importance with no badge,
        // lights or vibration keeps the repeated progress updates quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Make sure there is a usable in-memory cache
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }

        // Attached here because the listener sends through broadcastManager, which is only set in
        // onCreate; a status change before this point would find it null.
        cacheMap.statusListener = forwardingListener;

        // Each registration is guarded by a null check, so running this again on the same instance
        // does not register a receiver twice. The awaited save and load names are reset together
        // with their receivers.
        if (downloaderReceiver == null) {
            // Set up an intent filter for broadcasts from FileDownloader
            IntentFilter downloaderFilter = new IntentFilter("com.brameno.mobilelegendsoundboard.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.brameno.mobilelegendsoundboard.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.brameno.mobilelegendsoundboard.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.brameno.mobilelegendsoundboard.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.brameno.mobilelegendsoundboard.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null) {
            // Set up an intent filter for broadcasts from AudioCacheSaver
            IntentFilter saverFilter = new IntentFilter("com.brameno.mobilelegendsoundboard.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.brameno.mobilelegendsoundboard.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.brameno.mobilelegendsoundboard.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, saverFilter);

            pendingSaveFile = "";
        }

        if (loaderReceiver == null) {
            // Set up an intent filter for broadcasts from AudioCacheLoader
            IntentFilter loaderFilter = new IntentFilter("com.brameno.mobilelegendsoundboard.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.brameno.mobilelegendsoundboard.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.brameno.mobilelegendsoundboard.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.brameno.mobilelegendsoundboard.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loaderFilter);

            loadingFile = "";
        }

        if (updaterReceiver == null) {
            // Set up an intent filter for broadcasts from AudioCacheUpdater
            IntentFilter updaterFilter = new IntentFilter("com.brameno.mobilelegendsoundboard.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.brameno.mobilelegendsoundboard.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.brameno.mobilelegendsoundboard.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent's action. SAVE_CACHE and LOAD_CACHE fall back to currentFile
        // when no name is given, and do nothing if neither is set. START_NOT_STICKY keeps the
        // system from recreating the service just to redeliver these intents.
        String action = intent.getAction();
        if (action.equals("com.brameno.mobilelegendsoundboard.AudioCache.action.START")) {
            // Nothing to do, starting the service is enough
        } else if (action.equals("com.brameno.mobilelegendsoundboard.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.brameno.mobilelegendsoundboard.extra.FILENAME");

            if (file == null || file.length() == 0) {
                // Fall back to the current file
                if (currentFile != null && currentFile.length() > 0) {
                    file = currentFile;
                }
            }

            // With ONLY_IF_CHANGED, the save is skipped unless a change happened after the last
            // confirmed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.brameno.mobilelegendsoundboard.extra.ONLY_IF_CHANGED", false);

            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(file);
            }
        } else if (action.equals("com.brameno.mobilelegendsoundboard.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.brameno.mobilelegendsoundboard.extra.FILENAME");

            if (file == null || file.length() == 0) {
                // Fall back to the current file
                if (currentFile != null && currentFile.length() > 0) {
                    file = currentFile;
                }
            }

            loadCacheFile(file);
		} else if (action.equals("com.brameno.mobilelegendsoundboard.AudioCache.action.SET_ITEM")) {
			// Nothing to do
        } else if (action.equals("com.brameno.mobilelegendsoundboard.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.brameno.mobilelegendsoundboard.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.brameno.mobilelegendsoundboard.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.brameno.mobilelegendsoundboard.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.brameno.mobilelegendsoundboard.extra.AUTOPLAY_INTENT");
            // The autoplay intent is passed through to the downloader and is sent by a receiver
            // once the file is downloaded.
            startDownload(url, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.brameno.mobilelegendsoundboard.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.brameno.mobilelegendsoundboard.extra.FROM_URI");
            // The boolean result is not used here; the outcome reaches listeners as a DELETED or
            // ERROR broadcast, or not at all when the file was already missing.
            deleteDownload(url);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, and removing the saver receiver clears pendingSaveFile, so
        // the final save below is never skipped as a duplicate.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            pendingSaveFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // saveCache registers the map in cacheMaps before starting the saver, which keeps the map
        // reachable after this instance drops its reference. Its result broadcast is no longer
        // observed, so lastSaveTime is not updated.
        saveIfChanged();

        // Release in-memory cache
        if (cacheMap != null) {
            // Detaching the listener and callback lets the registered map outlive the service
            // without calling back into it.
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    private boolean hasUnsavedChanges() {
        // Both times start at zero, so a fresh service reports no unsaved changes until a status
        // change or merge occurs.
        return lastChangeTime > lastSaveTime;
    }

    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            // Writes under currentFile; an empty currentFile makes saveCache do nothing.
            saveCache(currentFile, cacheMap);
        }
    }

    private void saveFile(String file) {
        // Saves the current map under the given name even when nothing has changed.
        saveCache(file, cacheMap);
    }

    // Merges the cache loaded from the given file into the current one, then deletes that file
    private boolean mergeCache(String file) {
        if (file != null && file.length() > 0) {
            // Prefetching the current file itself is not merged; the call returns false and no
            // LOADED is broadcast.
            if (!(file.equals(currentFile))) {
                AudioCacheMap map = getCacheMap(file);
                // Without a registered map for that name there is nothing loaded to merge, and
                // false is returned.
                if (map != null) {
                    map.deleteCallback = deleteCallback;
                    map.statusListener = forwardingListener;

                    if (map != cacheMap) {
                        if (cacheMap != null) {
                            // The loaded map takes in the in-memory map's entries by merge and
                            // then replaces it as the current map; the old map object is no longer
                            // referenced here.
                            map.merge(cacheMap);
                        }
                    }

                    cacheMap = map;

                    // Save the changes to the current
                    putCacheMap(currentFile, cacheMap);

                    // Delete the loaded file
                    File fileObject = getFileStreamPath(file);
                    String filePath = fileObject.getAbsolutePath();
                    if (fileObject.exists()) {
                        new FileDeleter(new FileDeleter.DeleteResultListener() {
                            @Override
                            public final void onDeleteFinished(boolean success) {
                                // Result is not needed
                            }
                        }).execute(filePath);
                    }

                    // The name is marked not found even after a successful merge, since its file
                    // is being deleted, so prefetch skips it from then on.
                    markNotFound(this, file);

                    // Release the map we loaded up
                    if (cacheMaps != null) {
                        // Removing the registry entry leaves the merged map reachable only under
                        // the current name.
                        cacheMaps.remove(file);
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The parameter shadows the field, so the caller decides which map is written. The map is
     * registered under the name before the saver starts because the saver receives only the name.
     * pendingSaveFile then holds the name so its result broadcast is recognised.
     */
    private void saveCache(String file, AudioCacheMap cacheMap) {
        if (file != null && file.length() > 0) {
            if (cacheMap != null) {
                // Don't save twice
                if (!file.equals(pendingSaveFile)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    putCacheMap(file, cacheMap);
                    intent.putExtra("com.brameno.mobilelegendsoundboard.extra.FILENAME", file);
                    pendingSaveFile = file;

                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader for a name unless that same name is already loading; a null or empty
     * name is ignored.
     */
    final void loadCacheFile(String file) {
        if (file != null) {
            if (file.length() > 0) {
                if (!(file.equals(loadingFile))) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.brameno.mobilelegendsoundboard.extra.FILENAME", file);
                    loadingFile = file;

                    startService(intent);

                    // The load that was waiting for this name is now under way, so the wait is
                    // dropped.
                    if (file.equals(nextFile)) {
                        nextFile = "";
                    }
                }
            }
        }
    }

    /**
     * If no map is registered for the file, an empty one is registered at once and a load from
     * disk is started. When LOADED arrives for that name, this runs again with mergeCurrent true,
     * and merge is called on the registered map with the in-memory one.
     */
    private void selectCache(String file, boolean mergeCurrent) {
        AudioCacheMap newMap = getCacheMap(file);
        if (newMap == null) {
            // The fresh map becomes current and is registered before the load starts, so entries
            // changed while loading are kept in it and can be merged when the result arrives.
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = forwardingListener;
            putCacheMap(file, cacheMap);

            // Load the new cache if we must
            loadCacheFile(file);
		} else {
			// A registered map may have been built outside this instance, so the callback and
			// listener are attached every time it is adopted.
			newMap.deleteCallback = deleteCallback;
            newMap.statusListener = forwardingListener;

			if (mergeCurrent) {
			    if (cacheMap != null) {
			        if (newMap != cacheMap) {
			            newMap.merge(cacheMap);
			        }
			    }
			}

			cacheMap = newMap;
		}

        // currentFile is set after loadCacheFile has been called, so the load's later LOADED
        // broadcast finds a matching name.
        currentFile = file;
	}

    /**
     * Returns true whenever the URL is cached in the current map and the cache policy allows it,
     * even if no path is recorded; otherwise false. An existing file is deleted through
     * FileDeleter, and the map is updated only in its result listener. A file already missing from
     * disk is marked not downloaded at once, with no broadcast.
     */
    public final boolean deleteDownload(String url) {
        if (cacheMap != null && url != null) {
            if (url.length() > 0) {
                if (CachePolicy.canUseCache()) {
                    if (cacheMap.isCached(url)) {
                        String path = cacheMap.getFilePath(url);
                        if (path != null && path.length() > 0) {
                            if (new File(path).exists()) {
                                new FileDeleter(new FileDeleter.DeleteResultListener() {
                                    @Override
                                    public final void onDeleteFinished(boolean success) {
                                        if (success) {
                                            // cacheMap is read when the result arrives, not when
                                            // the delete starts, so the item is updated in
                                            // whichever map is current by then.
                                            cacheMap.setDownloaded(url, false);
                                            cacheMap.setStatus(url, CacheState.READY);

                                            broadcastDeleted(url, path);
                                        } else {
                                            broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                }).execute(path);
                                return true;
                            } else {
                                cacheMap.setDownloaded(url, false);
                                cacheMap.setStatus(url, CacheState.READY);
                            }
                        }

                        return true;
                    }
                }
            }
        }
        return false;
    }

    public final boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // An already queued URL returns before the count is taken, so repeated requests do not add
        // counts for one download.
        if (isQueued(url)) {
            return true;
        }

        // Go to the foreground before anything else
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        // The count is taken before any check, so every path below must give it back once: at once
        // when the file is already cached or nothing is requested, or through a receiver when the
        // requested download ends.
        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);

        if (cacheMap != null) {
            if (url != null) {
                if (url.length() > 0) {
                    // overwrite only decides whether this check is skipped; the downloader itself
                    // always receives OVERWRITE false.
                    if (!overwrite && cacheMap.isCached(url)) {
                        // Already downloaded: report it
                        String file = cacheMap.getFilePath(url);
                        // A cached entry whose file is gone from disk falls through and is
                        // downloaded again.
                        if (new File(file).exists()) {
                            cacheMap.setStatus(url, CacheState.READY);

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.brameno.mobilelegendsoundboard.AudioCache.broadcast.ALREADY_IN_CACHE");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.brameno.mobilelegendsoundboard.extra.FROM_URI", url);
                            broadcastIntent.putExtra("com.brameno.mobilelegendsoundboard.extra.TO_PATH", file);

                            broadcastManager.sendBroadcast(broadcastIntent);
                            releaseDownload();
                            return true;
                        }
                    }

                    if (CachePolicy.canUseCache()) {
                        // The status, directory and file name are set before the request is built,
                        // so TO_PATH below reads the newly generated path.
                        cacheMap.setStatus(url, CacheState.QUEUED);

                        // Create the directory to put these kind of files in
                        new File(cacheMap.getDirectory()).mkdirs();
                        // Generate a file name
                        String file = cacheMap.generateFileName(url);
                        cacheMap.setFileName(url, file);

                        Intent downloadIntent = new Intent(this, FileDownloader.class);

                        downloadIntent.putExtra("com.brameno.mobilelegendsoundboard.extra.FROM_URI", url);
                        downloadIntent.putExtra("com.brameno.mobilelegendsoundboard.extra.TO_PATH", cacheMap.getFilePath(url));
                        downloadIntent.putExtra("com.brameno.mobilelegendsoundboard.extra.ACCEPT_HEADER", "audio/*");
                        downloadIntent.putExtra("com.brameno.mobilelegendsoundboard.extra.AUTOPLAY", autoplay);

                        // If the current file has changed by the time the download ends, the
                        // receiver uses this name to write the result into that cache file through
                        // AudioCacheUpdater.
                        downloadIntent.putExtra("com.brameno.mobilelegendsoundboard.extra.AUDIO_CACHE_FILENAME", currentFile);

                        downloadIntent.putExtra("com.brameno.mobilelegendsoundboard.extra.TIMESTAMP", System.currentTimeMillis());

                        if (autoplayIntent != null) {
                            downloadIntent.putExtra("com.brameno.mobilelegendsoundboard.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }

                        downloadIntent.putExtra("com.brameno.mobilelegendsoundboard.extra.OVERWRITE", false);

                        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                        unacceptableMimeTypes.add("text/html");

                        downloadIntent.putStringArrayListExtra("com.brameno.mobilelegendsoundboard.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                        startService(downloadIntent);

                        // Queued so that the result broadcast for this URL releases the count
                        // taken above.
                        addQueued(url);

                        return true;
                    }
                }
            }
        }
        // Nothing was requested, so the count taken above is given back.
        releaseDownload();
        return false;
    }

    public final boolean download(String url) {
        // Plain download: no overwrite, no autoplay and no autoplay intent.
        return startDownload(url, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request. The download count is released later,
     * when the downloader's CANCELLED broadcast reaches the receiver.
     */
    public final void cancelDownload(String url) {
        if (cacheMap != null) {
            if (url != null) {
                if (url.length() > 0) {
                    CacheState state = cacheMap.getStatus(url);

                    if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                        Intent cancelIntent = new Intent("com.brameno.mobilelegendsoundboard.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                        cancelIntent.putExtra("com.brameno.mobilelegendsoundboard.extra.FROM_URI", url);
                        cancelIntent.putExtra("com.brameno.mobilelegendsoundboard.extra.TIMESTAMP", System.currentTimeMillis());

                        cancelIntent.putExtra("com.brameno.mobilelegendsoundboard.extra.AUDIO_CACHE_FILENAME", currentFile);

                        startService(cancelIntent);
                    }
                }
            }
        }
    }

    /**
     * Like the getters below, these setters do nothing, or the getters return a neutral value,
     * when the service has no map, as after onDestroy.
     */
    public final void setStatus(String url, CacheState state) {
        if (cacheMap != null) {
            cacheMap.setStatus(url, state);
        }
    }

    public final void setProgress(String url, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(url, progress);
        }
    }

    public final void setDownloaded(String url, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(url, downloaded);
        }
    }

    /**
     * file must not be null. Switching from no current file merges the in-memory map into the
     * chosen file's map, so entries recorded before any file was chosen are kept. Switching
     * between two named files first registers and saves the old map under its own name, then
     * adopts the new one without merging. With no map at all, the new file is selected plainly.
     */
    public final void setCurrentFile(String file) {
        if (file.length() > 0) {
            if (cacheMap != null) {
                if (file.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    selectCache(file, true);
                } else {
                    putCacheMap(currentFile, cacheMap);

                    saveFile(currentFile);

                    selectCache(file, false);
                }
            } else {
                selectCache(file, false);
            }
        }
    }

    /**
     * Falls back to CacheItem.empty() rather than null when there is no map.
     */
    public final CacheItem getCacheItem(String url) {
        if (cacheMap != null) {
            return cacheMap.getItem(url);
        }
        return CacheItem.empty();
    }

    public final boolean isTracked(String url) {
        if (cacheMap != null) {
            return cacheMap.contains(url);
        }
        return false;
    }

    public final boolean isCached(String url) {
        if (cacheMap != null) {
            return cacheMap.isCached(url);
        }
        return false;
    }

    public final String getFilePath(String url) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(url);
        }
        return "";
    }

    /**
     * A generic error with an empty FILE extra. broadcastErrorMessage uses the same action but
     * adds a message, so receivers tell the two apart by ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.brameno.mobilelegendsoundboard.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameno.mobilelegendsoundboard.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both for downloads into the current map and for updater replies about other cache
     * files.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.brameno.mobilelegendsoundboard.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameno.mobilelegendsoundboard.extra.FROM_URI", fromUri);
        intent.putExtra("com.brameno.mobilelegendsoundboard.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.brameno.mobilelegendsoundboard.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameno.mobilelegendsoundboard.extra.FROM_URI", fromUri);
        intent.putExtra("com.brameno.mobilelegendsoundboard.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.brameno.mobilelegendsoundboard.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameno.mobilelegendsoundboard.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.brameno.mobilelegendsoundboard.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("com.brameno.mobilelegendsoundboard.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameno.mobilelegendsoundboard.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.brameno.mobilelegendsoundboard.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameno.mobilelegendsoundboard.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    public final void prefetch(String file) {
        // The argument is a cache file name: it is compared with currentFile and sent as FILENAME.
        // It must not be null.
        if (file.length() > 0) {
            // Don't bother if we remember the file is missing
            boolean missing = false;
            // Reads the flag that markNotFound writes, from the same preferences file and key
            // prefix.
            SharedPreferences preferences = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (preferences != null) {
                missing = preferences.getBoolean("notfound_" + file, false);
            }

            if (!missing) {
                // Don't bother if we're already in that file
                if (!file.equals(currentFile)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.brameno.mobilelegendsoundboard.extra.FILENAME", file);
                    // With MERGE_AND_DELETE, a successful load goes through mergeCache, which
                    // deletes the file afterwards, and a missing file sets the not-found flag
                    // instead of reporting an error.
                    intent.putExtra("com.brameno.mobilelegendsoundboard.extra.MERGE_AND_DELETE", true);

                    startService(intent);
                }
            }
        }
    }

    /**
     * Asks AudioCacheUpdater to record a finished download in the named cache file; any null or
     * empty argument skips the request. All extras of the DOWNLOADED broadcast, including AUTOPLAY
     * and AUTOPLAY_INTENT, are copied first. The cache file name, KEY and PATH are put after them,
     * so they take precedence.
     */
    void startSetDownloaded(String audioCacheFile, String fromUri, String toPath, Intent downloadedIntent) {
        if (audioCacheFile != null) {
            if (!audioCacheFile.isEmpty()) {
                if (fromUri != null) {
                    if (!fromUri.isEmpty()) {
                        if (toPath != null) {
                            if (!toPath.isEmpty()) {
                                Intent serviceIntent = new Intent("com.brameno.mobilelegendsoundboard.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                                if (downloadedIntent != null) {
                                    serviceIntent.putExtras(downloadedIntent.getExtras());
                                }

                                serviceIntent.putExtra("com.brameno.mobilelegendsoundboard.extra.AUDIO_CACHE_FILENAME", audioCacheFile);

                                serviceIntent.putExtra("com.brameno.mobilelegendsoundboard.extra.KEY", fromUri);
                                serviceIntent.putExtra("com.brameno.mobilelegendsoundboard.extra.PATH", toPath);

                                ContextCompat.startForegroundService(this, serviceIntent);
                            }
                        }
                    }
                }
            }
        }
    }
}
