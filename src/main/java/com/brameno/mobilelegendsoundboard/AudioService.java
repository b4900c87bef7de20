/*
 * Plays one playlist's tracks with a single MediaPlayer and reports every change to the screens.
 * Commands arrive through onStartCommand. play builds a fresh player for each track, and
 * onPrepared, onCompletion and onError continue from its callbacks, each ignoring players that
 * were already released. A PLAY for another list waits in the pending fields until that list's
 * load intent brings it back through onPlaylistLoaded. State changes go through setState, which
 * writes the playlist before broadcasting. The foreground notification starts when playback begins
 * and is dropped on pause or stop.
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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Playback service shared by the sound screens. They bind it and send it commands with
 * startService (PLAY with TRACK_INDEX, PAUSE, STOP, NEXT, PREV); as a started service it keeps
 * playing after they unbind. It holds the live Playlist: the current index and the playback state
 * are kept inside that Playlist, so a screen that adopts the instance shares them. Every change is
 * written to the playlist first and then broadcast through LocalBroadcastManager.
 *
 * Getters may be called off the main thread (CacheSyncTask), so they read volatile fields rather
 * than the MediaPlayer; the static manager hooks post their work to the main thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
	{
	/**
	 * Stored in the Playlist and broadcast by name(), so receivers parse it with valueOf and
	 * renaming a constant changes what they receive.
	 */
	public enum PlaybackState
		{
		Preparing, Stopped, Playing, Paused
		}

	private static final String PREFIX = "com.brameno.mobilelegendsoundboard.";
	static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	static final String ACTION_PREV = PREFIX + "audio.action.PREV";

	/**
	 * Extras read from command intents and attached to broadcasts; every broadcast also carries
	 * CATEGORY_DEFAULT (see broadcast).
	 */
	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_STATE = PREFIX + "extra.STATE";
	static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

	static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	/** The download cache file every screen selects with AudioCacheService.setCurrentFile. */
	private static final String CACHE_FILE = "audio_cache.dat";
	/**
	 * The channel is only used from Android O on. NOTIFICATION_ID is fixed, so each
	 * startForeground call replaces the one notification.
	 */
	private static final String CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = 1;

	/** The running instance, for the static hooks the playlist managers call. */
	private static volatile AudioService instance;

	/** Written by callers right after setPlaylist; it never chooses the track (TRACK_INDEX does). */
	public int startIndex;

	/**
	 * Volatile because the getters may run off the main thread; each getter copies a field to a
	 * local first, so the value can't change between the check and its use.
	 */
	private volatile Playlist playlist;
	private volatile Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private volatile AudioItem currentItem;
	private volatile String trackTitle;
	private volatile boolean prepared;
	private volatile boolean streaming;
	/**
	 * Stays -1 until onPrepared reads the real length; releasePlayer sets it back to -1.
	 */
	private volatile int duration = -1;
	/**
	 * getCurrentPosition copies this to a local before using it, since that getter may be called
	 * off the main thread.
	 */
	private MediaPlayer player;

	/** A PLAY for a list the service doesn't hold, waiting for that list to be loaded. */
	private String pendingId;
	private int pendingIndex;
	private PendingIntent pendingLoadIntent;
	private BroadcastReceiver managerReceiver;

	private Handler handler;
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate()
		{
		super.onCreate();
		// Lets the static hooks reach this running instance; onDestroy clears it.
		instance = this;
		// Work posted by the static hooks runs on the main thread, the same thread as the
		// MediaPlayer callbacks.
		handler = new Handler(Looper.getMainLooper());
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Channels exist only from Android O; creating the same channel again on a later start
		// leaves it unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW));
			}
		}

	@Override
	public void onDestroy()
		{
		// The pending request is dropped first, so its manager receiver is unregistered before the
		// service ends.
		dropPendingRequest();
		// The list outlives the service, so it is left Stopped.
		stop();
		// A newer instance may already have replaced this one, so the field is cleared only if it
		// still points here.
		if (instance == this)
			instance = null;
		super.onDestroy();
		}

	@Override
	public IBinder onBind(Intent intent)
		{
		return new ServiceBinder<>(this);
		}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
		{
		// A null intent or an unknown action does nothing.
		String action = (intent != null) ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action))
			{
			onPlay(intent);
			}
		else if (ACTION_PAUSE.equals(action))
			{
			pause();
			}
		else if (ACTION_STOP.equals(action))
			{
			dropPendingRequest();
			stop();
			}
		else if (ACTION_NEXT.equals(action))
			{
			// advance returns whether the current index moved; when it did not, moveTo does
			// nothing.
			Playlist list = playlist;
			if (list != null)
				moveTo(list, list.advance(Playlist.AdvanceReason.MANUAL));
			}
		else if (ACTION_PREV.equals(action))
			{
			Playlist list = playlist;
			if (list != null)
				{
				// PREV always counts as moved, so even on the first track the current item is
				// played again or broadcast again.
				list.moveToPrevious();
				moveTo(list, true);
				}
			}
		// The system does not restart the service after its process is killed; playback then needs
		// a new command.
		return START_NOT_STICKY;
		}

	/**
	 * PLAY without PLAYLIST_ID, or with the id of the list held, plays TRACK_INDEX of that list;
	 * -1, the index of a list with no current track (the Play button on a fresh screen), plays
	 * it from its start. With another list's id the request is kept and that list's load intent
	 * is sent; the track plays once onPlaylistLoaded brings the list.
	 */
	private void onPlay(Intent intent)
		{
		// The index is -1 when TRACK_INDEX is missing.
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		Playlist list = playlist;
		if ((id == null) || ((list != null) && id.equals(list.id)))
			{
			dropPendingRequest();
			// Example: a fresh screen sends -1 while its list's current index is -1, so track 0
			// plays. Any other index, including -1 on a list that has a current track, is passed
			// on unchanged.
			play(((index == -1) && (list != null) && (list.getCurrentIndex() == -1)) ? 0 : index);
			return;
			}
		// Only one request can wait at a time; a newer PLAY replaces an older one together with
		// its receiver.
		dropPendingRequest();
		pendingId = id;
		pendingIndex = index;
		pendingLoadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
		if (managerPrefix != null)
			{
			// The manager reports a list it could not load with these; the request is dropped.
			managerReceiver = new BroadcastReceiver()
				{
				@Override
				public void onReceive(Context context, Intent broadcast)
					{
					dropPendingRequest();
					}
				};
			// The filter also requires CATEGORY_DEFAULT, so the manager's broadcasts must carry
			// that category to reach this receiver.
			IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(managerPrefix + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastManager.registerReceiver(managerReceiver, filter);
			}
		// Without a load intent, or when that intent was cancelled, nothing would ever bring the
		// list, so the request is dropped at once.
		if (!sendLoadIntent())
			dropPendingRequest();
		}

	private boolean sendLoadIntent()
		{
		if (pendingLoadIntent == null)
			return false;
		try
			{
			// A cancelled PendingIntent throws CanceledException, which is reported as false.
			pendingLoadIntent.send();
			return true;
			}
		catch (PendingIntent.CanceledException e)
			{
			return false;
			}
		}

	private void dropPendingRequest()
		{
		// pendingIndex is left as it is; it is only read while pendingId is set.
		pendingId = null;
		pendingLoadIntent = null;
		if (managerReceiver != null)
			{
			broadcastManager.unregisterReceiver(managerReceiver);
			managerReceiver = null;
			}
		}

	/**
	 * Called on a manager's worker thread after a load, possibly with null. A PLAY waiting for
	 * this list adopts it and plays the asked track.
	 */
	static void onPlaylistLoaded(final Playlist loaded)
		{
		// instance is read once, so the posted runnable works on the same service even if instance
		// changes later.
		final AudioService service = instance;
		if ((service == null) || (loaded == null))
			return;
		// Posted to the main thread, where the pending fields and the player are used. A load of
		// any other list, or one that arrives after the request was dropped, changes nothing.
		service.handler.post(new Runnable()
			{
			@Override
			public void run()
				{
				if ((service.pendingId != null) && service.pendingId.equals(loaded.id))
					{
					// The index is saved before dropPendingRequest, which ends the wait.
					int index = service.pendingIndex;
					service.dropPendingRequest();
					service.setPlaylist(loaded);
					service.play(index);
					}
				}
			});
		}

	/**
	 * Called on a manager's worker thread with the expanded list, which keeps the id of the list
	 * it was expanded from. A PLAY waiting for that list adopts it, as after a load.
	 */
	static void onPlaylistExpanded(final Playlist expanded)
		{
		// An expanded list keeps the id of the list it came from, so the same id match as after a
		// load applies.
		onPlaylistLoaded(expanded);
		}

	/**
	 * Moves to the playlist's new current track: plays it unless stopped. Stopped, the state is
	 * sent again so that the screens move their highlighted row.
	 */
	private void moveTo(Playlist list, boolean moved)
		{
		// When the index did not move, nothing is played or broadcast.
		if (!moved)
			return;
		// The playlist has already moved its index, so while stopped only the broadcasts are
		// needed and no playback starts.
		if (isStopped())
			{
			broadcast(new Intent(BROADCAST_TRACK_CHANGED));
			setState(PlaybackState.Stopped);
			}
		else
			play(list.getCurrentIndex());
		}

	private void play(int index)
		{
		Playlist list = playlist;
		AudioItem item = (list != null) ? list.getItem(index) : null;
		// When no list is held or getItem gives null, the error is broadcast and playback stops.
		if (item == null)
			{
			broadcastError(getString(R.string.error_could_not_get_selected_item));
			stop();
			return;
			}
		// A paused track asked for again resumes where it was.
		if ((getPlaybackState() == PlaybackState.Paused) && prepared && (index == list.getCurrentIndex()) && AudioItem.isSame(item, currentItem))
			{
			// The prepared player keeps its position, so start resumes without preparing again.
			player.start();
			setState(PlaybackState.Playing);
			startForegroundNotification();
			return;
			}
		// The old player is released before the new index is set, so any late callbacks from it
		// fail the mp != player test.
		releasePlayer();
		list.setCurrentIndex(index);
		currentItem = item;
		// A track without a title shows its uri instead, for example "a.mp3".
		trackTitle = (item.title.length() > 0) ? item.title : item.uri;
		// A remote sound that the download cache holds plays from its file, not from the network.
		AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
		// cached stays "" for assets, for items the cache map does not mark as cached, and when no
		// cache map is returned.
		String cached = ((cache != null) && !item.isLocalAsset() && cache.isCached(item.uri)) ? cache.getFilePath(item.uri) : "";
		// Any item that is not an asset and has no cached file on disk streams from its uri, even
		// if the map still lists it as cached.
		streaming = !item.isLocalAsset() && !new File(cached).isFile();
		// These broadcasts go out before the player exists, so the screens show the new track and
		// Preparing while it loads.
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		broadcastNowPlayingText();
		setState(PlaybackState.Preparing);
		// The service becomes foreground from Preparing on, so it keeps running while the player
		// loads.
		startForegroundNotification();

		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
			{
			if (item.isLocalAsset())
				{
				String folder = list.folder;
				// Example: folder "sounds" and uri "a.mp3" open "sounds/a.mp3"; with no folder the
				// uri alone is the asset path.
				String path = ((folder == null) || folder.isEmpty()) ? item.uri : folder + "/" + item.uri;
				AssetFileDescriptor afd = getAssets().openFd(path);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// MediaPlayer has taken the descriptor in setDataSource, so the asset descriptor
				// can be closed here.
				afd.close();
				}
			else
				{
				// A streaming item reads from its uri; otherwise the player reads the cached file
				// path.
				player.setDataSource(streaming ? item.uri : cached);
				}
			// Preparation is asynchronous: onPrepared starts playback and onError fails it.
			player.prepareAsync();
			}
		catch (IOException e)
			{
			// A missing asset or an unreadable source is reported with the track title, and
			// playback stops.
			fail();
			}
		}

	@Override
	public void onPrepared(MediaPlayer mp)
		{
		// Callbacks from a player that was already released and replaced are ignored.
		if (mp != player)
			return;
		prepared = true;
		// The duration is kept in a volatile field, so getDuration never touches the player off
		// the main thread.
		duration = mp.getDuration();
		mp.start();
		setState(PlaybackState.Playing);
		}

	/** At a track's end the playlist advances by its repeat and shuffle modes, or playback stops. */
	@Override
	public void onCompletion(MediaPlayer mp)
		{
		if (mp != player)
			return;
		Playlist list = playlist;
		// When advance returns false there is no next track, so playback stops and the
		// notification goes away.
		if ((list != null) && list.advance(Playlist.AdvanceReason.COMPLETED))
			play(list.getCurrentIndex());
		else
			stop();
		}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
		{
		if (mp == player)
			fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion for it.
		return true;
		}

	private void fail()
		{
		// trackTitle is still set at this point, because stop clears it only afterwards.
		broadcastError(getString(R.string.unable_to_play, trackTitle));
		stop();
		}

	private void pause()
		{
		// Only a prepared track that is playing can pause; during Preparing the command is
		// ignored.
		if ((getPlaybackState() == PlaybackState.Playing) && prepared)
			{
			player.pause();
			setState(PlaybackState.Paused);
			// false keeps the notification on screen while the service stops being foreground.
			stopForeground(false);
			}
		}

	private void stop()
		{
		releasePlayer();
		currentItem = null;
		trackTitle = null;
		streaming = false;
		// The state is sent first, then an empty now-playing text, since trackTitle is null by
		// now.
		setState(PlaybackState.Stopped);
		broadcastNowPlayingText();
		// true also removes the notification.
		stopForeground(true);
		}

	private void releasePlayer()
		{
		// prepared turns false before the release, so the getters stop using the player.
		prepared = false;
		duration = -1;
		if (player != null)
			{
			player.release();
			player = null;
			}
		}

	private void setState(PlaybackState state)
		{
		// The playlist is written before the broadcast, so a receiver that calls getPlaybackState
		// sees the new state.
		Playlist list = playlist;
		if (list != null)
			list.playbackState = state;
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, state.name());
		// The player type sent here is always 0.
		intent.putExtra(EXTRA_PLAYER_TYPE, 0);
		broadcast(intent);
		}

	private void broadcastNowPlayingText()
		{
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, (trackTitle != null) ? trackTitle : "");
		broadcast(intent);
		}

	private void broadcastError(String message)
		{
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast(intent);
		}

	private void broadcast(Intent intent)
		{
		// Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must include that
		// category to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
		}

	/** The notification opens the playlist's owner screen, marked as coming from it. */
	private void startForegroundNotification()
		{
		Playlist list = playlist;
		Intent open = new Intent();
		// An expanded list carries its owner only in its id, which is derived from the owner's name.
		String owner = (list == null) ? null : (list.ownerName != null) ? list.ownerName : list.id;
		// With no list held, the intent names no activity.
		if (owner != null)
			open.setClassName(this, owner);
		open.putExtra("fromNotification", true);
		open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// FLAG_UPDATE_CURRENT with request code 0 makes each call refresh the extras of the same
		// PendingIntent; FLAG_IMMUTABLE exists only from Android M.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			flags |= PendingIntent.FLAG_IMMUTABLE;
		Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getTrackTitle())
				.setContentText(getString(R.string.app_name))
				.setContentIntent(PendingIntent.getActivity(this, 0, open, flags))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false)
				.build();
		// Called again on each start or resume; the same id updates the notification in place.
		startForeground(NOTIFICATION_ID, notification);
		}

	public Playlist getPlaylist()
		{
		return playlist;
		}

	/**
	 * Swaps the list; current audio goes on and nothing starts. The list given up no longer plays
	 * here, so it shows as stopped wherever a screen still holds it.
	 */
	public void setPlaylist(Playlist playlist)
		{
		// The old list must be marked Stopped because isStopped and the screens read the state
		// from the list itself.
		Playlist previous = this.playlist;
		if ((previous != null) && (previous != playlist))
			previous.playbackState = PlaybackState.Stopped;
		this.playlist = playlist;
		}

	/** Callers pass false: it cancels a PLAY still waiting for its list. */
	public void prepareForPlayback(boolean autoStart)
		{
		if (!autoStart)
			dropPendingRequest();
		}

	public PlaybackState getPlaybackState()
		{
		// A missing list, or a list with no state, reads as Stopped.
		Playlist list = playlist;
		return ((list != null) && (list.playbackState != null)) ? list.playbackState : PlaybackState.Stopped;
		}

	public boolean isPlaying()
		{
		return getPlaybackState() == PlaybackState.Playing;
		}

	public boolean isPaused()
		{
		return getPlaybackState() == PlaybackState.Paused;
		}

	/** Idle: nothing playing, preparing or paused. The screens' autoplay gate. */
	public boolean isStopped()
		{
		return getPlaybackState() == PlaybackState.Stopped;
		}

	/** The current item plays from the network rather than from the app's assets or the download cache. */
	public boolean isStreaming()
		{
		return streaming;
		}

	/** A prepared track (playing or paused), so duration, position and title are valid. */
	public boolean hasTrack()
		{
		PlaybackState state = getPlaybackState();
		return prepared && ((state == PlaybackState.Playing) || (state == PlaybackState.Paused));
		}

	public String getTrackTitle()
		{
		String title = trackTitle;
		return (title != null) ? title : getString(R.string.no_track);
		}

	public AudioItem getCurrentItem()
		{
		return currentItem;
		}

	public int getCurrentPosition()
		{
		// Returns -1 while nothing is prepared.
		MediaPlayer mp = player;
		return (prepared && (mp != null)) ? mp.getCurrentPosition() : -1;
		}

	public int getDuration()
		{
		return duration;
		}

	public void seekTo(int ms)
		{
		// Before the player is prepared, a seek is dropped and nothing is broadcast.
		if (prepared && (player != null))
			{
			player.seekTo(ms);
			Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, ms);
			broadcast(intent);
			}
		}

	public Playlist.RepeatMode getRepeatMode()
		{
		Playlist list = playlist;
		// The service's own field answers only when no list is held; when a list is held, the
		// list's mode wins.
		return (list != null) ? list.repeatMode : repeatMode;
		}

	public void setRepeatMode(Playlist.RepeatMode mode)
		{
		// The mode is stored both here and in the list, so it is still reported while no list is
		// held.
		repeatMode = mode;
		Playlist list = playlist;
		if (list != null)
			list.repeatMode = mode;
		}

	public Playlist.ShuffleMode getShuffleMode()
		{
		Playlist list = playlist;
		// With no list held the answer is SEQUENTIAL.
		return (list != null) ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
		}

	public String getPlayAction()
		{
		return ACTION_PLAY;
		}

	public String getPauseAction()
		{
		return ACTION_PAUSE;
		}

	public String getStopAction()
		{
		return ACTION_STOP;
		}

	public String getNextAction()
		{
		return ACTION_NEXT;
		}

	public String getPrevAction()
		{
		return ACTION_PREV;
		}
	}
