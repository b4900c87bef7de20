/*
 * Exercises the Audio421979 screen under Robolectric: its list and title at open, and playback
 * through row taps, the transport buttons and the options menu. It also covers the shuffle and
 * repeat indicators with their tints, icons, toasts and kept modes, along with sharing, the
 * track-info dialog, the ringtone request through the write-settings screen, and recreation. setUp
 * brings up the host, reads this screen's track arrays and then opens the screen. Each test
 * compares against those arrays by index and reads playback state from the shared service.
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
import android.graphics.PorterDuffColorFilter;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Audio421979 screen as the app joins it: AppHost plays the host's part (the services bound and
 * started, media info for MediaPlayer).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio421979Test extends ScreenTest<Audio421979> {
	public Audio421979Test() {
		super(Audio421979.class);
	}

	@Before
	public void setUp() {
		host();
		tracks(R.array.Audio421979_track_files, R.array.Audio421979_track_titles, R.array.Audio421979_track_descriptions);
		open();
	}

	@Test
	public void opensWithItsSoundsItsTitleAndNoTrack() {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		assertEquals(titles.length, list.getAdapter().getItemCount());
		// Only the laid-out children are checked, so the loop covers the visible rows while the
		// count above covers all of them.
		for (int i = 0; i < list.getChildCount(); i++)
			assertEquals(titles[i], text(list.getChildAt(i), R.id.row_title));
		assertEquals(screen.getString(R.string.Audio421979_activity_title),
				((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
		assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
	}

	@Test
	public void tappingARowPlaysItAndTheTransportButtonsControlIt() {
		// Play before any sound is picked plays the list from its start
		click(R.id.play);
		assertEquals(titles[0], text(screen, R.id.track_title));

		row(1).performClick();
		// Tapping row 1 loads the whole list into the playlist with row 1 as the current item, not
		// a one-item list.
		AppHost.settle();
		assertEquals(titles[1], service.getPlaylist().getCurrentItem().title);
		assertEquals(titles.length, service.getPlaylist().size());
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertEquals(titles[1], text(screen, R.id.track_title));
		assertPlayShown(false);

		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
		assertPlayShown(true);
		// Play after Pause returns to Playing and hides the Play button again.
		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertPlayShown(false);

		click(R.id.next);
		assertEquals(titles[2], service.getPlaylist().getCurrentItem().title);
		assertEquals(titles[2], text(screen, R.id.track_title));
		// Prev after Next goes back one: index 1 goes to 2, then back to 1.
		click(R.id.prev);
		assertEquals(titles[1], service.getPlaylist().getCurrentItem().title);

		// the options menu's Stop (the controls have no stop button)
		assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
		AppHost.settle();
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
		assertPlayShown(true);
	}

	@Test
	public void shuffleAndRepeatChangeTheModeItsIconAndToastAndTheModeIsKept() {
		// The shuffle tint at open is kept as the inactive colour, and the Play button's tint
		// serves as the active colour in every indicator check.
		int inactive = tint(R.id.indicator_shuffle);
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(tint(R.id.play), tint(R.id.indicator_shuffle));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);

		// From OFF the repeat indicator first goes to ONE_TRACK with the repeat-one icon, then to
		// ALL_TRACKS with the plain repeat icon.
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());
		assertEquals(tint(R.id.play), tint(R.id.indicator_repeat));

		// the submenus set a mode (without a toast)
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(inactive, tint(R.id.indicator_shuffle));
		// The result of clickMenuItem is not checked here; the tint alone shows that the item took
		// effect.
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals(tint(R.id.play), tint(R.id.indicator_shuffle));
		assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_off));
		assertEquals(inactive, tint(R.id.indicator_repeat));
		assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
		assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_single));
		assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());

		// the next start shows the kept modes, and the buttons go on from them
		controller.pause().stop().destroy();
		open();
		// The reopened screen shows the ONE_TRACK mode set through the submenu, and shuffle still
		// on.
		assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
		assertEquals(tint(R.id.play), tint(R.id.indicator_shuffle));
		// From ONE_TRACK one click gives all songs, and shuffle goes from on to off, so the
		// buttons continue from the kept modes.
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareFromTheMenuAndFromARowSendsTheListeningToText() {
		// With nothing playing, the menu share names the app instead of a track.
		assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
		assertSent(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)));

		rowMenu(2, R.string.audio_context_menu_share);
		assertSent(screen.getString(R.string.listening_to, titles[2] + " " + files[2]));
	}

	@Test
	public void trackInfoFromARowShowsTitleAndDescriptionAndHidesEmptySections() {
		rowMenu(1, R.string.audio_context_menu_track_info);
		View info = awaitTrackInfo();
		assertEquals(titles[1], text(info, R.id.title_text));
		assertEquals(descriptions[1], text(info, R.id.description_text));
		assertEquals(View.VISIBLE, info.findViewById(R.id.description_heading).getVisibility());
		// Every section without data is hidden, headings and text alike; a packaged sound shows
		// only its title and description.
		for (int id : new int[] {R.id.artist_heading, R.id.artist_text, R.id.album_heading, R.id.year_line, R.id.shoutcast_heading, R.id.shoutcast_text})
			assertEquals(View.GONE, info.findViewById(id).getVisibility());
	}

	@Test
	public void setAsRingtoneAsksForWriteSettingsFirstThenSendsTheItemFolderAndType() {
		// Storage permission is granted, so the write-settings op alone decides whether the dialog
		// appears.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		allowWriteSettings(AppOpsManager.MODE_ERRORED);
		rowMenu(1, R.string.audio_context_menu_ringtone);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.write_settings_permission_request), text(dialog.getWindow().getDecorView(), android.R.id.message));
		// While the dialog waits for an answer, no ringtone service has started.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

		((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
		// The positive button's work runs through the main looper, so the looper is idled before
		// the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		// The settings screen is opened for this app's own package.
		assertEquals("package:com.brameno.mobilelegendsoundboard", settings.getDataString());
		// The op is allowed before the result arrives, so the result handler finds the permission
		// granted and goes on to start the service.
		allowWriteSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), sent.getComponent().getClassName());
		assertEquals(titles[1], ((AudioItem) sent.getParcelableExtra(PREFIX + "SetRingtoneService.AUDIO_ITEM")).title);
		assertEquals("Audio421979", sent.getStringExtra(PREFIX + "SetRingtoneService.AUDIO_FOLDER"));
		// The default of -1 makes a missing type fail the check.
		assertEquals(RingtoneManager.TYPE_RINGTONE, sent.getIntExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", -1));
	}

	@Test
	public void recreatingKeepsTheTrackInfoDialogAndTheStatusText() {
		row(2).performClick();
		AppHost.settle();
		rowMenu(0, R.string.audio_context_menu_track_info);
		awaitTrackInfo();
		// recreate replaces the activity, so screen is fetched from the controller again; the old
		// reference points at the destroyed instance.
		controller.recreate();
		AppHost.settle();
		screen = controller.get();
		// After recreation the dialog still holds row 0's info, while the status text keeps row 2,
		// the one playing.
		View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(titles[0], text(info, R.id.title_text));
		assertEquals(descriptions[0], text(info, R.id.description_text));
		assertEquals(titles[2], text(screen, R.id.track_title));
	}

	private int tint(int id) {
		// Assumes each indicator carries a PorterDuffColorFilter; its colour is the value the
		// tests compare between active and inactive.
		return ((PorterDuffColorFilter) ((ImageView) screen.findViewById(id)).getColorFilter()).getColor();
	}

	private int repeatIcon() {
		// The Robolectric shadow records the resource id the drawable was created from, which
		// identifies the icon without comparing images.
		return shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
	}
}
