/*
 * Background service that loads, expands and saves a playlist on its worker thread, one queued
 * request at a time, and reports each outcome with a local broadcast. onHandleIntent dispatches on
 * the action: LOAD reads the file through loadPlaylist and checks its age, EXPAND merges resource
 * string arrays into the loaded playlist, and SAVE writes the loaded playlist through
 * savePlaylist. Status changes go to updateStatus, which keeps the value in a field and in private
 * shared preferences, so getStatus and the is... helpers can read progress from elsewhere. The
 * static loadedPlaylist carries a LOAD result into later EXPAND and SAVE requests. CANCEL is acted
 * on in onStartCommand on the main thread by setting flags that the worker checks after each
 * stage.
 */
package com.brameno.mobilelegendsoundboard;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio421979_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
	 * updateStatus keeps the persisted copy in step with it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Held in fields so that onStartCommand and onDestroy, on the main thread, can reach the work
	 * the worker is doing.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by CANCEL and never cleared in this class, so any later LOAD or EXPAND handled by the
	 * same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives this service instance: LOAD sets it, EXPAND reads and replaces it,
	 * SAVE reads it.
	 */
	private static Playlist loadedPlaylist;
	
    /**
     * A max age of 0 makes loadPlaylist accept a file of any age; without this extra
     * onHandleIntent falls back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio421979_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only after setting FRESH; otherwise returns null with status NOT_FOUND,
     * STALE or ERROR_LOADING, or with status left LOADING after a cancelled load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
    	
    	loader = new Playlist.PlaylistLoader();
    	if (loader == null) {
			return null;
		}

        try {
        	// Taken before the load, so the age is measured from when the request started rather
        	// than from when reading finished.
        	long msSinceEpoch = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancelled load sets no status here, so the status stays LOADING; a stopped one is
			// an error.
			if (!loader.isCancelled() && !loader.isStopped()) {
				// With a one-day limit (86,400,000 ms) and a file written two hours earlier, ageMs
				// is 7,200,000 and the playlist is built; a negative age is treated as stale
				// unless the limit is 0 or less.
				long ageMs = msSinceEpoch - loader.lastModified;
	        	if (maxAgeMillisecs <= 0 || ((ageMs >= 0) && (ageMs <= maxAgeMillisecs))) {
	        		playlist = loader.build(this);
	        		updateStatus(PlaylistStatus.FRESH);
	        		// AudioService gets the playlist here, before onHandleIntent stores it in
	        		// loadedPlaylist and broadcasts.
	        		AudioService.onPlaylistLoaded(playlist);
	        	} else {
	        		updateStatus(PlaylistStatus.STALE);
	    		}
			} else if (loader.isStopped()) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			updateStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
    }
	  
    /**
     * Reads the persisted value, so it reflects the last status written even after the service has
     * stopped; UNKNOWN if nothing was ever written. valueOf throws IllegalArgumentException for a
     * stored name that is no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_KEY)) {
        	status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
		return status;
	}
    
    /**
     * updateStatus and getStatus must both use this file name, or readers will only see UNKNOWN.
     */
    private static final String PREFERENCES_NAME = "com.brameno.mobilelegendsoundboard.Audio421979.PlaylistManager";
    private static final String ACTION_PREFIX = "com.brameno.mobilelegendsoundboard.Audio421979.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	private static final String EXTRA_PREFIX = "com.brameno.mobilelegendsoundboard.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * Package-visible so other classes can read the stored status under the same key.
     */
    static final String STATUS_KEY = "STATUS";
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Both helpers read preferences rather than the field, so they work from any component without
	 * a reference to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	public Audio421979_PlaylistManager() {
        super("Audio421979_PlaylistManager");
    }
	
    @Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
    
    @Override
    public void onDestroy() {
    	
		// A save in progress is left to finish so the file is not cut short; only loading or
		// saving loaders from other stages are marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
			}
		}
		if (expander != null && (expander.isLoading() || expander.isExpanding())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
	    	final String action = intent.getAction();
	    	// Checked here because onHandleIntent runs requests one after another, so a CANCEL
	    	// queued behind a long load would arrive only after the load ended. The intent is
	    	// still passed to super and reaches onHandleIntent, where it does nothing.
	    	if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
    	}
		return super.onStartCommand(intent, flags, startId);
	}
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
				// Set first so that a request rejected just below still leaves a status that
				// getStatus can report.
				updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default of one day applies when the extra is missing; createLoadIntent always
                // passes 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                
                if (filename == null || "".equals(filename)) {
                	updateStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                
                // Cancellation wins over a successful result: a built playlist is dropped and
                // CANCELLED_LOADING reported instead.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                	updateStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                	
                } else if (playlist != null) {
                	Intent broadcast = new Intent();
                	broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                	            	
                	// Stored before sending so a receiver calling getLoadedPlaylist sees the new
                	// playlist.
                	loadedPlaylist = playlist;
                	broadcast.putExtra(EXTRA_FILENAME, filename);
                	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                	broadcastManager.sendBroadcast(broadcast);
        		
    			} else {
    				final Intent broadcast = new Intent();
                	broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    				// Status here is NOT_FOUND, STALE or ERROR_LOADING.
    				broadcast.putExtra(EXTRA_STATUS, status.name());
    				broadcast.putExtra(EXTRA_FILENAME, filename);
                	broadcastManager.sendBroadcast(broadcast);
    			}
                
            } else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
                // EXPAND works only on a playlist left by an earlier LOAD or EXPAND; if none
                // exists it fails with ERROR_EXPANDING.
                final Playlist unexpanded = loadedPlaylist;
                if (unexpanded == null) {
                	updateStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                	return;
                }
                final String loadedId = unexpanded.id;
                // All four resource ids must be supplied, since each is passed to getStringArray
                // and a missing extra becomes 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test when the flag is set, and savePlaylist then
                // reports ERROR_SAVING; an empty one skips saving.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
                Playlist expanded = null;
                if (cancelled) {
                	updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, unexpanded.id);                	
                	return;
                } else if (unexpanded == null) {
                	
                } else {
                	final Resources resources = getResources();
                	if (resources == null) {
						
					} else {
						expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.name);
						if (expander == null) {
							
						} else {
							final String[] files = resources.getStringArray(filesResId);
			    			final String[] titles = resources.getStringArray(titlesResId);
			    			final String[] descriptions = resources.getStringArray(descriptionsResId);
			    			final String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The expander starts from the loaded playlist's own lists and is
							// given the resource arrays to merge in.
							expander.files = unexpanded.files;
							expander.titles = unexpanded.titles;
							expander.descriptions = unexpanded.descriptions;
							expander.trackTypes = unexpanded.trackTypes;
							expanded = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
                }
            	
                // Checked before the null test so a cancelled expansion reports
                // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                	updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, loadedId);                	
                	return;
                	                	
                } else if (expanded == null) {
                	updateStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, loadedId);                	
                	return;
                	                	
                } else { // expanded != null
					updateStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expanded);
					if (expanded != null) {
                    	Intent broadcast = new Intent();
                    	broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    	            	
                    	// Replaced only after AudioService has received the expanded playlist.
                    	loadedPlaylist = expanded;
			        	broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    	broadcastManager.sendBroadcast(broadcast);
					}
                	// Saving runs inside the same request, so status moves EXPANDED, SAVING, then
                	// SAVED or ERROR_SAVING, and the saved broadcast follows the expanded one.
                	if (saveAfterExpanding) {
                		savePlaylist(expanded, filename);
                	}
		    	}
                
            } else if (ACTION_SAVE.equals(action)) {
				// Saves whatever loadedPlaylist holds at this moment, expanded or not; a null
				// playlist or filename ends in ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);            
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand
            }
        }
    }

	/**
	 * Reports the result both as a status and as a broadcast. The new loader goes in the shared
	 * field, but with status SAVING onDestroy leaves it alone.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null || filename == null || "".equals(filename)) {
    		updateStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
        	return;
    	}
    	updateStatus(PlaylistStatus.SAVING);
    	loader = new Playlist.PlaylistLoader(playlist);
    	if (loader == null) {
			return;
		}
    	try {
			loader.save(this, filename);
			updateStatus(PlaylistStatus.SAVED);
        	Intent broadcast = new Intent();
        	broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					        	
        	broadcast.putExtra(EXTRA_FILENAME, filename);
        	broadcastManager.sendBroadcast(broadcast);
        	// Returning here keeps the error path below for an IOException only.
        	return;
		} catch (IOException e) {
			e.printStackTrace();
		}
    	updateStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
		return;
	}
    
	/**
	 * commit writes synchronously, so the stored status is in place before the caller's next step
	 * or broadcast and getStatus sees it at once.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences == null) {
			return;
		}
		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null) {
			return;
		}
		editor.putString(STATUS_KEY, status.name());
		editor.commit();
	}
    
    /**
     * Carries the current status so receivers can tell which failure occurred; filename and
     * playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
