/*
 * Runs a playlist screen for audio tracks. It builds the playlist from resource arrays or has a
 * playlist manager service load or expand it, shows it in a RecyclerView, and sends play, pause,
 * stop, previous and next requests to AudioService as startService intents. It binds to
 * AudioService and AudioCacheService between onStart and onStop, and local broadcasts from the
 * player and the playlist manager drive the seek bar, title, transport buttons and playlist swaps.
 * A background CacheSyncTask reconciles cache records with files on disk and with the current
 * playback, while context menu actions handle track info dialogs, sharing, downloads and setting a
 * track as ringtone, notification or alarm sound behind permission prompts. Shuffle and repeat
 * modes persist in shared preferences and are applied to both the local playlist and the service
 * copy.
 */
package com.brameno.mobilelegendsoundboard;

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
import android.graphics.Color;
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

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for its own transport buttons and as row click and context menu
 * listener for PlaylistAdapter. Most state is touched on the main thread, but CacheSyncTask reads
 * playlist, audioService and audioCacheService from a background thread while it runs.
 */
public class Audio421979 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistItemContextMenuListener {
	/**
	 * Holds -1 until onCreate fills it from AppInfo.getSourceId; share text passes it to
	 * AppInfo.getAppName as the fallback when no track text can be built.
	 */
	int sourceId = -1;
	
	// seek bar of the music controls
	private SeekBar seekBar;
	
	// labels: track title / current time / total time
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean configChanging;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when startRefreshAnimation runs before the refresh menu item exists, so
	 * onCreateOptionsMenu can start the spinner once the item is found; saved across recreation.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only when the
	 * playlist comes from the expandable path.
	 */
	private boolean refreshNeeded;
	/**
	 * True when Playlist.isExpandable reports that the track resources need expanding by the
	 * playlist manager; it turns on saving in onStop and status checks in onRestart.
	 */
	private boolean playlistExpandable;
	private Playlist playlist;
	/**
	 * Cleared once it has been acted on, so a later service reconnect or adapter refresh does not
	 * start playback again.
	 */
	private boolean autoPlayPending;
	/**
	 * Row index taken from the launching intent's AutoPlayTrack extra, -1 meaning none; whichever
	 * of onServiceConnected or refreshPlaylistAdapter runs first with a playlist and a service
	 * consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Becomes true when a bind is issued and stays true until onStop, which stops onStart from
	 * binding a second time while the first bind is still pending.
	 */
	private boolean serviceStarting = false;
	
	/**
	 * File name the playlist manager uses for this screen's saved playlist in load, save and
	 * expand requests.
	 */
	private static final String PLAYLIST_FILENAME = "Audio421979_playlist.json";
	/**
	 * Repeat and shuffle modes live in this app-wide preferences file, so they carry over between
	 * screens, whereas list position and track go to the activity's own getPreferences file.
	 */
	private static final String APP_PREFERENCES_NAME = "com.brameno.mobilelegendsoundboard.AudioActivity";
	private static final String SETTINGS_REPEAT_MODE = "REPEAT_MODE";
	private static final String SETTINGS_SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String LIST_INDEX_PREF = "listIndex";
	private static final String PLAYER_STATE_PREF = "playerState";
	private static final String CURRENT_TRACK_PREF = "currentTrack";
	/**
	 * Request code for the system write-settings screen; its result comes back through
	 * onActivityResult.
	 */
	private static final int CHECK_WRITE_SETTINGS = 50;
	/**
	 * Codes 1 to 3 serve both as pendingRequestCode values and as runtime permission request
	 * codes, so onRequestPermissionsResult can map a result back to a ringtone, notification or
	 * alarm sound.
	 */
	private static final int SET_RINGTONE_REQUEST_CODE = 1;
	private static final int SET_NOTIFICATION_SOUND_REQUEST_CODE = 2;
	private static final int SET_ALARM_SOUND_REQUEST_CODE = 3;
	/**
	 * Sound request waiting for a permission answer, with -1 meaning none; pendingRequestArg holds
	 * the playlist row. Both are set before a permission dialog and reset once it is answered or
	 * cancelled.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestArg = -1;
	/**
	 * Id 3 is the indeterminate progress dialog shown while track metadata loads; the finished
	 * details dialog uses id 2.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 3;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	
	/**
	 * Starting colors only; applyToolbarColors replaces both from the toolbar theme or the swatch
	 * color.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	private boolean serviceBound = false;
	
	// context menu options
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareMenuItem = true;
	/**
	 * Read by each blinker run to set the current time view's visibility before being flipped, so
	 * successive runs alternate between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed, so its posts run on the main looper; dialog work
	 * from loader callbacks is posted here.
	 */
	private final Handler handler = new Handler();

	/**
	 * Static, so one navigation helper is shared by every instance; isParentReachable asks it
	 * about this activity.
	 */
	private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();
	private static boolean blinkEnabled = true;

	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Scroll offset of the details dialog, saved while the dialog is showing and applied again
	 * after its text is set.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	private int toolbarColor;
	/**
	 * Mirrors the text last sent to the track title view, even when the view is missing; it is
	 * saved and restored across recreation and compared against the no_track string to decide
	 * whether the title may be overwritten.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Created each time the cache service connects and cancelled in onStop, so no sync outlives
	 * the bindings it reads.
	 */
	private CacheSyncTask cacheSyncTask;
	private int displayRotation = -1;

	/**
	 * Track info fields filled by fillTrackInfo, shown by onPrepareDialog for id 2 and saved in
	 * onSaveInstanceState so the details dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a metadata request is in flight; saved as a parcelable, which makes onCreate
	 * treat the restart as not fresh and load the playlist with zero max age.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running metadata loader; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoLoader trackInfoTask;
	/**
	 * Compared against a live item's uri in shouldFetchStatusPage; when they are equal, no status
	 * page is fetched and the dialog opens with empty metadata.
	 */
	volatile String lastHtml;
	/**
	 * True from showTrackInfo until the details dialog is closed with OK or cancelled; while it is
	 * true, onPrepareDialog fills the dialog and onSaveInstanceState records its scroll offset.
	 */
	boolean showingTrackInfo;

	private ServiceConnection playerConnection = new ServiceConnection() {
	
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The cast requires the binder to be a ServiceBinder; audioService can still be null
			// after this, which the checks below allow for.
			audioService = (AudioService) ((ServiceBinder) service).reference.get();
			serviceBound = true;

			// The UI is refreshed first so the seek bar, times and title match whatever the
			// service was already doing before this screen bound.
			refreshPlaybackUi();
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				// A paused session of this same playlist makes the current time flash, matching
				// what the Paused broadcast does.
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					if (blinker != null)
						blinker.start();
				}
			}
			
			// set the service playlist
			if ((playlist != null) && (audioService != null))
			{
				Playlist servicelist = audioService.getPlaylist();
				// An empty service takes this playlist and is prepared without starting playback.
				if ((servicelist == null) || (servicelist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.prepareForPlayback(false);
				}
				else if (playlist.sameAs(servicelist))
				{
					playlist = servicelist;
					audioService.startIndex = 0;
					audioService.prepareForPlayback(false);
					PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicelist);
				}
				
				// An explicit track from the launching intent takes priority over autoPlayPending;
				// both are cleared so a reconnect does not replay.
				if (autoPlayTrack >= 0)
				{
					playPlaylistItem(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playPlaylistItem(0);
					autoPlayPending = false;
				}
			}
			
			// Icons follow the saved preferences rather than the service's modes, because
			// getSavedShuffleMode and getSavedRepeatMode read the preferences file first.
			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	
	private static final int CACHE_DOWNLOAD_REQUEST_CODE = 11;
	private static final int MENU_DOWNLOAD_CODE = 12;
	private static final int CACHE_DOWNLOAD_CANCEL_REQUEST_CODE = 13; 
	private static final int CACHE_DOWNLOAD_DELETE_REQUEST_CODE = 19; 
	private static final int MENU_START_CODE = 14; 
	private static final int MENU_PAUSE_CODE = 16; 
	private static final int MENU_STOP_CODE = 17; 
	private static final int MENU_RESTART_CODE = 18;
	private static final int MENU_PLAY_CODE = 15;
	private static final int MENU_STATUS = 6;
	private static final int MENU_SET_RINGTONE_OPTIONS = 1;
	private static final int MENU_SET_NOTIFICATION_OPTIONS = 2;
	private static final int MENU_SET_ALARM_OPTIONS = 3;
	private static final int MENU_SHARE_OPTIONS = 4;
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
			cacheBound = true;
			// Each connection names the current cache file, prefetches this screen's cache file
			// and then starts a fresh sync pass over the playlist.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.prefetch("Audio421979_cache.dat");
			cacheSyncTask = new CacheSyncTask(Audio421979.this);
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// pendingTask is also dropped when the cache service goes away.
			pendingTask = null;
		}
	};
	private AudioCacheApi pendingTask;

	// toggles the visibility of the current time while playback is paused
	private Blinker blinker = new Blinker(new Runnable () {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Each run copies the service position into the seek bar and current time label. A position of
	 * -1 shows 0:00, and the SeekBar clamps the -1 progress to its minimum. The runnable posts
	 * itself again after 1000 ms only while the service reports playing, so it stops on pause or
	 * stop, and also once onStop has cleared seekBar; refreshPlaybackUi restarts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Runs off the main thread to bring the cache service's records for each playlist uri in line
	 * with the files on disk and with what the player is doing. doInBackground returns true when
	 * any record was changed, and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask<Void,Void,Boolean> {
		final Audio421979 owner;

		CacheSyncTask(final Audio421979 activity) {
			owner = activity;
		}

		@Override
		protected Boolean doInBackground(Void ... params) {
			boolean retval = false;
			
			if ((owner.playlist != null) && (owner.audioCacheService != null)) {
				// Policy flags are read once per pass: without cache permission every cached
				// record counts as missing its file, and without queue permission QUEUED entries
				// are not started.
				boolean cachingPermitted = CachePolicy.canUseCache();
				boolean allowQueueing = CachePolicy.isQueueingAllowed();
				
				if (owner.audioService != null) {
					// isSame is true only when the service holds this playlist; otherwise every
					// isSame check below fails, so no row is treated as the current track.
					final boolean isSame = owner.playlist.sameAs(owner.audioService.getPlaylist());
					final AudioItem currentItem = isSame ? owner.audioService.getCurrentItem() : AudioItem.empty();
					
					int len = owner.playlist.size();
					for (int ix = 0; ix < len && !isCancelled(); ix++) {
						AudioItem item = owner.playlist.getItem(ix);
						if (item != null) { 
							final String itemUri = item.uri;
							boolean isSameItem = item.isSameAs(currentItem);

							// Only uris the cache service already tracks have their cache state
							// reconciled; untracked rows can still get a playback state in the
							// isSame block below.
							if (owner.audioCacheService.isTracked(itemUri)) {
								// is the cache still up to date?
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(itemUri);
								// A record marked cached whose file is gone, or whose use is
								// forbidden, drops to not downloaded.
								if (cacheItem.cached) {
									if (!(cachingPermitted && owner.isCachedFileReady(cacheItem.file))) {
										// lost cache file. only partially valid now
										owner.audioCacheService.setDownloaded(itemUri, false);
										retval = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// see if the downloaded file can become valid again
									if (cachingPermitted && owner.isCachedFileReady(cacheItem.file))
										owner.audioCacheService.setDownloaded(itemUri, true);
									else
										owner.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
									retval = true;
								}

								final CacheItem.CacheState itemState = cacheItem.state;
								// Queued entries start downloading only for cacheable items that
								// are not live streams.
								if (allowQueueing && (itemState == CacheItem.CacheState.QUEUED)) {
									if (item.isCacheable() && !item.source.isLive()) {
										owner.audioCacheService.download(item.uri);
									}
								}
								else if ((itemState == CacheItem.CacheState.PLAYING)
									|| (itemState == CacheItem.CacheState.STREAMING)) {
									// is this still playing/streaming
									if (!isSame || !isSameItem) {
										owner.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
										retval = true;
									}
								}
							}
							// The service's current item gets STREAMING or PLAYING while playing,
							// or PAUSED when paused; in any other state it is left unchanged.
							if (isSame && isSameItem) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming())
										owner.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
									else
										owner.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
									retval = true;
								}
								else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
									retval = true;
								}
							}
						}
					}
				}
				else {
					int len = owner.playlist.size();
					for (int ix = 0; ix < len && !isCancelled(); ix++) {
						AudioItem item = owner.playlist.getItem(ix);
						if (item != null) {
							final String itemUri = item.uri;
							if (owner.audioCacheService.isTracked(itemUri)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(itemUri);
								if (cacheItem.cached) {
									if (cachingPermitted && owner.isCachedFileReady(cacheItem.file))
										continue;
									owner.audioCacheService.setDownloaded(itemUri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (cachingPermitted && owner.isCachedFileReady(cacheItem.file))
										owner.audioCacheService.setDownloaded(itemUri, true);
									else
										owner.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
								}
								retval = true;
							}
						}
					}
				}
			}
			
			return Boolean.valueOf(retval);
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// A cancelled task leaves the UI untouched, so a pass finishing after onStop changes
			// nothing.
			if (isCancelled())
				return;
			if (changed.booleanValue()) {
				if (owner.playlistView != null) {
					RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * True only for a non-empty name whose path, as resolved by the cache service, exists on disk;
	 * a null or empty name returns false without touching the file system.
	 */
	private boolean isCachedFileReady(String file) {
		return (audioCacheService != null)
				&& (file != null)
				&& (file.length() > 0)
				&& new File(audioCacheService.getFilePath(file)).exists();
	}

	/**
	 * A null uri never triggers a fetch, and neither does a uri equal to lastHtml.
	 */
	private boolean shouldFetchStatusPage(String uri) {
		return (uri != null) && !uri.equals(lastHtml);
	}

	/**
	 * Fills the fields read by the details dialog. Metadata that is not the shared empty instance
	 * adds the stream title after a blank line, for example "Song", two line separators, then
	 * "Live Show", and builds five status lines: online or offline, current and unique listeners,
	 * peak, maximum and bitrate. Artist, album and year are always emptied, so onPrepareDialog
	 * hides their sections.
	 */
	private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
		String shoutcastText;
		// The comparison with StreamMetadata.empty() is by reference, so only that exact instance
		// counts as no metadata.
		if ((metadata != null) && (metadata != StreamMetadata.empty())) {
			String newline = System.getProperty("line.separator");
			trackInfoTitle = (metadata.getStreamTitle().length() > 0)
					? item.title + newline + newline + metadata.getStreamTitle()
					: item.title;
			shoutcastText = new StringBuilder()
					.append(getString(metadata.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners)).append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							metadata.peakListeners)).append(newline)
					.append(getString(R.string.metadata_max_listeners,
							metadata.maxListeners)).append(newline)
					.append(getString(R.string.metadata_bitrate,
							metadata.bitrate)).toString();
		}
		else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called by the loader callbacks, or directly when nothing needs fetching. It clears the
	 * in-flight markers at once, then posts the dialog switch to the handler so it runs on the
	 * main thread.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed rather than dismissed, so the next request
					// builds it again and onPrepareDialog starts a new load; id 2 then opens the
					// details dialog with freshly filled fields.
					removeDialog(TRACK_INFO_DIALOG_ID);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/**
	 * Negative indexes, which the adapter can report for rows without a position, are ignored.
	 */
	@Override
	public void onPlaylistItemClick(int index) {
		if (index < 0)
			return;
		playPlaylistItem(index);
	}
	
	/**
	 * Each entry carries its action as the group id and the row index as the item id, which
	 * onContextItemSelected reads back. The track info entry is only added when the row has an
	 * item, and the ringtone entry also needs a device with phone service.
	 */
	@Override
	public void onPlaylistItemContextMenu(ContextMenu menu, int index) {
		if ((playlist == null) || !playlist.isValidIndex(index))
			return;
		AudioItem item = playlist.getItem(index);
		if (item != null) {			
			menu.setHeaderTitle(item.title);
			menu.add(MENU_STATUS,index,0,getResources().getString(R.string.audio_context_menu_track_info));
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (showRingtoneOption) {
			if (hasPhoneService())
				menu.add(MENU_SET_RINGTONE_OPTIONS,index,0,getResources().getString(R.string.audio_context_menu_ringtone));
		}
		if (showNotificationOption)
			menu.add(MENU_SET_NOTIFICATION_OPTIONS,index,0,getResources().getString(R.string.audio_context_menu_notification_sound));
		if (showAlarmOption)
			menu.add(MENU_SET_ALARM_OPTIONS,index,0,getResources().getString(R.string.audio_context_menu_alarm_sound));
		if (showShareOption) {
			menu.add(MENU_SHARE_OPTIONS,index,0,getResources().getString(R.string.audio_context_menu_share));
		}
	}
	
	/**
	 * The write-settings screen sends no useful result code, so permission is checked again here.
	 * If it was granted, the pending sound request continues; if not, the pending request is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(final int requestCode, 
										     final int resultCode, 
										    final Intent data) {
	    switch (requestCode) {
	    case CHECK_WRITE_SETTINGS:
	    	if (canWriteSettings()) {
	    		if (pendingRequestCode != -1) {
	    			if (pendingRequestArg != -1) {
	    				saveSoundWithPermission(pendingRequestCode,pendingRequestArg);
	    			}
	    		}
	    	}
	    	else {
	    		// reset pending 
	    		pendingRequestCode = -1;
	    		pendingRequestArg = -1;	    			 
	    	}
	    	break;
	    }
    	super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()	{
		super.onBackPressed();
	}

	/**
	 * Play and pause switch by visibility, so both are wired here. Previous and next go to the
	 * service only while it holds this playlist; otherwise they just move the local current index.
	 */
	@Override
	public void onClick(View v)	{
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play)
			{
				// Play hands the whole playlist to the service and starts at its current index, or
				// at 0 when there is no playlist, with player type 0.
				if (audioService != null)
				{
					// set the service playlist
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.brameno.mobilelegendsoundboard.extra.TRACK_INDEX", index);
					intent.putExtra("com.brameno.mobilelegendsoundboard.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else if (id == R.id.pause) 
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) 
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					// With the service on another playlist, or none, previous only moves the
					// highlighted row and redraws it; nothing starts playing.
					if (playlist != null) {
						playlist.moveToPrevious();
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else {
						Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else {
						Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) { 
				// Toggles between sequential and shuffle based on the saved mode, not on the
				// playlist's own field.
				Playlist.ShuffleMode mode = getSavedShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
										getResources().getString(R.string.audio_shuffle_is_on)
									);
				}
				else {
					applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
										getResources().getString(R.string.audio_shuffle_is_off)
									);
				}	
			}
			else if (id == R.id.indicator_repeat) { 
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
				// new mode.
				Playlist.RepeatMode mode = getSavedRepeatMode();
				switch (mode) {
				case OFF:
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
										getResources().getString(R.string.repeating_current_song)
									);
					break;
				case ONE_TRACK:
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
										getResources().getString(R.string.repeating_all_songs)
							);
					break;
				case ALL_TRACKS:
					applyRepeatMode(Playlist.RepeatMode.OFF,
										getResources().getString(R.string.repeat_is_off)
									);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Row menu entries carry the row index as item id, so -1 means an item not built by
	 * onPlaylistItemContextMenu. The group id picks the action; the MENU, CACHE and download codes
	 * are handled here alongside the entries that menu adds.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1)
			return super.onContextItemSelected(item);

		int mode = item.getGroupId();
		switch (mode) {
		// Only records the item and opens the progress dialog; onPrepareDialog for that id starts
		// the actual metadata load.
		case MENU_STATUS:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					trackInfoItem = audioItem;
					showDialog(TRACK_INFO_DIALOG_ID);
				}
			}
			return true;

		case MENU_SET_RINGTONE_OPTIONS:
			// Setting a system sound needs write-settings permission first; without it, the
			// request is parked in the pending fields and the user is sent to the system screen.
			if (showRingtoneOption) {
				if (canWriteSettings()) {
					saveSoundWithPermission(SET_RINGTONE_REQUEST_CODE,index);
				}
				else {
					requestWriteSettingsPermission(SET_RINGTONE_REQUEST_CODE,index);
				}
			}
			return true;

		case MENU_SET_NOTIFICATION_OPTIONS:
			if (showNotificationOption) {
				if (canWriteSettings()) {
					saveSoundWithPermission(SET_NOTIFICATION_SOUND_REQUEST_CODE,index);
				}
				else {
					requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_REQUEST_CODE,index);
				}
			}
			return true;

		case MENU_SET_ALARM_OPTIONS:
			if (showAlarmOption) {
				if (canWriteSettings()) {
					saveSoundWithPermission(SET_ALARM_SOUND_REQUEST_CODE,index);
				}
				else {
					requestWriteSettingsPermission(SET_ALARM_SOUND_REQUEST_CODE,index);
				}
			}
			return true;

		case MENU_SHARE_OPTIONS: {
			if (showShareOption) {
				Intent intent = null;
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {								
						// An empty result from buildNowPlayingText, for a row with neither title
						// nor uri, falls back to the app name.
						String text = buildNowPlayingText(audioItem);
						if (text.length() == 0) {
							text = getString(R.string.listening_to,
											AppInfo.getAppName(this,sourceId)
											);
						}
						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT,text);
					}
					else {
						Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
				}
				if (intent != null)
					startActivity(intent);
			}
			return true;
		}

		case MENU_PLAY_CODE:
		case MENU_START_CODE:
			playPlaylistItem(index);
			return true;

		// Pause and stop act only when the row is the current track of the playlist the service is
		// holding; other rows are ignored.
		case MENU_PAUSE_CODE:
			if (audioService != null) {
				if ((playlist != null) && (playlist.sameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.prepareForPlayback(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			return true;

		case MENU_STOP_CODE:
			if (audioService != null) {
				if ((playlist != null) && (playlist.sameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.prepareForPlayback(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}				
			return true;

		// On the current track the service seeks to 0 and the cache progress is reset; on any
		// other row only the cache progress is reset, which needs the cache service to be bound.
		case MENU_RESTART_CODE:
			if ((audioService != null) && (playlist != null)) {
				boolean changed = false;
				if (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.prepareForPlayback(false);
					audioService.seekTo(0);
					if (audioCacheService != null)
						audioCacheService.setProgress(playlist.getFileName(index), 0);
					changed = true;
				}
				else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getFileName(index), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			return true;

		// Download then play: a PLAY intent for this row, carrying the playlist id, manager
		// prefix, title and a pending intent that reloads the playlist file, is wrapped in a
		// pending intent for the cache service to fire once the download ends.
		case CACHE_DOWNLOAD_REQUEST_CODE:
			if (playlist != null) { 
				final AudioItem audioItem = playlist.getItem(index);
				if ((audioItem != null) && audioItem.isCacheable() && !audioItem.source.isLive()) {
					// Every PendingIntent gets its own request code from RequestCodes.next(),
					// because pending intents that differ only in extras would otherwise be
					// treated as the same one.
					final int requestCode = RequestCodes.next();
					final Playlist itemPlaylist = playlist;
					final String title = audioItem.title;
					final Intent playIntent = new Intent("com.brameno.mobilelegendsoundboard.audio.action.PLAY",
																			null,
																			this,
																			AudioService.class
	 																	);
					playIntent.putExtra("com.brameno.mobilelegendsoundboard.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.brameno.mobilelegendsoundboard.extra.PLAYER_TYPE", 0);
					if (itemPlaylist != null)
						playIntent.putExtra("com.brameno.mobilelegendsoundboard.extra.PLAYLIST_ID",itemPlaylist.id);
					playIntent.putExtra("com.brameno.mobilelegendsoundboard.extra.PLAYLIST_MANAGER_PREFIX",
											Audio421979_PlaylistManager
													.getActionPrefix()
											);
					if ((title != null) && !title.isEmpty())
						playIntent.putExtra("com.brameno.mobilelegendsoundboard.extra.TITLE", title);

					final Intent loadIntent = Audio421979_PlaylistManager.createLoadIntent(this,PLAYLIST_FILENAME);
					playIntent.putExtra("com.brameno.mobilelegendsoundboard.extra.PLAYLIST_LOAD_INTENT",
											PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

					final PendingIntent autoplayIntent = PendingIntent.getService(this,
																					requestCode,
																					playIntent, 0);
					if (autoplayIntent != null) {
						// A bound cache service gets the call directly; otherwise a DOWNLOAD
						// intent carrying the same uri, autoplay flag and pending intent starts
						// the service.
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
						}
						else {
							Intent downloadIntent = new Intent("com.brameno.mobilelegendsoundboard.AudioCache.action.DOWNLOAD",
																	null,
																	getApplicationContext(),
																	AudioCacheService.class
	 																	);
							downloadIntent.putExtra("com.brameno.mobilelegendsoundboard.extra.FROM_URI",audioItem.uri);
							downloadIntent.putExtra("com.brameno.mobilelegendsoundboard.extra.AUTOPLAY",true);
							downloadIntent.putExtra("com.brameno.mobilelegendsoundboard.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(downloadIntent);
						}
						return true;
					}
					Toast.makeText(this,R.string.error_unable_to_start_audio_service,Toast.LENGTH_LONG).show();
				}
			}
			return true;

		// Plain download with no autoplay, allowed only for cacheable items that are not live
		// streams.
		case MENU_DOWNLOAD_CODE:
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(index);
				if ((audioItem != null) && audioItem.isCacheable() && !audioItem.source.isLive()) {
					if (audioCacheService != null) {
						audioCacheService.download(audioItem.uri);
					}
					else {
						Intent intent = new Intent("com.brameno.mobilelegendsoundboard.AudioCache.action.DOWNLOAD",
																null,
																getApplicationContext(),
																AudioCacheService.class
																);
						intent.putExtra("com.brameno.mobilelegendsoundboard.extra.FROM_URI",audioItem.uri);
						intent.putExtra("com.brameno.mobilelegendsoundboard.extra.AUTOPLAY",false);
						startService(intent);
					}
				}
			}
			return true;

		// Delete goes through the bound service when there is one, otherwise through a DELETE
		// intent.
		case CACHE_DOWNLOAD_DELETE_REQUEST_CODE:
			if (playlist != null) { 
				final AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteDownload(audioItem.uri);
					}
					else {
						Intent intent = new Intent("com.brameno.mobilelegendsoundboard.AudioCache.action.DELETE",
																null,
																getApplicationContext(),
	 																AudioCacheService.class
	 																	);
						intent.putExtra("com.brameno.mobilelegendsoundboard.extra.FROM_URI",audioItem.uri);
						startService(intent);
					}
				}
			}
			return true;
		
		// Cancel works only with a bound cache service; without one, the entry does nothing.
		case CACHE_DOWNLOAD_CANCEL_REQUEST_CODE:
			if ((playlist != null) && (audioCacheService != null)) { 
				final AudioItem audioItem = playlist.getItem(index);
				if ((audioItem != null)) {  
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			return true;
		
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);

			broadcastManager = LocalBroadcastManager.getInstance(this);

			// Hook up the UI

			this.setToolbarTitle(R.string.Audio421979_activity_title);
			
			// The controls layout is inflated into the stub. NO_ID keeps the layout's own root id
			// instead of replacing it, and a failed inflate hides the stub.
			ViewStub stub = findViewById(R.id.music_controls);
			if (stub != null) {
				stub.setLayoutResource(R.layout.music_controls);
				stub.setInflatedId(View.NO_ID);
				View inflated = stub.inflate();
				if (inflated == null) {
					stub.setVisibility(View.GONE);
				}
			}
			
			if (playButton == null)
				playButton = findViewById(R.id.play);
			
			if (playButton != null)
				playButton.setOnClickListener(this);

			if (pauseButton == null)
				pauseButton = findViewById(R.id.pause);
			
			if (pauseButton != null)
				pauseButton.setOnClickListener(this);

			ImageButton prevButton = findViewById(R.id.prev);
			if (prevButton != null)
				prevButton.setOnClickListener(this);
			
			ImageButton nextButton = findViewById(R.id.next);
			if (nextButton != null)
				nextButton.setOnClickListener(this);
			
			ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
			if (shuffleButton != null)
				shuffleButton.setOnClickListener(this);
			
			ImageButton repeatButton = findViewById(R.id.indicator_repeat);
			if (repeatButton != null)
				repeatButton.setOnClickListener(this);
			
			// The recycler view is required; a layout without it would fail here.
			playlistView = findViewById(R.id.recycler);
			playlistView.setHasFixedSize(true);
	    	layoutManager = new LinearLayoutManager(this);
	    	playlistView.setLayoutManager(layoutManager);

			if (sourceId == -1)
    				sourceId = AppInfo.getSourceId(this);

	    	// Stays true unless a saved metadata request is found, and decides whether the
	    	// playlist load may use a cached file up to a day old.
	    	boolean justStarting = true;
			
			// Restores the keys written by onSaveInstanceState; the saved status text is shown
			// again straight away.
			if (savedInstanceState != null)
			{
				showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
				lastHtml = savedInstanceState.getString("LastBad7Html");
				trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
				if (trackInfoItem != null) {
					justStarting = false;
				}
				trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
				trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
				trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
				trackInfoYear = savedInstanceState.getString("TrackInfoYear");
				trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
				trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
				trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
				statusText = savedInstanceState.getString("StatusText");
				if (statusText != null)
					setTrackTitleTextFor(statusText);
				progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
				refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
				playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			}

			Intent intent = getIntent();
	    	if (intent != null) {
	    		autoPlayTrack = intent.getIntExtra("AutoPlayTrack",-1);
	    	}

			autoPlayPending = false;

	    	// While the manager is already loading or expanding, no new request is sent.
	    	// Expandability is worked out only on a fresh start, since a recreated activity
	    	// restored it from the bundle, and the spinner is shown if expansion is running.
	    	if (Audio421979_PlaylistManager.isLoadingOrExpanding(this)) {
	    		if (savedInstanceState == null) {
		    		playlistExpandable = Playlist.isExpandable(this,
		    																						R.array.Audio421979_track_types,
		    																						R.array.Audio421979_track_files
		    																					);
		    		
	    			refreshNeeded = playlistExpandable;
	    		}
	    		
	    		if (Audio421979_PlaylistManager.isExpanding(this))
	    			startRefreshAnimation();
	    	}
	    	else {
	    		// Expandable resources are loaded through the manager; other resources are built
	    		// into a playlist right here with the saved modes, and the adapter is filled at
	    		// once.
	    		playlistExpandable = Playlist.isExpandable(this,
	    																							R.array.Audio421979_track_types,
	    																							R.array.Audio421979_track_files
	    																						);
	    		if (playlistExpandable) {
					refreshNeeded = true;
					// A maximum cache age of one day: 1000 × 60 × 60 × 24 = 86,400,000 ms. Zero
					// forces a fresh load when returning to a track info dialog or a pending
					// request.
					long maxdiff = 1000 * 60 * 60 * 24;

					if (showingTrackInfo || !justStarting)
						maxdiff = 0;

					requestPlaylistLoad(maxdiff);
				}			
	    		else {
	    			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
	    			builder.name = "Audio421979/playlist_852448_731979_421979";
	    			Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, 
								    													R.array.Audio421979_track_files,
								    													R.array.Audio421979_track_titles,
								    													R.array.Audio421979_track_descriptions,
								    													R.array.Audio421979_track_types
								    												);
	    			resourceBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
	    			resourceBuilder.shuffleMode = getSavedShuffleMode();
	    			resourceBuilder.repeatMode = getSavedRepeatMode();
	    			resourceBuilder.ownerName = this.getClass().getName();
	    			playlist = resourceBuilder.build();
	    			refreshPlaylistAdapter();
	    		}
	    	}

	    	// Volume keys adjust the music stream while this screen is in front.
	    	this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			
			// start advert
			LinearLayout adLayout = findViewById(R.id.contentAdLayout);
	 		AdHelper.loadAd(this, adLayout); 
	 		
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null){
				displayRotation = display.getRotation();
			}
			
			// White asks applyToolbarColors to take the foreground color from the toolbar theme.
			this.applyToolbarColors(Color.WHITE);
	}

	/**
	 * Id 2 builds the details dialog and keeps its inflated view in trackInfoView for
	 * onPrepareDialog; OK and cancel both clear showingTrackInfo. Id 3 builds the loading dialog,
	 * whose cancel stops the loader and removes the dialog so it is built again next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case 2:
        	trackInfoView = LayoutInflater.from(this)
        			.inflate(R.layout.audio_track_info,
        			null);

        	dialog = new android.support.v7.app.AlertDialog.Builder(this)
        		.setTitle(R.string.audio_context_menu_track_info)
        		.setView(trackInfoView)
        		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        			@Override
        			public void onClick(DialogInterface di, int button){
        				showingTrackInfo = false;
            		}
        			})
                .setOnCancelListener(new DialogInterface.OnCancelListener(){
                		@Override
                		public void onCancel(DialogInterface di) {
                			showingTrackInfo = false;
                		}
                	})
	            .create();
            break;

        case TRACK_INFO_DIALOG_ID:
        	ProgressDialog pgDlg = new ProgressDialog(this);
        	pgDlg.setMessage(getString(R.string.getting_track_info));
        	pgDlg.setIndeterminate(true);
        	pgDlg.setOnCancelListener(new DialogInterface.OnCancelListener(){
        		@Override
        		public void onCancel(DialogInterface di) {
        			if (trackInfoTask != null) {
        				trackInfoTask.cancel(true);
        				trackInfoTask = null;
        				trackInfoItem = null;
        		    	removeDialog(TRACK_INFO_DIALOG_ID);
        			}
        		}
        	});
        	
        	dialog = pgDlg;
            break;

        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
	
	/**
	 * The share item is shown as an action icon or removed. The refresh item is kept only when
	 * refreshNeeded is set, and gets the spinner at once if a refresh began before the menu
	 * existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareMenuItem) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
				startRefreshAnimation();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater,menu,false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout); 
	}

	/**
	 * Cancels any running metadata loader and drops the service reference before the activity goes
	 * away.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Repeat entries need a playlist, shuffle entries do not. Items not handled here go to the
	 * superclass, and false is returned only when it does not handle them either.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
		int id = item.getItemId();
		
		switch (id) {
		case R.id.repeat_mode_single:
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,null);
				processed = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,null);
				processed = true;
			}
			break;
			
		case R.id.repeat_mode_off:
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.OFF,null);
				processed = true;
			}
			break;
			
		case R.id.shuffle_mode_on:
			applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,null);
			break;
			
		case R.id.shuffle_mode_off:
			applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,null);
			break;
			
		// With a track in the service, the text is listening_to around the service title, unless
		// that title is empty or no_track, followed by a space and the item's uri. For example,
		// title "Song" and uri "u" give the formatted "Song" text, then " u". With no service
		// track but a current playlist row, buildNowPlayingText is used instead.
		case R.id.share: {
				String text = "";
				if ((audioService != null) && audioService.hasTrack()) {
					String trackTitle = audioService.getTrackTitle();
					if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to,trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && audioItem.hasUri()) {
						if (text.length() >0)
							text = text + " ";
						text = text + audioItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
						// audio not playing, but there was a previous position in playlist
						AudioItem audioItem = playlist.getCurrentItem();
						text = buildNowPlayingText(audioItem);
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to,
										AppInfo.getAppName(this,sourceId)
										);
				}

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT,text);
				startActivity(intent);
				processed = true;
				break;
			}

		case R.id.refresh: {
	    	// The list position is saved before the expand request, so the next adapter refresh
	    	// scrolls back to it.
	    	savePlaybackState();
			expandPlaylist();
			processed = true;
			break;
		}

		case R.id.goto_current_track: {
			Toast.makeText(this,R.string.no_current_track,Toast.LENGTH_LONG).show();
			processed = true;
			break;
		}

		case R.id.stop: 
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			processed = true;
			break;
		}
		if (!processed) {
			if (!super.onOptionsItemSelected(item))
				return false;
		}
		return true;
	}
	
	/**
	 * Saves the list position and track on every pause, so the state is current before the
	 * activity can be stopped or killed.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
    	configChanging = false;
	}

	/**
	 * For id 2, each section's heading, divider and text are shown when its field has text and
	 * hidden when it is empty or null. For id 3, the loader that matches the item is started.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleView = trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) 
					titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)?trackInfoTitle:getString(R.string.track_has_no_title));
	    		View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        		View artistLine = trackInfoView.findViewById(R.id.artist_line);
	    		TextView artistView = trackInfoView.findViewById(R.id.artist_text);
	    		if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
	    			if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
	    			if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
	    			if (artistView != null) { 
		    			artistView.setText(trackInfoArtist);
		    			artistView.setVisibility(View.VISIBLE);
	    			}
	    		}
	    		else {
	    			if (artistHeading != null) artistHeading.setVisibility(View.GONE);
	    			if (artistLine != null) artistLine.setVisibility(View.GONE);
	    			if (artistView != null) artistView.setVisibility(View.GONE);
	    		}
	    		
	    		View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        		View albumLine = trackInfoView.findViewById(R.id.album_line);
	    		TextView albumView = trackInfoView.findViewById(R.id.album_text);
	    		if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
	    			if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
	    			if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
	    			if (albumView != null) { 
		    			albumView.setText(trackInfoAlbum);
		    			albumView.setVisibility(View.VISIBLE);
	    			}
	    		}
	    		else {
	    			if (albumHeading != null) albumHeading.setVisibility(View.GONE);
	    			if (albumLine != null) albumLine.setVisibility(View.GONE);
	    			if (albumView != null) albumView.setVisibility(View.GONE);
	    		}

	    		View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        		View yearLine = trackInfoView.findViewById(R.id.year_line);
	    		TextView yearView = trackInfoView.findViewById(R.id.year_text);
	    		if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
	    			if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
	    			if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
	    			if (yearView != null) {
		    			yearView.setText(trackInfoYear);
		    			yearView.setVisibility(View.VISIBLE);
	    			}
	    		}
	    		else {
	    			if (yearHeading != null) yearHeading.setVisibility(View.GONE);
	    			if (yearLine != null) yearLine.setVisibility(View.GONE);
	    			if (yearView != null) yearView.setVisibility(View.GONE);
	    		}
	    	
	    		View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        		View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
	    		TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
	    		if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
	    			if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
	    			if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
	    			if (shoutcastView != null) { 
	    				shoutcastView.setText(trackInfoShoutcast);
	    				shoutcastView.setVisibility(View.VISIBLE);
	    			}
	    		}
	    		else {
	    			if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
	    			if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
	    			if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
	    		}

	    		View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        		View descriptionLine = trackInfoView.findViewById(R.id.description_line);
	    		TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
	    		if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
	    			if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
	    			if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
	    			if (descriptionView != null) {
	    				descriptionView.setText(trackInfoDescription);
	    				descriptionView.setVisibility(View.VISIBLE);
		    			// The scroll is posted so it runs after the new text has been laid out;
		    			// done at once, the offset could be clamped to the old content height.
		    			final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
		    			if (scroll != null) {
				            scroll.post(new Runnable() {
				            	@Override
				            	public void run() {
				            		scroll.scrollTo(0, Audio421979.this.trackInfoScrollY);
					            }
				            });
		    			}
	    			}
	    		}
	    		else {
	    			if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
	    			if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
	    			if (descriptionView != null) descriptionView.setVisibility(View.GONE);
	    		}
			}
		}
		else if (id == TRACK_INFO_DIALOG_ID) {
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.source.isLive()) {
					if (shouldFetchStatusPage(item.uri)) {
						trackInfoItem = item;
						TrackInfoLoader.Callback callback = new TrackInfoLoader.Callback() {
							@Override
							public void onTrackInfoLoaded(StreamMetadata metadata) {
								showTrackInfo(item, metadata);
							}
						};
						StreamMetadataTask task = new StreamMetadataTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, StreamMetadata.empty());
					return;
				}
				trackInfoItem = item;
				TrackInfoLoader.Callback callback = new TrackInfoLoader.Callback() {
					@Override
					public void onTrackInfoLoaded(StreamMetadata metadata) {
						showTrackInfo(item, metadata);
					}
				};
				if (item.isLocalAsset()) {
					AssetFetchTask task = new AssetFetchTask(callback);
					trackInfoTask = task;
			        try {
			        	String filename = item.uri;
			        	// Asset path is the playlist folder joined with the file name. For
			        	// example, folder "sounds" and uri "a.mp3" give "sounds/a.mp3". An empty
			        	// or null folder, or a playlist still loading, uses the name alone.
			        	String prefix = (playlist != null) ? playlist.folder : null;
			        	String assetPath;
			        	if ((prefix != null) && !"".equals(prefix))
				        	assetPath = prefix + "/" + filename;
			        	else
			        		assetPath = filename;
			        	// openFd can throw when the asset is missing or compressed; the catch
			        	// below then shows the dialog without metadata instead of leaving the
			        	// progress dialog up.
			        	task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
			        	return;
			        }
		        	catch (IOException e) {
		            	e.printStackTrace();
		            	trackInfoTask = null;
		            	trackInfoItem = null;
		            	if (handler != null) {
		            		handler.post(new Runnable() {
		            			@Override
		            			public void run() {
		            				showTrackInfo(item, StreamMetadata.empty());
		            			}
		            		});
		            	}
		            	return;
		        	}
				}
				MetadataTask task = new MetadataTask(callback);
				trackInfoTask = task;
				task.execute(new String[]{item.uri});
				return;
			}
			// With no item to load, the progress dialog is removed on the next main-thread turn.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(TRACK_INFO_DIALOG_ID);
					}
				});
			}
		}
	}

	/**
	 * Checks the submenu items that match the saved shuffle and repeat modes each time the menu is
	 * about to show.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu modeMenu = shuffleMenu.getSubMenu();
			if (modeMenu != null) {
				int id = R.id.shuffle_mode_off;
				Playlist.ShuffleMode mode = getSavedShuffleMode();
				if (mode != Playlist.ShuffleMode.SEQUENTIAL)
					id = R.id.shuffle_mode_on;
				MenuItem modeItem = modeMenu.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}	
		}
		
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu modeMenu = repeatMenu.getSubMenu();
			if (modeMenu != null) {
				Playlist.RepeatMode mode = getSavedRepeatMode();
				
				int id = R.id.repeat_mode_off;
				switch (mode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem modeItem = modeMenu.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}	
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Storage permission results for the three sound codes continue with the stored row. Pending
	 * state is cleared in every case, including when permission is denied and when the superclass
	 * handles the code.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode,
														final String permissions[],                                      
														final int[] grantResults) {
	    switch (requestCode) {
	    case SET_RINGTONE_REQUEST_CODE: {
	        // If request is cancelled, the result arrays are empty.
	        if ((grantResults.length > 0)
	            && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
	        	setItemAsSound(pendingRequestArg,RingtoneManager.TYPE_RINGTONE);
	        } 
	    	}
	    	break;
	    
	    case SET_NOTIFICATION_SOUND_REQUEST_CODE: {
	        // If request is cancelled, the result arrays are empty.
	        if ((grantResults.length > 0)
	            && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
	        	setItemAsSound(pendingRequestArg,RingtoneManager.TYPE_NOTIFICATION);
	        } 
	    	}
	    	break;
	   
	    case SET_ALARM_SOUND_REQUEST_CODE: {
	        // If request is cancelled, the result arrays are empty.
	        if ((grantResults.length > 0)
	            && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
	        	setItemAsSound(pendingRequestArg,RingtoneManager.TYPE_ALARM);
	        } 
	    	}
	    	break;
	    	
	    default:
	    	super.onRequestPermissionsResult(requestCode,permissions,grantResults);
	    }

	    // reset pending 
	    pendingRequestCode = -1;
    	pendingRequestArg = -1;
	} 

	/**
	 * When returning to an expandable playlist, the manager's status decides the next step:
	 * EXPANDED expands again, and SAVED reloads from the file with a one-day maximum age.
	 */
	@Override
	protected void onRestart()
	{
	   super.onRestart(); 
	   if (playlistExpandable) {
		   AdHelper.reset();
		   PlaylistStatus result = Audio421979_PlaylistManager.getStatus(this);
		   if (result == PlaylistStatus.EXPANDED)
			  expandPlaylist();
		   else if (result == PlaylistStatus.SAVED) {
			   long maxAge = 1000 * 60 * 60 * 24;
			   requestPlaylistLoad(maxAge);
		   }
	   }
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// values are restored in onCreate
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	configChanging = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }
	
	/**
	 * Writes the keys onCreate restores. The scroll offset is read from the live dialog view only
	 * while the details dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo",showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY",trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",progressPending);
		outState.putBoolean("NeedRefreshAction",refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable",playlistExpandable);
		outState.putString("StatusText",statusText);
	}

	/**
	 * The player type is read from preferences on each start. The player service is bound with a
	 * START intent, the cache service with a plain one, and the three local receivers are
	 * registered once per start and stop pair; then the UI is refreshed from the current service
	 * state.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.brameno.mobilelegendsoundboard.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.brameno.mobilelegendsoundboard.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}			
		// Set at once, so that onStop unbinds a connection still pending too.
		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		if (audioServiceReceiver == null)
		{
			IntentFilter stateFilter = new IntentFilter("com.brameno.mobilelegendsoundboard.broadcast.STATE_CHANGED");
			stateFilter.addAction("com.brameno.mobilelegendsoundboard.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateFilter.addAction("com.brameno.mobilelegendsoundboard.broadcast.POSITION_CHANGED");
			stateFilter.addAction("com.brameno.mobilelegendsoundboard.broadcast.TRACK_CHANGED");
			stateFilter.addAction("com.brameno.mobilelegendsoundboard.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter stateFilter = new IntentFilter("com.brameno.mobilelegendsoundboard.SetRingtoneService.RINGTONE_SET");
			stateFilter.addAction("com.brameno.mobilelegendsoundboard.SetRingtoneService.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, stateFilter);
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter stateFilter = new IntentFilter("com.brameno.mobilelegendsoundboard.Audio421979.PlaylistManager.broadcast.PLAYLIST_LOADED");
			stateFilter.addAction("com.brameno.mobilelegendsoundboard.Audio421979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			stateFilter.addAction("com.brameno.mobilelegendsoundboard.Audio421979.PlaylistManager.broadcast.PLAYLIST_SAVED");				
			stateFilter.addAction("com.brameno.mobilelegendsoundboard.Audio421979.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			stateFilter.addAction("com.brameno.mobilelegendsoundboard.Audio421979.PlaylistManager.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, stateFilter);
		}

		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it, stops the
	 * sync pass, unbinds both services and unregisters the receivers. The cached title view and
	 * seek bar are dropped so the next start looks them up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio421979_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}		
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// A bind still pending at stop (serviceStarting) is unbound too, so onStart binds again.
		if (serviceBound || serviceStarting) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}

	/**
	 * A white background swatch leaves the controls background unchanged; the action bar color is
	 * applied to the icons either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int background, int actionbar) {
		if (background != Color.WHITE) {
			toolbarColor = background;

			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(actionbar);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable() {
		return helper.isParentReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio421979_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Details go in parentheses after the title. Title "Song", artist "Band" and album "Live" give
	 * "Song (Band, Live)", followed by a space and the uri if any. With no title the uri stands
	 * alone. The result is wrapped in listening_to, unless there is nothing to describe: then it
	 * is empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum)
							details = details + ", " + album;
						if (hasYear)
							details = details + ", " + year;
					}
					else if (!hasAlbum) {
						if (hasYear)
							details = details + year;
					}
					else {
						details = details + album;
						if (hasYear)
							details = details + ", " + year;
					}
					title = details + ")";
				}
				text = item.hasUri() ? ((title.length() > 0) ? title + " " : title) + item.uri : title;
			}
			else if ((item.uri != null) && (item.uri.length() > 0)) {
				text = item.uri;
			}
		}
		return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * The active color is either the given action bar color or, for white, the foreground color of
	 * the theme's primary color. The inactive color is derived from the primary color and the
	 * active color. Play, pause, previous, next and the time and title labels get the active
	 * color; shuffle and repeat start inactive until their update methods color them.
	 */
	private void applyToolbarColors(int actionbar) {

		if (actionbar == Color.WHITE) {
			// derive the color from the toolbar theme
			int primary = ThemeUtils.getAttrResourceId(this,R.attr.toolbar_theme);
			if (primary != 0) {
				activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemePrimaryColor(this,primary));
			}
		}
		else {
			activeColor = actionbar;
		}
		
		inactiveColor = activeColor;
		
		int primary = ThemeUtils.getAttrResourceId(this,R.attr.toolbar_theme);
		if (primary != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemePrimaryColor(this,primary), activeColor);
		}

		ImageView playButton = findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView currTime = findViewById(R.id.time_current);
		if (currTime != null) {
			currTime.setTextColor(activeColor);
		}
		
		ImageView prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	/**
	 * Needs mounted external storage and a valid row. Live streams are refused, and ringtones are
	 * refused on devices without phone service; otherwise SetRingtoneService gets the item, the
	 * playlist folder and the RingtoneManager type.
	 */
	private void setItemAsSound(int index, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {

				final AudioItem audioItem = playlist.isValidIndex(index)?playlist.getItem(index):null;
				if (audioItem != null) {

					if (audioItem.source.isLive()) {
						String soundTypeText = getSoundTypeLabel(type);
						String error = getString(R.string.unable_to_set_live_stream,soundTypeText);
						Toast.makeText(this,error,Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
						// not a phone, no ringtone
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this,SetRingtoneService.class);
						intent.putExtra("com.brameno.mobilelegendsoundboard.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.brameno.mobilelegendsoundboard.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.brameno.mobilelegendsoundboard.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
			}
		}
		else {
			String soundTypeText = getSoundTypeLabel(type);
			String error = getString(R.string.unable_to_set_no_external_storage,soundTypeText);
			Toast.makeText(this,error,Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types have labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeLabel(int type) {
		int resId = 0;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * The time and title setters look their view up only once and keep it; a missing view makes
	 * the call do nothing.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void setTrackTitleTextFor(String text) {
		// statusText is recorded before the view lookup, so it reflects the intended title even
		// when the controls are not inflated.
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Exactly one of play and pause is visible: pause only while playing with this playlist in the
	 * service, play otherwise.
	 */
	private void updateTransportButtons(boolean playing) {
		boolean showPause = playing && isCurrentPlaylistPlaying();
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * The local current index moves even when nothing can start. Playback starts only when the
	 * adapter has an item for the row and the service is bound. The title view is dropped so
	 * refreshPlaybackUi sets the new track's title.
	 */
	private void playPlaylistItem(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem item = (adapter != null)?adapter.getItem(index):null;
		if ((item != null) && (audioService != null)) {
			// set the service playlist
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.prepareForPlayback(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.brameno.mobilelegendsoundboard.extra.TRACK_INDEX", index);

			startService(intent);
			trackTitleView = null;
			// Without a live binding, the same play intent is also used to bind, and
			// onServiceConnected refreshes the UI once the binding is made.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Seeds the manager with an empty named playlist that carries the saved modes, then asks it to
	 * expand the resource arrays into that playlist and save the result to the playlist file. The
	 * spinner runs until the EXPANDED or ERROR_EXPANDING broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.brameno.mobilelegendsoundboard.Audio421979.PlaylistManager.action.EXPAND",
											null,
											getApplicationContext(),
											Audio421979_PlaylistManager.class
											);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio421979/playlist_852448_731979_421979";
		builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.ownerName = this.getClass().getName();
		
		Audio421979_PlaylistManager.setLoadedPlaylist(builder.build());

	 	intent.putExtra("com.brameno.mobilelegendsoundboard.PlaylistManager.extra.FILES_RES_ID",
	 							R.array.Audio421979_track_files
	 							);
	 	
	 	intent.putExtra("com.brameno.mobilelegendsoundboard.PlaylistManager.extra.TITLES_RES_ID",
							R.array.Audio421979_track_titles
							);
	 	
	 	intent.putExtra("com.brameno.mobilelegendsoundboard.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
								R.array.Audio421979_track_descriptions
								);
	 	
	 	intent.putExtra("com.brameno.mobilelegendsoundboard.PlaylistManager.extra.TRACK_TYPES_RES_ID",
	 							R.array.Audio421979_track_types
	 							);

	 	intent.putExtra("com.brameno.mobilelegendsoundboard.PlaylistManager.extra.FILENAME",
	 							PLAYLIST_FILENAME
	 							);
		intent.putExtra("com.brameno.mobilelegendsoundboard.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		startRefreshAnimation();
	}
	
	/**
	 * Creates the adapter on first use and swaps the playlist on later calls, then scrolls to the
	 * saved list position, 0 by default. Autoplay runs only when the service is stopped, or paused
	 * on a different playlist. For example, with the service stopped and autoPlayTrack 2, row 2
	 * starts and autoPlayTrack returns to -1.
	 */
	private void refreshPlaylistAdapter() {
		if (playlistView == null)
			return;
		
		if (playlistView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this,this,this,playlist,R.layout.audio_list_row_audio421979);
			playlistView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences settings = getPreferences(MODE_PRIVATE);
    	if (settings != null) { 
    		int listIndex = settings.getInt(LIST_INDEX_PREF, 0);
    		if (layoutManager != null)
    			layoutManager.scrollToPosition(listIndex);
    	}   
    
    	if ((playlist != null) && (audioService != null)) {
    		if (autoPlayTrack >= 0) {
    			boolean hasServicePlaylist = playlist.sameAs(audioService.getPlaylist());
    			// Autoplay goes ahead only when the service is stopped, or paused on a different
    			// playlist. This does not interrupt a paused session of this same list.
    			if (audioService.isStopped() || (audioService.isPaused() && !hasServicePlaylist)) {
        			playPlaylistItem(autoPlayTrack);    				
    			}
    			autoPlayTrack = -1;
    		}
    		else if (autoPlayPending) {
    			boolean hasServicePlaylist = playlist.sameAs(audioService.getPlaylist());
    			if (audioService.isStopped() || (audioService.isPaused() && !hasServicePlaylist)) {
    				playPlaylistItem(0);    				
    			}
    		}
			else {
				// Returns early when there is no autoplay request, so autoPlayPending is left as
				// it is.
				return;
			}
    		autoPlayPending = false;
    	}
	}

	private SharedPreferences getAppPreferences() {
		return getSharedPreferences(APP_PREFERENCES_NAME,MODE_PRIVATE);
	}

	/**
	 * The stored name is read with OFF as its default; Enum.valueOf throws for a name that matches
	 * no constant. The playlist and service fallbacks apply only when no preferences object is
	 * returned.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences settings = getAppPreferences();
    	
    	if (settings != null) { 
    		result = Playlist.RepeatMode.valueOf(settings.getString(SETTINGS_REPEAT_MODE,
										    													Playlist.RepeatMode.OFF.name()
										    													));
    	}

    	if (result == null) {
        	if (playlist != null)
        		result = playlist.repeatMode;
    		else if (audioService != null)
    			result = audioService.getRepeatMode();
        	else
        		result = Playlist.RepeatMode.OFF;
    	}
		
		return result;
	}

	/**
	 * Applies the mode to the service and the playlist, updates the icon and commits the
	 * preference synchronously; a null or empty text skips the toast.
	 */
	private void applyRepeatMode(Playlist.RepeatMode mode, String text) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIcon(mode);
		
		SharedPreferences settings = getAppPreferences();
    	
    	if (settings != null) { 
    		SharedPreferences.Editor update = settings.edit();
    		if (update != null) {
    			update.putString(SETTINGS_REPEAT_MODE,mode.name());
    			update.commit();
    		}
    	}
    	
    	if ((text != null) && (text.length() > 0))
    		showMessage(text);
	}

	/**
	 * Mirrors getSavedRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences settings = getAppPreferences();
    	
    	if (settings != null) { 
    		result = Playlist.ShuffleMode.valueOf(settings.getString(SETTINGS_SHUFFLE_MODE,
										    													Playlist.ShuffleMode.SEQUENTIAL.name()
										    													));
    	}
    	
    	if (result == null) {
        	if (playlist != null)
        		result = playlist.shuffleMode;
    		else if (audioService != null)
    			result = audioService.getShuffleMode();
        	else
        		result = Playlist.ShuffleMode.SEQUENTIAL;
    	}
		
		return result;
	}

	/**
	 * SHUFFLE colors the current drawable with the active color; every other mode puts back the
	 * plain shuffle drawable in the inactive color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {  
	    ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
	    if (shuffleButton != null) {
	    	int color = inactiveColor;
	    	
	    	switch (mode) {
	    	case SHUFFLE: 
	    		color = activeColor;	    		
	    		break;

	    	case SEQUENTIAL:
	    	default: 
	    		shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	    		break;
	    	}
	    	shuffleButton.setColorFilter(color,PorterDuff.Mode.SRC_IN);
	    }	
	}
	
	/**
	 * ONE_TRACK and ALL_TRACKS use the active color with their own drawables; OFF and anything
	 * else show the repeat-all drawable in the inactive color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {  
	    ImageView repeatButton = findViewById(R.id.indicator_repeat);
	    if (repeatButton != null) {
	    	int color = inactiveColor;
	    	
	    	switch (mode) {
	    	case ONE_TRACK:
	    		repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
	    		color = activeColor;
	    		break;
	    		
	    	case ALL_TRACKS: { 
	    		repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = activeColor;
	    		break;
	    	}
	    		
	    	case OFF:
	    	default:
	    		repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	    		break;
	    	}
			repeatButton.setColorFilter(color,PorterDuff.Mode.SRC_IN);
	    }
	}
	
	/**
	 * The local playlist is reshuffled when shuffle turns on. The service's playlist is reshuffled
	 * only when isEquivalentTo says it differs from the local one, so a playlist shared by both is
	 * not shuffled twice.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode mode, String text) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist playback = (audioService != null)?audioService.getPlaylist():null;
		if (playback != null) {
			playback.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean isCurrentList = (playlist != null)?playback.isEquivalentTo(playlist):false;
				if (!isCurrentList)
					playback.shuffle();
			}
		}
		updateShuffleIcon(mode);
		
		SharedPreferences settings = getAppPreferences();
		if (settings != null) { 
    		SharedPreferences.Editor update = settings.edit();
    		if (update != null) {
    			update.putString(SETTINGS_SHUFFLE_MODE,mode.name());
    			update.commit();
    		}
    	}

    	if ((text != null) && (text.length() > 0))
    		showMessage(text);
	}

	/**
	 * One toast is reused, so quick repeated taps replace its text instead of queueing several
	 * toasts.
	 */
	private void showMessage(String text) {
		if ((text != null) && (text.length() > 0)) {
	        if (toast == null) {
	    		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	    	}
	        if (toast != null) {
	        	toast.setText(text);
	        	toast.show();
	        }
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * playback state and current index, to the activity's private preferences.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
	    	if (settings != null) { 
	    		SharedPreferences.Editor update = settings.edit();
	    		if (update != null) {
	    			update.putInt(LIST_INDEX_PREF, listIndex);
	    			if (playlist != null) {
	    				update.putString(PLAYER_STATE_PREF, playlist.playbackState.name());
	    				update.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
	    			}
	    			update.commit();
	    		}
	    	}
		}		
	}

	/**
	 * True whenever the service holds a playlist that sameAs matches, whatever its playback state.
	 */
	private boolean isCurrentPlaylistPlaying() {
 		return (audioService != null) && (playlist != null) && playlist.sameAs(audioService.getPlaylist());
	}

	/**
	 * Below API 23 there is no write-settings permission, so writing is always allowed.
	 */
	private boolean canWriteSettings() {
	  boolean retval = true;
	  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {		 
		 retval = Settings.System.canWrite(this);		 
	  }
	  return retval; 
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing
	 * the dialog goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Parks the request, then on OK opens the system write-settings screen for this package; its
	 * result arrives in onActivityResult under CHECK_WRITE_SETTINGS. Cancel, or dismissing the
	 * dialog, drops the parked request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {
    	pendingRequestCode = requestCode;
    	pendingRequestArg = index;

		String message = getString(R.string.write_settings_permission_request);
		this.showPermissionDialog(message, 
										// positive button - ok
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												switch (which){
													case DialogInterface.BUTTON_POSITIVE:
														Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
														intent.setData(Uri.parse("package:com.brameno.mobilelegendsoundboard"));
														startActivityForResult(intent,CHECK_WRITE_SETTINGS);
														break;
	
													case DialogInterface.BUTTON_NEGATIVE:
														// negative button - Cancel
													default:
														// reset pending 
														pendingRequestCode = -1;
														pendingRequestArg = -1;
														break;
												}
											}
										},
										
										// dialog cancelled
										new DialogInterface.OnCancelListener() {
											@Override
											public void onCancel(DialogInterface dialog) {
												// reset pending 
												pendingRequestCode = -1;
												pendingRequestArg = -1;
											}
										}	
									);
	}

	/**
	 * A device without a TelephonyManager counts as having phone service; otherwise any phone type
	 * other than NONE does.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Shows the spinner layout in the refresh item when it exists; otherwise the request is
	 * remembered for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
	  		android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.audio_refresh_progress);
	  		progressPending = false;
		}
		else
			progressPending = true;
	}

	private void stopRefreshAnimation() {
    	if (refreshMenuItem != null)
    		android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
    	progressPending = false;
	}
	
	/**
	 * Parks the request, then checks storage permission. Without it, either a rationale dialog
	 * asks first or the permission is requested at once, with the sound code as the request code
	 * so onRequestPermissionsResult can continue. With it, the code maps to a RingtoneManager
	 * type, for example 3 to TYPE_ALARM, and the pending fields are cleared.
	 */
	private void saveSoundWithPermission(int type, int pos) {
		// save current info
		pendingRequestCode = type;
		pendingRequestArg = pos;

		if (ContextCompat.checkSelfPermission(this,
		                 Manifest.permission.WRITE_EXTERNAL_STORAGE)
		        != PackageManager.PERMISSION_GRANTED) {

		    // Should we show an explanation?
		    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
		            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				String message = getString(R.string.file_save_permission_request);
				this.showPermissionDialog(message, 
												// positive button - ok
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														switch (which){
															case DialogInterface.BUTTON_POSITIVE:
																ActivityCompat.requestPermissions(
																	Audio421979.this,
						                                         			new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						                                         			pendingRequestCode
						                                         		);
																break;

															case DialogInterface.BUTTON_NEGATIVE:
															default:
																// reset pending 
																pendingRequestCode = -1;
																pendingRequestArg = -1;
																break;
														}
													}
												},
												
												// dialog cancelled
												new DialogInterface.OnCancelListener() {
													@Override
													public void onCancel(DialogInterface dialog) {
														// reset pending 
												    	pendingRequestCode = -1;
												    	pendingRequestArg = -1;
													}
												}	
											);
				return;
		    } 
		    // No explanation needed, we can request the permission.
		    ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		            type);
		    return;
		}
		switch (type) {
		case SET_ALARM_SOUND_REQUEST_CODE:
        	setItemAsSound(pos,RingtoneManager.TYPE_ALARM);
			break;
			
		case SET_RINGTONE_REQUEST_CODE:
        	setItemAsSound(pos,RingtoneManager.TYPE_RINGTONE);
			break;

		case SET_NOTIFICATION_SOUND_REQUEST_CODE:
        	setItemAsSound(pos,RingtoneManager.TYPE_NOTIFICATION);
        	break;
		}
    	// reset pending 
    	pendingRequestCode = -1;
    	pendingRequestArg = -1;
	}

	/**
	 * The manager loads the playlist file only if it is younger than maxdiff milliseconds, and
	 * reports the outcome by broadcast.
	 */
	private void requestPlaylistLoad(long maxdiff) {
		Intent intent = new Intent("com.brameno.mobilelegendsoundboard.Audio421979.PlaylistManager.action.LOAD",
										      null,
										      this,
										      Audio421979_PlaylistManager.class
										    );
		
		intent.putExtra("com.brameno.mobilelegendsoundboard.PlaylistManager.extra.FILENAME",
											PLAYLIST_FILENAME
											);
		intent.putExtra("com.brameno.mobilelegendsoundboard.PlaylistManager.extra.MAX_AGE_MILLISECS",
											maxdiff
											);
		startService(intent);
	}
	
	/**
	 * The manager reads the playlist from its static slot, so the slot is set before the SAVE
	 * intent is sent.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("com.brameno.mobilelegendsoundboard.Audio421979.PlaylistManager.action.SAVE",
				null,
				this,
				Audio421979_PlaylistManager.class
			 );
		
		intent.putExtra("com.brameno.mobilelegendsoundboard.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME
				);
		
		Audio421979_PlaylistManager.setLoadedPlaylist(playlist);
		
		startService(intent);
	}

	// hands the newly loaded playlist to the audio service, keeping the current track if it is the same playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// If the service's playlist does not match the local one, the new playlist
				// replaces it only when sameAs reports the same list. Its index is kept when the
				// item there is the service's current item; otherwise the current item is searched
				// by item and then by uri. A different list leaves the service untouched.
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (servicePlaylist.sameAs(newPlaylist)) {
						int index = servicePlaylist.getCurrentIndex();
						if ((index == -1) || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
        					AudioItem item = audioService.getCurrentItem();
        					if (item != null) {
        						index = newPlaylist.indexOfItem(item);
        						if (index == -1) {
        							index = newPlaylist.indexOfUri(item.uri);
        						}
        					}
        					else {
        						index = -1;
        					}
        				}
        				
        				if (newPlaylist.isValidIndex(index)) 
        					newPlaylist.setCurrentIndex(index);
					}
					else {
						return;
        			}
				}
				// The new playlist takes over the service's playback state, so the UI sees the
				// same playing or paused state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
	
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Ignores every broadcast unless the service holds this playlist. State changes drive the
	 * buttons, seek bar, blinker and title, then redraw the rows; position broadcasts move the
	 * seek bar, and now-playing text and errors replace the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying())
				return;
			if ("com.brameno.mobilelegendsoundboard.broadcast.STATE_CHANGED".equals(action))
			{
				String stateText = intent.getStringExtra("com.brameno.mobilelegendsoundboard.extra.STATE");
				// Enum.valueOf throws for a state name that matches no PlaybackState constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				
				switch (state)
				{
				// Preparing shows pause at once and zeroes the seek bar before the track duration
				// is known.
				case Preparing:
					if (audioService != null)
						setTrackTitleTextFor(audioService.getTrackTitle());
					updateTransportButtons(true);
					stopBlinking();
					if (seekBar != null) 
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					resetSeekBar();
					updateTransportButtons(false);
					stopBlinking();
					// Stopping blanks the title unless it already shows no_track.
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						setTrackTitleTextFor("");
					break;
				case Playing:
					refreshPlaybackUi();
					updateTransportButtons(true);
					stopBlinking();
					break;
				case Paused:
					updateTransportButtons(false);
					if (blinker != null)
						blinker.start();
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.brameno.mobilelegendsoundboard.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.brameno.mobilelegendsoundboard.extra.SEEK_POSITION",0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			}
			else if ("com.brameno.mobilelegendsoundboard.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackText = intent.getStringExtra("com.brameno.mobilelegendsoundboard.extra.NOW_PLAYING_TEXT");
				// Empty now-playing text becomes no_track; non-empty text received after the
				// service stopped is blanked unless the title shows no_track.
				if ((trackText == null) || (trackText.length() == 0)) {
					trackText = getString(R.string.no_track); 
				}
				else {
					if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
							trackText = "";
					}
				}
				setTrackTitleTextFor(trackText);
			}
			else if ("com.brameno.mobilelegendsoundboard.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.brameno.mobilelegendsoundboard.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.brameno.mobilelegendsoundboard.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitleTextFor(message);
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
		
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.brameno.mobilelegendsoundboard.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.brameno.mobilelegendsoundboard.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's playlist with the saved modes and sync it into
	 * the service; LOADED also saves it again and refreshes the playback UI. NOT_LOADED falls back
	 * to expanding, and an expand error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.brameno.mobilelegendsoundboard.Audio421979.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced, so it compares the service's
				// playlist with the old local one: an empty service, or one holding the old list,
				// gets the new one.
				boolean hasServicePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().sameAs(playlist));
				
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				
				Playlist fromManager = Audio421979_PlaylistManager.getLoadedPlaylist();
				if (fromManager != null) {
					playlist = fromManager;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
	    			updateShuffleIcon(getSavedShuffleMode());
	    			updateRepeatIcon(getSavedRepeatMode());
					savePlaylistToFile();
					if (hasServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					if (audioService != null) {
						if (isCurrentPlaylistPlaying()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (blinker != null)
										blinker.start();
							}
						}
					}
				}
			}
			else if ("com.brameno.mobilelegendsoundboard.Audio421979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.brameno.mobilelegendsoundboard.Audio421979.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same check as in LOADED, also made before the swap.
				boolean hasServicePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().sameAs(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist fromManager = Audio421979_PlaylistManager.getLoadedPlaylist();
				if (fromManager != null) {
					playlist = fromManager;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
	    			updateShuffleIcon(getSavedShuffleMode());
	    			updateRepeatIcon(getSavedRepeatMode());
					if (hasServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.brameno.mobilelegendsoundboard.Audio421979.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.brameno.mobilelegendsoundboard.Audio421979.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusValue = intent.getStringExtra("com.brameno.mobilelegendsoundboard.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch (status){
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;

					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;

					default:
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Looks the seek bar up on every call and returns if the controls are absent. With this
	 * playlist in the service, the bar gets the duration and position and the progress updater
	 * starts when playing; otherwise everything is reset to 0:00 and no_track, blinking stops and
	 * the rows are redrawn.
	 */
	private void refreshPlaybackUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		if ((audioService != null) && isCurrentPlaylistPlaying()) {
			seekBar.setEnabled(true);
					
			boolean serviceActive = audioService.hasTrack();
			if (serviceActive) {
				seekBar.setMax(audioService.getDuration());
				// The title is overwritten only when the view is not cached, no status is known,
				// or it shows no_track, so an error message or now-playing text stays.
				if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
					setTrackTitleTextFor(audioService.getTrackTitle());
				String time;
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					time = TimeFormat.format(position);
				}
				else {
					seekBar.setProgress(0);
					time = "0:00";
				}
				setCurrentTimeText(time);
				position = audioService.getDuration();
				time = (position != -1)?TimeFormat.format(position):"0:00";
				setTotalTimeText(time);
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				seekBar.setProgress(0);
			}
			// User drags seek the service only while it holds this playlist; the time label
			// follows the thumb either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar bar, int position, boolean fromUser) {
					if (fromUser && (audioService != null)) {
						if (isCurrentPlaylistPlaying())
							audioService.seekTo(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar bar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar bar) {
				}
			});
			updateTransportButtons(audioService.isPlaying());
		}
		else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updateTransportButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
    		setTrackTitleTextFor(getString(R.string.no_track));
    		stopBlinking();
    		RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Does nothing until the current time view has been looked up; afterwards the view always ends
	 * visible, even if the blinker stopped while it was hidden.
	 */
	private void stopBlinking() {
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			
			// start by showing as visible
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
}
