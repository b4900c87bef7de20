/*
 * Background service that loads one audio cache map file per request on its worker thread and
 * hands the result to AudioCacheService. onHandleIntent loads an AudioCacheMap under a fresh
 * cancel token and answers with a local broadcast: CANCELLED, LOADED, FILE_NOT_FOUND or ERROR,
 * carrying the request's extras. CANCEL is acted on in onStartCommand on the main thread, which
 * cancels the current token and stops the service; onDestroy cancels it too.
 */
package com.brameno.mobilelegendsoundboard;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class AudioCacheLoader extends IntentService {
	
	private static final String EXTRA_FILENAME = "com.brameno.mobilelegendsoundboard.extra.FILENAME";
	private static final String ACTION_CANCEL = "com.brameno.mobilelegendsoundboard.AudioCacheLoader.action.CANCEL";
	private static final String BROADCAST_PREFIX = "com.brameno.mobilelegendsoundboard.AudioCacheLoader.broadcast.";
	private static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
	private static final String BROADCAST_LOADED = BROADCAST_PREFIX + "LOADED";
	private static final String BROADCAST_FILE_NOT_FOUND = BROADCAST_PREFIX + "FILE_NOT_FOUND";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Replaced for each request, so CANCEL and onDestroy act only on the load in progress. The
	 * worker keeps its own reference, since onDestroy on the main thread clears this field.
	 */
	private volatile CancelToken cancelToken;
	private LocalBroadcastManager broadcastManager;
	
	public AudioCacheLoader() {
        super("AudioCacheLoader");
    }
	
	@Override
	public void onCreate() {
		super.onCreate();		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
    @Override
    public void onDestroy() {
    	if (cancelToken != null) {
			cancelToken.cancel();
			cancelToken = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A missing or empty filename skips loading and goes straight to the ERROR broadcast at
		// the end.
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		if (filename != null && filename.length() > 0) {
			final CancelToken token = cancelToken = new DefaultCancelToken();
			try {
				AudioCacheMap map = new AudioCacheMap(null);
				map.load(this, filename, token);
				// A cancelled map is never passed to AudioCacheService, however much of it was
				// read.
				if (token.isCancelled()) {
					final Intent cancelledIntent = new Intent();
					cancelledIntent.setAction(BROADCAST_CANCELLED);
					cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
					if (intent != null) {
						cancelledIntent.putExtras(intent.getExtras());
					}
					cancelledIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(cancelledIntent);
					return;
				}
				// Published before LOADED is sent so receivers can fetch the map as soon as they
				// hear of it.
				AudioCacheService.putCacheMap(filename, map);
				Intent loadedIntent = new Intent();
				loadedIntent.setAction(BROADCAST_LOADED);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					loadedIntent.putExtras(intent.getExtras());
				}
				broadcastManager.sendBroadcast(loadedIntent);
				return;
			} catch (FileNotFoundException e) {
				Intent fileNotFoundIntent = new Intent();
				fileNotFoundIntent.setAction(BROADCAST_FILE_NOT_FOUND);
				fileNotFoundIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					fileNotFoundIntent.putExtras(intent.getExtras());
					broadcastManager.sendBroadcast(fileNotFoundIntent);
					return;
				}
				broadcastManager.sendBroadcast(fileNotFoundIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent == null) {
			broadcastManager.sendBroadcast(errorIntent);
			return;
		}
		errorIntent.putExtras(intent.getExtras());
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		final String action = intent.getAction();
			// Handled here because onHandleIntent runs requests in order, so a queued CANCEL would
			// only run after the current load had finished.
			if (action != null && action.equals(ACTION_CANCEL)) {
				if (cancelToken != null) {
					cancelToken.cancel();
				}
				stopSelf();
			}
    	}
		return super.onStartCommand(intent, flags, startId);
	}
}
