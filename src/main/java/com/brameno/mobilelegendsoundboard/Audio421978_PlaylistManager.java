/*
 * Runs playlist work on a background queue: it loads a playlist file, expands the current playlist
 * from string-array resources, and saves a playlist to a file, one request at a time. Each step
 * records its progress in a status field that is also written to shared preferences, so the static
 * status queries can read it from any component. Results go out as local broadcasts, and the
 * loaded or expanded playlist is kept in a static field for later expand and save requests. Cancel
 * requests are handled in onStartCommand, on the calling thread, so they can reach work already
 * running on the queue.
 */
package com.brameno.mobilelegendsoundboard;

import static com.brameno.mobilelegendsoundboard.PlaylistStatus.*;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.brameno.mobilelegendsoundboard.Playlist.PlaylistExpander;
import com.brameno.mobilelegendsoundboard.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio421978_PlaylistManager extends IntentService {

    /**
     * Request actions are built from this prefix, and so is the preferences file name below.
     */
    private static final String ACTION_PREFIX = "com.brameno.mobilelegendsoundboard.Audio421978.PlaylistManager.";
    public static String getActionPrefix() { return ACTION_PREFIX; }

    private static final String BROADCAST_PREFIX = "com.brameno.mobilelegendsoundboard.Audio421978.PlaylistManager.broadcast.";
    private static final String EXTRA_PREFIX = "com.brameno.mobilelegendsoundboard.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
                                EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",
                                EXTRA_STATUS = EXTRA_PREFIX + "STATUS",
                                EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
                                EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
                                EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
                                EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
                                EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
                                EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED",
                                BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
                                BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
                                BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED",
                                BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * The preferences file is the action prefix without its trailing dot.
     */
    private static final String SP_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String SP_KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
                                ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
                                ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
                                ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * A max age of 0 makes loadPlaylist accept the file however old it is; without this extra the
     * handler would fall back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio421978_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Holds the most recently loaded or expanded playlist; expand and save requests read it rather
     * than taking a playlist in the intent.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    private static SharedPreferences getSP(ContextWrapper context) {
        return context.getSharedPreferences(SP_NAME, MODE_PRIVATE);
    }

    /**
     * These checks read the persisted status, not the instance field, so they work without a
     * reference to the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == LOADING || status == EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, since an expansion can end with a save of the expanded
     * playlist.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == SAVING || status == EXPANDING;
    }

    /**
     * With no stored value, or no preferences object, the result is UNKNOWN; a stored name is
     * turned back into the enum with valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus currentStatus = UNKNOWN;
        SharedPreferences sp = getSP(context);
        if (sp != null && sp.contains(SP_KEY_STATUS))
            currentStatus = PlaylistStatus.valueOf(sp.getString(SP_KEY_STATUS, UNKNOWN.name()));
        return currentStatus;
    }

    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * commit() writes synchronously, so a getStatus call made right after this returns sees the
     * new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sp = getSP(this);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(SP_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private LocalBroadcastManager broadcaster;

    /**
     * The current status is attached, so receivers of the one error action can tell which step
     * failed, for example ERROR_SAVING against CANCELLED_LOADING.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Kept in a field so onStartCommand and onDestroy, on the main thread, can set a cancel reason
     * on a load or save in progress.
     */
    private volatile PlaylistLoader loader;

    /**
     * Returns null when the playlist is stale, missing, unreadable, cancelled or reported in
     * error. Cancellation leaves the status as the caller set it; a loader error sets
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so time spent in load() does not add to the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.isStopped()) {
                    // For example, with the default max age of 86,400,000 ms, a file modified two
                    // hours ago (age 7,200,000) is FRESH and one modified two days ago is STALE; a
                    // modification time later than now gives a negative age, which is STALE.
                    long ageMillis = now - loader.lastModified;
                    // A non-positive max age accepts a playlist of any age.
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        playlist = loader.build(this);
                        setStatus(FRESH);
                        // AudioService is told about the new playlist before the caller broadcasts
                        // it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(STALE);
                    }
                } else if (loader.isStopped()) {
                    setStatus(ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast, and nothing is written.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(SAVING);
        // A new loader wraps the playlist to be saved; storing it in the field lets onDestroy see
        // it, and onDestroy leaves it alone while the status is SAVING.
        loader = new PlaylistLoader(playlist);
        if (loader == null)
            return;

        try {
            loader.save(this, filename);
            setStatus(SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private volatile PlaylistExpander expander;

    public Audio421978_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio421978_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this, so it has to be set before the first intent is
        // handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.cancelReason = PlaylistLoader.CancelReason.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf leads to onDestroy, which repeats the cancel for any loader or expander
                // still active.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    // Set by a cancel request arriving through onStartCommand.
    private volatile boolean cancelled;

    @Override
    public void onDestroy() {
        // A save that is running is left to finish, so the file is not left half written; loads
        // and expansions are cancelled.
        if (status != SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving()))
                loader.cancelReason = PlaylistLoader.CancelReason.CANCELLED;
        }
        if (expander != null && (expander.isLoading() || expander.isExpanding()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, a playlist older than one day is treated as stale.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);

                if (filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Any cancel marker, whether the service flag, the loader's or the expander's,
                // turns the result into CANCELLED_LOADING, even if a playlist was built.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced before the broadcast is sent, so a receiver
                    // calling getCurrentPlaylist gets the new one.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status says why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);

                // Expansion works on whatever the last load or expansion left in the static field.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                Playlist expandedPlaylist = null;
                // Resource ids default to 0 when the caller leaves them out.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check; if saving is requested, savePlaylist then
                // rejects it with ERROR_SAVING.
                boolean saveExpandedPlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander copies the id, name, version, timestamps and language of
                        // the source playlist, so only the track lists change.
                        expander = new PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] filenames = resources.getStringArray(filesResId),
                                    titles = resources.getStringArray(titlesResId),
                                    descs = resources.getStringArray(descriptionsResId),
                                    trackTypes = resources.getStringArray(trackTypesResId);
                            expander.version = playlist.version;
                            expander.updatedAt = playlist.updatedAt;
                            expander.createdAt = playlist.createdAt;
                            expander.language = playlist.language;
                            expandedPlaylist = expander
                                    .expand(filenames, titles, descs, trackTypes)
                                    .build();
                        }
                    }
                }

                // Checked after expansion because a cancel can arrive through onStartCommand while
                // expand() is running.
                if (expander != null && expander.isCancelled()) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(EXPANDED);
                    // AudioService gets the expanded playlist first, then the static field is
                    // replaced and the broadcast goes out.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                    if (saveExpandedPlaylist) {
                        // The save runs after the expanded broadcast, moving the status from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(SAVING);
                // savePlaylist sets the final status itself, SAVED or ERROR_SAVING, and saves
                // whatever playlist the static field holds at this moment.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
}
