/*
 * Handles SET_DOWNLOADED requests one at a time on the IntentService worker thread. It sets the
 * entry's file name, cached flag and DOWNLOADED status in the chosen map, writes that map back to
 * its file and broadcasts the result locally. Requests with any other action are dropped without a
 * broadcast.
 */
package com.brameno.mobilelegendsoundboard;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY = URL, PATH = downloaded file) in the cache file
 * AUDIO_CACHE_FILENAME when that is not AudioCacheService's current file. It uses the map
 * registered for that file, or else loads the file (a missing file starts an empty map), and
 * saves it. It reports SAVED with the request's extras, or ERROR. AudioCacheService starts it
 * with startForegroundService, so every start puts it in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.brameno.mobilelegendsoundboard.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.brameno.mobilelegendsoundboard.AudioCacheUpdater.broadcast.";
    private static final String BROADCAST_SAVED = BROADCAST_PREFIX + "SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.brameno.mobilelegendsoundboard.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.brameno.mobilelegendsoundboard.extra.KEY";
    private static final String EXTRA_PATH = "com.brameno.mobilelegendsoundboard.extra.PATH";

    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // As in AudioCacheSaver, every start enters the foreground because the service is started
        // with startForegroundService. It reuses the saver's notification content.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String file = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        // Nothing cancels an update.
        CancelToken token = new DefaultCancelToken();

        String result = BROADCAST_ERROR;
        try {
            // A registered map is updated in place, so its in-memory entries and its file agree.
            // Otherwise a private map is loaded just for this request.
            AudioCacheMap map = AudioCacheService.getCacheMap(file);
            if (map == null) {
                map = new AudioCacheMap(null);
                try {
                    // Only a missing file is tolerated. A corrupt or unknown-format file throws
                    // IOException, which ends in ERROR without anything being written.
                    map.load(this, file, token);
                } catch (FileNotFoundException e) {
                    // No such cache file yet: it is made with this one item
                }
            }
            // Only the file's name is kept, because getFilePath rebuilds the full path from the
            // cache directory.
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            // The status is set last because setStatus tells the status listener, which then sees
            // an entry whose file and cached flag are already set.
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.save(this, file, token);
            result = BROADCAST_SAVED;
        } catch (IOException e) {
            Log.w("AudioCacheUpdater", "Unable to record " + key + " in " + file, e);
        }

        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // The broadcast carries the request's extras, so receivers get back the key, the path
            // and the cache file name.
            broadcast.putExtras(extras);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
