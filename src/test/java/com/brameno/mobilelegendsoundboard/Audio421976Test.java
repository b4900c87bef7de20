/*
 * Each test starts with the screen open on its track files, titles and descriptions, with
 * AudioService bound through the START action and AudioCacheService through its action-less
 * intent, both answered by AppHost, and with external storage mounted. Tests drive rows, buttons
 * and menus, call AppHost.settle after anything that starts services, and check the service state,
 * the views and the intents started. screen, service, controller and the track arrays are
 * inherited from ScreenTest.
 */
package com.brameno.mobilelegendsoundboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The Audio421976 screen as the app joins it (AppHost plays the host's part). Where Audio421979Test
 * already takes a path through the shared classes, these tests take this screen's own paths.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio421976Test extends ScreenTest<Audio421976> {
	/**
	 * Kept to check the per-file state the cache service records.
	 */
	private AudioCacheService cache;

	public Audio421976Test() {
		super(Audio421976.class);
	}

	@Before
	public void setUp() {
		// Every media source plays for 3000 ms, so a tapped row can prepare and play.
		AppHost.media(3000);
		// the cache sync and the track-info task run at once
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// START intents answer bindService and are not delivered as starts; the returned instance
		// is the one the screen binds to.
		service = AppHost.serve(AudioService.class, PREFIX + "audio.action.START");
		cache = AppHost.serve(AudioCacheService.class, (String) null);
		// Mounted storage lets the sound-setting entries pass the storage check.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		tracks(R.array.Audio421976_track_files, R.array.Audio421976_track_titles, R.array.Audio421976_track_descriptions);
		// open() runs after the binders are registered, so the screen's binds are answered.
		open();
	}

	@Test
	public void opensWithItsOwnSoundsAndTitleAndHandsItsListToTheIdleService() {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// One adapter item per title, in resource order.
		assertEquals(titles.length, list.getAdapter().getItemCount());
		for (int i = 0; i < titles.length; i++)
			assertEquals(titles[i], text(row(i), R.id.row_title));
		assertEquals(screen.getString(R.string.Audio421976_activity_title),
				((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
		// Nothing has played yet, so the controls show the no-track text.
		assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
		// The playlist carries the screen's asset folder name, which SetRingtoneService later
		// receives as AUDIO_FOLDER.
		assertEquals("Audio421976", service.getPlaylist().folder);
	}

	@Test
	public void aTapPlaysAndTheButtonsAndTheRowMenuControlIt() {
		// Row 1 is the second track, so next and prev below move to titles[2] and back.
		row(1).performClick();
		AppHost.settle();
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertEquals(titles[1], service.getCurrentItem().title);
		assertEquals(titles[1], text(screen, R.id.track_title));
		assertPlayShown(false);

		click(R.id.pause);
		// Once paused, the play button shows again.
		assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
		assertPlayShown(true);
		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		click(R.id.next);
		assertEquals(titles[2], service.getCurrentItem().title);
		click(R.id.prev);
		assertEquals(titles[1], service.getCurrentItem().title);

		// the row menu pauses and stops only the row that plays
		assertNull(entry(0, R.string.audio_context_menu_pause));
		rowMenu(1, R.string.audio_context_menu_pause);
		AppHost.settle();
		assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
		rowMenu(1, R.string.audio_context_menu_stop);
		AppHost.settle();
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
		// A stopped track shows the play button, as a paused one does.
		assertPlayShown(true);
	}

	@Test
	public void shuffleAndRepeatAreKeptAndTheSubmenusShowThemChecked() {
		// Each indicator tap toasts the new mode.
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		// The second repeat tap lands on ALL_TRACKS; a third one, after reopening, turns repeat
		// off.
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

		// A full teardown and reopen shows that the modes are kept in the service, not only in the
		// screen.
		controller.pause().stop().destroy();
		open();
		Menu menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		// onPrepareOptionsMenu sets the check marks from the current modes.
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareWhilePlayingSendsTheServicesTitleAndTheSoundsUri() {
		row(2).performClick();
		AppHost.settle();
		// With a track playing, the toolbar share uses the playing item.
		assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The sound's uri follows the formatted text, after a space.
		assertEquals(screen.getString(R.string.listening_to, titles[2]) + " " + files[2], sent.getStringExtra(Intent.EXTRA_TEXT));

		// From the row menu the text names row 0 although row 2 plays, with title and uri both
		// inside the format argument.
		rowMenu(0, R.string.audio_context_menu_share);
		assertEquals(screen.getString(R.string.listening_to, titles[0] + " " + files[0]),
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsTheTitleAndDescriptionUnderItsHeading() {
		// Row 1 is a local file, so the dialog shows title and description and hides the artist,
		// album, year and stream blocks.
		rowMenu(1, R.string.audio_context_menu_track_info);
		AppHost.settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(screen.getString(R.string.audio_context_menu_track_info), text(dialog.getWindow().getDecorView(), R.id.alertTitle));
		assertEquals(titles[1], text(dialog.getWindow().getDecorView(), R.id.title_text));
		assertEquals(descriptions[1], text(dialog.getWindow().getDecorView(), R.id.description_text));
		for (int id : new int[] {R.id.artist_heading, R.id.album_text, R.id.year_line, R.id.shoutcast_heading})
			assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
		// The task field is cleared once the dialog is shown.
		assertNull(screen.trackInfoTask);
	}

	@Test
	public void anAlarmSoundGoesOutAsTypeFourAndWithoutWriteSettingsTheDialogComesFirst() {
		// Storage permission is granted so only the write-settings mode decides the flow.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		allowWriteSettings(AppOpsManager.MODE_ALLOWED);
		rowMenu(2, R.string.audio_context_menu_alarm_sound);
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), sent.getComponent().getClassName());
		assertEquals(files[2], ((AudioItem) sent.getParcelableExtra(PREFIX + "SetRingtoneService.AUDIO_ITEM")).uri);
		assertEquals("Audio421976", sent.getStringExtra(PREFIX + "SetRingtoneService.AUDIO_FOLDER"));
		// 4 is RingtoneManager.TYPE_ALARM, which SetRingtoneService reads as the alarm type.
		assertEquals(4, sent.getIntExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", -1));

		// With write-settings denied, the request goes through a dialog and no service starts yet.
		allowWriteSettings(AppOpsManager.MODE_ERRORED);
		rowMenu(0, R.string.audio_context_menu_notification_sound);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.write_settings_permission_request), text(dialog.getWindow().getDecorView(), android.R.id.message));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
		((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button opened the settings screen for a result.
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		allowWriteSettings(AppOpsManager.MODE_ALLOWED);
		// Coming back from settings with the permission now allowed sends the pending notification
		// request.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(files[0], ((AudioItem) sent.getParcelableExtra(PREFIX + "SetRingtoneService.AUDIO_ITEM")).uri);
		// 2 is RingtoneManager.TYPE_NOTIFICATION.
		assertEquals(2, sent.getIntExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", -1));
	}

	@Test
	public void theCacheServiceIsBoundAndItsSyncMarksTheTrackPlayingWhenTheScreenComesBack() {
		row(0).performClick();
		AppHost.settle();
		controller.pause().stop();
		// Stopping the screen unbinds both services, the player and the cache.
		assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
		// restart() and resume() bind again, and the settle lets the cache sync run.
		controller.restart().resume();
		AppHost.settle();
		// The cache marks the file of the playing row, row 0, as PLAYING.
		assertEquals(CacheItem.CacheState.PLAYING, cache.getCacheItem(files[0]).state);
	}
}
