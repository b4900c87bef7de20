/*
 * Drives AudioService under Robolectric by handing command intents to AppHost.deliver and
 * recording the local broadcasts the service sends back. setUp sets the media length through
 * AppHost.media, takes the service from AppHost.service and registers a receiver that keeps only
 * states and error messages in heard, so each test compares one ordered list. Tests give the
 * service a playlist built as a screen builds it, or a one-entry list from PlaylistExpander, then
 * send PLAY with an index. They check the service's getters and the fields it writes back into
 * that same Playlist. Track ends are reached by idling the main looper for DURATION.
 */
package com.brameno.mobilelegendsoundboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Package name with its trailing dot; actions, extras and component class names are all built
	 * by appending to it, and command strips the dot to get the bare package.
	 */
	private static final String APP = "com.brameno.mobilelegendsoundboard.";
	/**
	 * Length in milliseconds of every sound; getDuration is expected to report it, and
	 * playToTheEnd idles the looper this long so the playing track completes.
	 */
	private static final int DURATION = 2000;

	private final Context context = RuntimeEnvironment.getApplication();
	/** Each broadcast heard: its action's last word, and the state for STATE_CHANGED. */
	private final List<String> heard = new ArrayList<>();
	private AudioService service;

	@Before
	public void setUp() {
		// Called with DURATION so that the duration getDuration returns and the time playToTheEnd
		// idles agree.
		AppHost.media(DURATION);
		service = AppHost.service(AudioService.class);
		IntentFilter filter = new IntentFilter();
		// All five broadcasts reach the receiver, but only STATE_CHANGED and ERROR are recorded;
		// position, text and track changes are dropped so the expected sequences stay short.
		for (String name : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR" })
			filter.addAction(APP + "broadcast." + name);
		// A broadcast that carries CATEGORY_DEFAULT matches only a filter that lists that
		// category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// Keeps the last word of the action, e.g. APP + "broadcast.ERROR" gives "ERROR".
				String name = intent.getAction().substring((APP + "broadcast.").length());
				// A state change records only the state's name; an error records "ERROR " plus its
				// message, as in "ERROR Unable to play Missing".
				if (name.equals("STATE_CHANGED"))
					heard.add(intent.getStringExtra(APP + "extra.STATE"));
				else if (name.equals("ERROR"))
					heard.add("ERROR " + intent.getStringExtra(APP + "extra.ERROR_MESSAGE"));
			}
		}, filter);
	}

	/** A screen's list of packaged sounds, built as the screen builds it. */
	private Playlist sounds(String screen) {
		// The name's part before the slash becomes the list's folder, and ownerName is the screen
		// class the notification later opens.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.name = screen + "/playlist_" + screen;
		builder.ownerName = APP + screen;
		// Looked up by name, as a screen finds its own arrays; getIdentifier gives 0 when no such
		// array exists.
		int files = context.getResources().getIdentifier(screen + "_track_files", "array", context.getPackageName());
		int titles = context.getResources().getIdentifier(screen + "_track_titles", "array", context.getPackageName());
		int descriptions = context.getResources().getIdentifier(screen + "_track_descriptions", "array", context.getPackageName());
		int types = context.getResources().getIdentifier(screen + "_track_types", "array", context.getPackageName());
		return builder.fromResources(context, files, titles, descriptions, types).build();
	}

	private static Intent command(String action) {
		// An explicit intent naming AudioService in this app's package, so it reaches the service
		// directly.
		return new Intent(APP + "audio.action." + action).setClassName(APP.substring(0, APP.length() - 1), AudioService.class.getName());
	}

	private void play(int index) {
		AppHost.deliver(command("PLAY").putExtra(APP + "extra.TRACK_INDEX", index));
	}

	@Test
	public void playGoesPreparingThenPlayingWithTheTracksTitleAndDuration() {
		Playlist list = sounds("Audio421979");
		// The service writes the current index and playback state back into this same Playlist
		// object, which the asserts below read.
		service.setPlaylist(list);
		play(1);

		assertEquals(Arrays.asList("Preparing", "Playing"), heard);
		assertEquals(list.getItem(1).title, service.getTrackTitle());
		assertEquals(DURATION, service.getDuration());
		assertSame(list.getItem(1), service.getCurrentItem());
		assertEquals(1, list.getCurrentIndex());
		assertSame(AudioService.PlaybackState.Playing, list.playbackState);
		assertTrue(service.hasTrack() && !service.isStreaming() && !service.isStopped());

		// In the foreground, with a notification that opens the list's screen.
		Notification notification = shadowOf(service).getLastForegroundNotification();
		// The content intent's saved intent targets the list's ownerName class, APP +
		// "Audio421979", and is flagged as coming from the notification.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(APP + "Audio421979", open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));
	}

	@Test
	public void aSoundThatCannotBeOpenedGivesAnErrorAndStops() {
		// A one-entry asset list whose file is not among the packaged sounds of folder
		// Audio421979, so opening it fails.
		Playlist list = new Playlist.PlaylistExpander("id", "Audio421979/playlist").expand(new String[] { "missing.ogg" },
				new String[] { "Missing" }, new String[] { "" }, new String[] { "asset" }).build();
		service.setPlaylist(list);
		play(0);

		// After Preparing, the failure is broadcast with the track's title, then the state drops
		// to Stopped and the service leaves the foreground.
		assertEquals(Arrays.asList("Preparing", "ERROR Unable to play Missing", "Stopped"), heard);
		assertTrue(service.isStopped() && shadowOf(service).isForegroundStopped());
		assertEquals(context.getString(R.string.no_track), service.getTrackTitle());
	}

	@Test
	public void aRemoteSoundPlaysFromItsDownloadWhenTheCacheHoldsIt() throws Exception {
		List<DataSource> sources = new ArrayList<>();
		// Records every DataSource the player is given, in order, so the test can tell a network
		// URL from a local file.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sources.add(source);
			return new ShadowMediaPlayer.MediaInfo(DURATION, 0);
		});
		String url = "http://localhost/clip.ogg";
		service.setPlaylist(new Playlist.PlaylistExpander("id", "Audio421979/playlist").expand(new String[] { url },
				new String[] { "Clip" }, new String[] { "" }, new String[] { "remote" }).build());
		// The cache every screen selects, as the cache service registers it.
		AppHost.service(AudioCacheService.class).setCurrentFile("audio_cache.dat");
		AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");

		// Nothing is cached yet, so the first play streams the URL.
		play(0);
		assertTrue(service.isPlaying() && service.isStreaming());
		// Listed as downloaded, but its file is gone: still from the network.
		cache.setFileName(url, "clip.ogg");
		cache.setDownloaded(url, true);
		play(0);
		// getFilePath gives where the cache keeps the download; writing one byte there makes the
		// entry's file exist, so the third play opens it.
		File file = new File(cache.getFilePath(url));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[] { 1 });
		play(0);

		// Three plays, three sources: the URL, the URL again, then the cached file's path.
		assertEquals(Arrays.asList(DataSource.toDataSource(url), DataSource.toDataSource(url), DataSource.toDataSource(file.getPath())), sources);
		assertTrue(service.isPlaying() && !service.isStreaming());
	}

	@Test
	public void pauseStopNextAndPrevChangeStateAndTrack() {
		Playlist list = sounds("Audio421979");
		service.setPlaylist(list);
		play(0);
		AppHost.deliver(command("PAUSE"));
		assertTrue(service.isPaused() && service.hasTrack());
		// Play on the paused track resumes it.
		play(0);
		AppHost.deliver(command("NEXT"));
		assertEquals(1, list.getCurrentIndex());
		assertSame(list.getItem(1), service.getCurrentItem());
		AppHost.deliver(command("PREV"));
		assertEquals(0, list.getCurrentIndex());
		AppHost.deliver(command("STOP"));
		// Stopped, NEXT only moves the current track, and the state is sent again for the screens' rows.
		AppHost.deliver(command("NEXT"));
		assertEquals(1, list.getCurrentIndex());

		// Resuming the paused track skips Preparing; NEXT and PREV each prepare a new track; the
		// second Stopped is the one the NEXT sent while stopped.
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Preparing", "Playing", "Preparing", "Playing", "Stopped", "Stopped"), heard);
		assertTrue(service.isStopped() && !service.hasTrack());
		// -1 is the position reported when no track is held.
		assertEquals(-1, service.getCurrentPosition());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	/** Plays index to its end and returns the state and index after it. */
	private String playToTheEnd(Playlist list, Playlist.RepeatMode mode, int index) {
		service.setRepeatMode(mode);
		play(index);
		// Cleared after PLAY so only what happens at the track's end is returned, e.g.
		// "[Preparing, Playing] 1" when the next track starts.
		heard.clear();
		// Running the main looper for DURATION lets the player reach completion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
		AppHost.settle();
		return heard + " " + list.getCurrentIndex();
	}

	@Test
	public void atATracksEndRepeatDecidesWhatPlays() {
		Playlist list = sounds("Audio421979");
		service.setPlaylist(list);
		int last = list.size() - 1;

		// OFF moves from 0 to 1 and plays it; OFF at the last track stops there; ALL_TRACKS wraps
		// the last track to 0; ONE_TRACK prepares track 1 again.
		assertEquals("[Preparing, Playing] 1", playToTheEnd(list, Playlist.RepeatMode.OFF, 0));
		assertEquals("[Stopped] " + last, playToTheEnd(list, Playlist.RepeatMode.OFF, last));
		assertEquals("[Preparing, Playing] 0", playToTheEnd(list, Playlist.RepeatMode.ALL_TRACKS, last));
		assertEquals("[Preparing, Playing] 1", playToTheEnd(list, Playlist.RepeatMode.ONE_TRACK, 1));
	}

	@Test
	public void playForAnotherListWaitsForThatListThenPlaysTheTrack() throws Exception {
		Playlist held = sounds("Audio421979");
		service.setPlaylist(held);
		play(0);
		heard.clear();
		Playlist other = sounds("Audio421976");

		// Its file is missing: the manager reports PLAYLIST_NOT_LOADED and the request is dropped.
		AppHost.deliver(playFrom(other, "Audio421976_playlist.json"));
		assertSame(held, service.getPlaylist());
		// Announcing the list after its request was dropped starts nothing: no broadcast, and the
		// held list keeps playing.
		AudioService.onPlaylistLoaded(other);
		AppHost.settle();
		assertTrue(heard.isEmpty() && service.isPlaying());

		// With the file saved, the load intent succeeds, so the same PLAY now swaps in the loaded
		// list and plays its track 2.
		new Playlist.PlaylistLoader(other).save(context, "Audio421976_playlist.json");
		AppHost.deliver(playFrom(other, "Audio421976_playlist.json"));

		Playlist playing = service.getPlaylist();
		// The service holds the list loaded from the file: equivalent to other, though not checked
		// to be the same object.
		assertTrue(other.isEquivalentTo(playing));
		assertEquals(2, playing.getCurrentIndex());
		assertEquals(other.getItem(2).title, service.getTrackTitle());
		assertEquals(Arrays.asList("Preparing", "Playing"), heard);
		// The list given up no longer shows as playing.
		assertSame(AudioService.PlaybackState.Stopped, held.playbackState);
	}

	/** The PLAY a finished download fires: track 2 of a list, with that list's load intent. */
	private Intent playFrom(Playlist list, String filename) {
		// The manager's LOAD for filename, wrapped below as an immutable PendingIntent that the
		// service can fire to get a list it does not hold.
		Intent load = Audio421976_PlaylistManager.createLoadIntent(context, filename);
		// PLAYLIST_ID and PLAYLIST_MANAGER_PREFIX name the list and its manager; TITLE is track
		// 2's title.
		return command("PLAY").putExtra(APP + "extra.TRACK_INDEX", 2).putExtra(APP + "extra.PLAYER_TYPE", 0)
				.putExtra(APP + "extra.PLAYLIST_ID", list.id)
				.putExtra(APP + "extra.PLAYLIST_MANAGER_PREFIX", Audio421976_PlaylistManager.getActionPrefix())
				.putExtra(APP + "extra.TITLE", list.getItem(2).title)
				.putExtra(APP + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), load, PendingIntent.FLAG_IMMUTABLE));
	}
}
