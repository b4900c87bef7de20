/*
 * IntentService runs download requests one at a time, in arrival order, on a worker thread. CANCEL
 * intents are handled at once in onStartCommand on the main thread, before they are queued. The
 * two sides meet in cancelTimes: a CANCEL records a time for a URL, and onHandleIntent checks that
 * time before connecting and after every read. onHandleIntent opens the HTTP connection, checks
 * the status and content type, copies the body to the target file, deletes any partial file it
 * created, and sends the single result broadcast built by newBroadcast.
 */
package com.brameno.mobilelegendsoundboard;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on the worker thread, and reports by local
 * broadcast: DOWNLOADING, PROGRESS while bytes arrive, then exactly one of DOWNLOADED, CANCELLED
 * or ERROR. Each broadcast carries the request's extras back, so AUDIO_CACHE_FILENAME, AUTOPLAY
 * and AUTOPLAY_INTENT reach AudioCacheService with the result.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.brameno.mobilelegendsoundboard.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = PREFIX + "FileDownloader.broadcast.";
    private static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
    private static final String BROADCAST_PROGRESS = BROADCAST_PREFIX + "PROGRESS";
    private static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
    private static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    private static final String EXTRA_OVERWRITE = PREFIX + "extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = PREFIX + "extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = PREFIX + "extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /**
     * The connect timeout and the per-read timeout; exceeding either throws an IOException that
     * ends as ERROR.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    // Each PROGRESS rebuilds AudioCacheService's notification, so they are spaced out.
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * The latest CANCEL time of each URL. It is written on the main thread and read on the
     * worker: a request made at or before that time is cancelled, whether it is still queued or
     * already downloading.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a download in progress sees the cancel at its next read.
        // The service is not stopped: that would drop the requests still queued.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null) {
                // A CANCEL without TIMESTAMP uses the current time, so every request for that URL
                // made up to now is cancelled.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // super queues the CANCEL as well; onHandleIntent then returns from it at once.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was already handled in onStartCommand.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // A request without TIMESTAMP counts as time 0, so any recorded CANCEL for its URL cancels
        // it.
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        // Checked before any network or file work, so a request cancelled while queued sends only
        // CANCELLED, never DOWNLOADING.
        if (isCancelled(fromUri, timestamp)) {
            broadcast(BROADCAST_CANCELLED, intent);
            return;
        }
        broadcast(BROADCAST_DOWNLOADING, intent);

        String result = BROADCAST_ERROR;
        String message = null;
        File target = null;
        // Set only after this request has opened the output file, so a file that existed before is
        // never deleted on failure.
        boolean created = false;
        HttpURLConnection connection = null;
        try {
            // A null TO_PATH throws NullPointerException here, which the RuntimeException catch
            // turns into ERROR.
            target = new File(toPath);
            // An existing target without OVERWRITE ends as ERROR, and because created is still
            // false the existing file stays.
            if (target.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
                throw new IOException(getString(R.string.download_file_exists, target.getName()));
            }
            URLConnection urlConnection = new URL(fromUri).openConnection();
            // Only http and https connections get past this check, since HttpsURLConnection is a
            // subclass of HttpURLConnection.
            if (!(urlConnection instanceof HttpURLConnection)) {
                throw new IOException("Not an HTTP address: " + fromUri);
            }
            connection = (HttpURLConnection) urlConnection;
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();
            // Any status other than 200, including 206 or 304, is an error that carries the code.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(getString(R.string.download_failed_http, code));
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (type != null && unacceptable != null) {
                // Parameters are cut off before comparing: "text/html; charset=UTF-8" becomes
                // "text/html" and is refused if that type is listed, in any letter case.
                int parameters = type.indexOf(';');
                if (parameters >= 0) {
                    type = type.substring(0, parameters);
                }
                type = type.trim().toLowerCase(Locale.US);
                for (String refused : unacceptable) {
                    if (type.equalsIgnoreCase(refused)) {
                        throw new IOException(getString(R.string.download_refused_type, type));
                    }
                }
            }

            // The length is -1 when the server sends none; progress then reports a total of 0 and
            // the completeness check is skipped.
            long total = connection.getContentLength();
            long done = 0;
            // Starting at 0 makes the first chunk always send a PROGRESS.
            long lastProgress = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(target);
                created = true;
                try {
                    byte[] buffer = new byte[16384];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // Checked after each read and before writing, so a cancel that arrives
                        // mid-download costs at most one more 16 KiB chunk.
                        if (isCancelled(fromUri, timestamp)) {
                            cancelled = true;
                            break;
                        }
                        out.write(buffer, 0, count);
                        done += count;
                        long now = System.currentTimeMillis();
                        // Example: reads at t, t+200, t+600 and t+900 ms send PROGRESS at t and
                        // t+600 only.
                        if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                            lastProgress = now;
                            sendProgress(intent, done, total > 0 ? total : 0);
                        }
                    }
                } finally {
                    // The finally blocks release the file and the stream on cancel and on errors
                    // alike.
                    out.close();
                }
            } finally {
                in.close();
            }
            if (cancelled) {
                result = BROADCAST_CANCELLED;
            } else if (total > 0 && done < total) {
                throw new IOException(getString(R.string.download_incomplete, target.getName()));
            } else {
                result = BROADCAST_DOWNLOADED;
            }
        } catch (IOException | RuntimeException e) {
            // Every request has to end in one result broadcast, whatever went wrong.
            Log.w("FileDownloader", "Download of " + fromUri + " failed", e);
            // The exception's message becomes the message of the ERROR broadcast; the stack trace
            // only goes to the log.
            message = e.getMessage();
        } finally {
            if (connection != null) {
                // Disconnecting in finally releases the connection whatever the outcome.
                connection.disconnect();
            }
        }

        // A cancelled or failed download removes the file it created, so no partial file is left
        // at TO_PATH.
        if (created && !BROADCAST_DOWNLOADED.equals(result)) {
            target.delete();
        }
        Intent broadcast = newBroadcast(result, intent);
        // ERROR_MESSAGE is added only to ERROR results, and only when the exception had a message.
        if (BROADCAST_ERROR.equals(result) && message != null) {
            broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = fromUri != null ? cancelTimes.get(fromUri) : null;
        // Example: a CANCEL at time 1000 cancels requests stamped 900 or 1000, but not one stamped
        // 1200, which was made after it.
        return cancelTime != null && cancelTime.longValue() >= timestamp;
    }

    private void sendProgress(Intent request, long progressBytes, long totalBytes) {
        Intent broadcast = newBroadcast(BROADCAST_PROGRESS, request);
        broadcast.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcast(String action, Intent request) {
        broadcastManager.sendBroadcast(newBroadcast(action, request));
    }

    private static Intent newBroadcast(String action, Intent request) {
        Intent broadcast = new Intent(action);
        // CATEGORY_DEFAULT is added so that receivers whose filters list that category match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        Bundle extras = request.getExtras();
        // All request extras are copied, so receivers get FROM_URI, TO_PATH and any caller extras
        // back to identify the request.
        if (extras != null) {
            broadcast.putExtras(extras);
        }
        return broadcast;
    }
}
