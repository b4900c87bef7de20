/*
 * Drives the Audio421978 sound-list screen under Robolectric through its rows, transport buttons,
 * row menu and options menu. It checks what reaches the shared audio service, the cache service,
 * toasts and dialogs. Each test starts from setUp, which brings up the host, opens the screen and
 * reads this screen's track arrays, which the tests index as titles, files and descriptions. Some
 * tests destroy the screen and open a new one to see what is kept across starts. The cache test
 * instead restarts the screen and polls a private sync-task field before reading the cache.
 */
package com.brameno.mobilelegendsoundboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

/**
 * The Audio421978 screen as the app joins it (AppHost does the host's part). What it shares with
 * Audio421979 through the shared classes is tested there; these go through this screen's own code.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio421978Test extends ScreenTest<Audio421978> {
	public Audio421978Test() {
		super(Audio421978.class);
	}

	@Before
	public void setUp() {
		host();
		open();
		// The tests compare against these arrays by index, so row n of the list is expected to
		// match titles[n], files[n] and descriptions[n].
		tracks(R.array.Audio421978_track_files, R.array.Audio421978_track_titles, R.array.Audio421978_track_descriptions);
	}

	@After
	public void resetDataSources() {
		// Undoes the descriptor transform that the track-info test installs, so content-keyed
		// lookups do not carry into later tests.
		DataSource.reset();
	}

	@Test
	public void opensWithItsOwnSoundsAndTitleAndHandsThemToTheIdleService() {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// The adapter count covers every sound, including rows that are not laid out, so it is
		// compared with the full title array.
		assertEquals(titles.length, list.getAdapter().getItemCount());
		assertEquals(titles[2], text(row(2), R.id.row_title));
		assertEquals("Sounds 2", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
		assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
		// The service already holds this screen's list after open, before anything is tapped, and
		// its first item is the first listed title.
		assertEquals("Audio421978", service.getPlaylist().folder);
		assertEquals(titles[0], service.getPlaylist().getItem(0).title);
	}

	@Test
	public void tapPlaysAndTheButtonsAndRowMenuControlIt() {
		row(1).performClick();
		// Lets pending host work finish before reading the service, so that its state and the
		// status title reflect the tapped row.
		AppHost.settle();
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertEquals(titles[1], text(screen, R.id.track_title));
		assertPlayShown(false);
		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
		assertPlayShown(true);
		click(R.id.play);
		assertPlayShown(false);
		click(R.id.next);
		assertEquals(titles[2], text(screen, R.id.track_title));
		// Next then Prev returns to the tapped row: index 1 goes to 2, then back to 1.
		click(R.id.prev);
		assertEquals(titles[1], service.getCurrentItem().title);

		// the row menu plays and stops a sound too
		rowMenu(0, R.string.audio_context_menu_play);
		AppHost.settle();
		// Stopping from the row menu leaves the service Stopped rather than Paused, and the Play
		// button shows again.
		rowMenu(0, R.string.audio_context_menu_stop);
		AppHost.settle();
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
		assertPlayShown(true);
	}

	@Test
	public void shuffleAndRepeatAreKeptForTheNextStartAndTheMenuChecksThem() {
		// Shuffle starts off here, so one click turns it to SHUFFLE and shows the on toast.
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
		// Repeat steps from OFF to ONE_TRACK to ALL_TRACKS, so two clicks land on ALL_TRACKS and
		// only the second toast is checked.
		click(R.id.indicator_repeat);
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

		// A new screen instance is opened, so the checked menu items can only come from the modes
		// that were kept.
		controller.pause().stop().destroy();
		open();
		Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		// One more click from ALL_TRACKS wraps back to off, which completes the cycle.
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsThePlayingTrackOrTheRowsTrackWithItsUri() {
		row(1).performClick();
		AppHost.settle();
		// The options-menu share uses the playing track: the formatted text with title 1, then a
		// space, then file 1.
		assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
		assertSent(screen.getString(R.string.listening_to, titles[1]) + " " + files[1]);
		// The row share passes title and file as one format argument, so the file falls inside the
		// formatted text instead of after it.
		rowMenu(2, R.string.audio_context_menu_share);
		assertSent(screen.getString(R.string.listening_to, titles[2] + " " + files[2]));
	}

	@Test
	public void trackInfoShowsTheSoundsTags() throws IOException {
		// The host's part: the retriever answers with tags registered for the packaged sound's bytes.
		DataSource.setFileDescriptorTransform(Audio421978Test::contentKey);
		AssetFileDescriptor sound = screen.getAssets().openFd("Audio421978/" + files[0]);
		// The key is taken from the asset's start offset, so the screen's own descriptor for the
		// same packaged sound resolves to this source.
		DataSource source = DataSource.toDataSource(sound.getFileDescriptor(), sound.getStartOffset(), sound.getLength());
		// The descriptor can be closed here because the key was already read from its bytes when
		// the source was built.
		sound.close();
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sweep Up");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Tones");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

		rowMenu(0, R.string.audio_context_menu_track_info);
		// The tag fields of the dialog come from the metadata registered above for row 0's bytes.
		View info = awaitTrackInfo();
		assertEquals("Sweep Up", text(info, R.id.title_text));
		assertEquals("Tone Maker", text(info, R.id.artist_text));
		assertEquals("Test Tones", text(info, R.id.album_text));
		assertEquals("2024", text(info, R.id.year_text));
		// A section that has a tag shows its heading, while the shoutcast section has no data and
		// stays hidden.
		assertEquals(View.VISIBLE, info.findViewById(R.id.year_heading).getVisibility());
		assertEquals(descriptions[0], text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());

		// a sound without tags shows its listed title and no tag sections (a new screen: Robolectric
		// prepares a managed dialog only when it creates it)
		controller.pause().stop().destroy();
		open();
		rowMenu(1, R.string.audio_context_menu_track_info);
		info = awaitTrackInfo();
		// Row 1 has no registered tags, so the dialog falls back to the listed title and hides the
		// artist section.
		assertEquals(titles[1], text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
	}

	@Test
	public void setAsAlarmSoundAsksForWriteSettingsThenSendsItemFolderAndType() {
		// Storage permission is granted first, so the write-settings op is the only gate the alarm
		// request meets.
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// MODE_ERRORED denies the write-settings op, which brings up the request dialog instead of
		// starting the service.
		allowWriteSettings(AppOpsManager.MODE_ERRORED);
		rowMenu(2, R.string.audio_context_menu_alarm_sound);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.write_settings_permission_request),
				text(dialog.getWindow().getDecorView(), android.R.id.message));
		((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_NEGATIVE).performClick();
		// Declining the dialog leaves no service started.
		assertNull(shadowOf(screen.getApplication()).peekNextStartedService());

		// Once the op is allowed, the same menu item starts SetRingtoneService at once, without a
		// dialog.
		allowWriteSettings(AppOpsManager.MODE_ALLOWED);
		rowMenu(2, R.string.audio_context_menu_alarm_sound);
		Intent sent = shadowOf(screen.getApplication()).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), sent.getComponent().getClassName());
		assertEquals(titles[2], ((AudioItem) sent.getParcelableExtra(PREFIX + "SetRingtoneService.AUDIO_ITEM")).title);
		assertEquals("Audio421978", sent.getStringExtra(PREFIX + "SetRingtoneService.AUDIO_FOLDER"));
		// The default of -1 makes a missing extra fail the check instead of matching any type.
		assertEquals(RingtoneManager.TYPE_ALARM, sent.getIntExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", -1));
	}

	@Test
	public void cacheSyncOnConnectMarksThePlayingSoundAndStopsAStaleMark() {
		AudioCacheService cache = AppHost.service(AudioCacheService.class);
		// The cache is queried with row 1's bare file entry, the key its sync uses for packaged
		// sounds.
		String uri = files[1];
		row(1).performClick();
		AppHost.settle();
		// The cache mark is only set by the sync that runs after the screen reconnects, so it is
		// checked after a restart.
		restart();
		assertEquals(CacheItem.CacheState.PLAYING, cache.getCacheItem(uri).state);

		// Moving to row 2 and restarting again moves the mark: the old sound becomes STOPPED and
		// the new one PLAYING.
		click(R.id.next);
		restart();
		assertEquals(CacheItem.CacheState.STOPPED, cache.getCacheItem(uri).state);
		assertEquals(CacheItem.CacheState.PLAYING, cache.getCacheItem(files[2]).state);
	}

	/** Stops and starts the screen, which binds the cache service again and syncs once it connects. */
	private void restart() {
		controller.pause().stop().restart().start().resume();
		// Waits until the main looper is idle and the sync task is either absent or finished,
		// because the task can post its result after the looper first drains.
		await(() -> shadowOf(Looper.getMainLooper()).isIdle() && !syncRunning());
	}

	private boolean syncRunning() {
		try {
			// Reads the private cacheSyncTask field by reflection, so if that field is renamed,
			// every restart fails with an AssertionError.
			java.lang.reflect.Field field = Audio421978.class.getDeclaredField("cacheSyncTask");
			field.setAccessible(true);
			android.os.AsyncTask<?, ?, ?> task = (android.os.AsyncTask<?, ?, ?>) field.get(screen);
			// A null field means no sync was started, and that counts as not running.
			return (task != null) && (task.getStatus() != android.os.AsyncTask.Status.FINISHED);
		}
		catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Identifies a file descriptor's source by the bytes from offset on. */
	private static String contentKey(FileDescriptor fd, long offset) {
		try {
			// Reading at an absolute position through the channel leaves the shared descriptor's
			// position unchanged.
			FileChannel channel = new FileInputStream(fd).getChannel();
			// The buffer spans from the offset to the end of the underlying file, so every
			// descriptor on the same file and offset yields the same key, which is all the lookup
			// needs.
			ByteBuffer bytes = ByteBuffer.allocate((int) (channel.size() - offset));
			channel.read(bytes, offset);
			// Arrays.hashCode gives equal keys for equal contents, and the prefix keeps these keys
			// apart from other source strings.
			return "content:" + Arrays.hashCode(bytes.array());
		}
		catch (IOException e) {
			throw new AssertionError(e);
		}
	}
}
