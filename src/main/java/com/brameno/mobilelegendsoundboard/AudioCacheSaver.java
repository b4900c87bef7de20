/*
 * Runs cache saves one at a time on the IntentService worker thread. A save request names a cache
 * file, and the worker looks up the map AudioCacheService registered for it, writes it with a
 * fresh CancelToken and broadcasts the outcome locally, echoing the request's extras. A CANCEL
 * request is handled on the main thread in onStartCommand, where it trips the token of the save
 * then running. It is then queued like any request, and the worker ignores it.
 */
package com.brameno.mobilelegendsoundboard;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Writes the map registered in AudioCacheService under FILENAME to that app-private file, and
 * reports exactly one of SAVED, CANCELLED or ERROR for each request, carrying FILENAME.
 * AudioCacheService starts it with startForegroundService, so every start puts it in the
 * foreground.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.brameno.mobilelegendsoundboard.extra.FILENAME";
    private static final String ACTION_CANCEL = "com.brameno.mobilelegendsoundboard.AudioCacheSaver.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.brameno.mobilelegendsoundboard.AudioCacheSaver.broadcast.";
    private static final String BROADCAST_SAVED = BROADCAST_PREFIX + "SAVED";
    private static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Replaced for each request, so CANCEL acts only on the save in progress.
     */
    private volatile CancelToken cancelToken;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The foreground notification of the saver and the updater. The "audio_cache" channel is
     * created by AudioCacheService, which starts both.
     */
    static Notification savingNotification(Context context) {
        // The channel id must match the one AudioCacheService creates for both services.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground runs on every start, CANCEL included, because a service begun with
        // startForegroundService must enter the foreground soon after starting or the system
        // raises an error.
        startForeground(R.id.audio_cache_saver_notification, savingNotification(this));

        // Unlike AudioCacheLoader, the service is not stopped on CANCEL: each queued save still
        // has to report its result.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A CANCEL that arrives between saves trips the token of a finished save, which has no
            // effect, and the next save gets a new token.
            CancelToken token = cancelToken;
            if (token != null) {
                token.cancel();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String file = intent.getStringExtra(EXTRA_FILENAME);
        CancelToken token = new DefaultCancelToken();
        cancelToken = token;

        // The result stays ERROR when no map is registered under the name or when save throws.
        // Otherwise the token decides between CANCELLED and SAVED.
        String result = BROADCAST_ERROR;
        AudioCacheMap map = AudioCacheService.getCacheMap(file);
        if (map != null) {
            try {
                map.save(this, file, token);
                result = token.isCancelled() ? BROADCAST_CANCELLED : BROADCAST_SAVED;
            } catch (IOException e) {
                Log.w("AudioCacheSaver", "Unable to save " + file, e);
            }
        }

        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // The request's extras are copied first and EXTRA_FILENAME is put after them, so the
            // name is carried even when the request had no extras.
            broadcast.putExtras(extras);
        }
        broadcast.putExtra(EXTRA_FILENAME, file);
        broadcastManager.sendBroadcast(broadcast);
    }
}
