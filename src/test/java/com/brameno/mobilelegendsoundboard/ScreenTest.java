/*
 * Base class for Robolectric tests of AndromoActivity screens, so its two tests run once for each
 * concrete subclass. A subclass calls host() to stage the services and storage and tracks() to
 * load the expected sound arrays, then open() to build the screen, in that order. Together these
 * set the shared fields the helpers read: controller, screen, service and the three arrays. Rows
 * are reached through the RecyclerView, and a long press opens a context menu dialog whose entry
 * is found by title and clicked. await() polls a condition, settling AppHost before each check,
 * until it holds or ten seconds pass.
 */
package com.brameno.mobilelegendsoundboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.function.BooleanSupplier;

/**
 * What the screen tests share: the screen opened as the app joins it (AppHost plays the host's
 * part), its sounds as listed, the taps, menus and checks they go through it with, and the cases
 * every screen shares.
 */
abstract class ScreenTest<T extends AndromoActivity> {
	/**
	 * Prepended to action strings and to preference file names, so it keeps the trailing dot.
	 */
	protected static final String PREFIX = "com.brameno.mobilelegendsoundboard.";

	/**
	 * Passed to Robolectric.buildActivity, so each subclass's tests open its own screen.
	 */
	private final Class<T> screenClass;
	protected ActivityController<T> controller;
	protected T screen;
	/**
	 * The AudioService instance handed back by AppHost.serve; it is set only by host().
	 */
	protected AudioService service;
	/**
	 * The tests compare row 0's track info with titles[0], so these arrays are taken to follow the
	 * list order.
	 */
	protected String[] files;
	protected String[] titles;
	protected String[] descriptions;

	protected ScreenTest(Class<T> screenClass) {
		this.screenClass = screenClass;
	}

	/**
	 * The host's part: media info for every sound; the screen binds the player with START (or PLAY,
	 * after starting it), the cache with no action; the storage is mounted.
	 */
	protected void host() {
		AppHost.media(3000);
		service = AppHost.serve(AudioService.class);
		AppHost.serve(AudioService.class, PREFIX + "audio.action.START");
		AppHost.serve(AudioCacheService.class, (String) null);
		// Set before open(), so the screen already sees mounted storage in its first lifecycle
		// calls.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** The screen's sounds as its string arrays list them. */
	protected void tracks(int filesRes, int titlesRes, int descriptionsRes) {
		files = RuntimeEnvironment.getApplication().getResources().getStringArray(filesRes);
		titles = RuntimeEnvironment.getApplication().getResources().getStringArray(titlesRes);
		descriptions = RuntimeEnvironment.getApplication().getResources().getStringArray(descriptionsRes);
	}

	protected void open() {
		// The controller is kept so tests can later call recreate() and other lifecycle steps;
		// screen is read only after AppHost.settle().
		controller = Robolectric.buildActivity(screenClass).setup();
		AppHost.settle();
		screen = controller.get();
	}

	@Test
	public void aScreenStoppedBeforeItsServicesConnectUnbindsThem() {
		// Only create and start run, then stop, with no settle in between; the test expects
		// exactly two connections to be unbound.
		Robolectric.buildActivity(screenClass).create().start().stop();
		assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void trackInfoAskedBeforeARecreationWhileTheListLoadsStillOpens() {
		// From here on, queued AsyncTasks are dropped and never run, so the menu tap below starts
		// no loading work.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
		});
		rowMenu(0, R.string.audio_context_menu_track_info);
		// Recreated while its playlist manager loads, the screen gets its list only later
		screen.getSharedPreferences(PREFIX + screenClass.getSimpleName() + ".PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
		controller.recreate();
		screen = controller.get();
		// Tasks started after the recreation now run inside execute on the calling thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Android restores the progress dialog, creating and preparing it again; Robolectric restores none
		screen.showDialog(3);
		assertEquals(titles[0], text(awaitTrackInfo(), R.id.title_text));
	}

	protected View row(int position) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// Only positions the RecyclerView has laid out have a view holder; any other position
		// fails here with a NullPointerException.
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** The row's context menu, opened by a long press; null when it has no entry with that title. */
	protected ListView entry(int position, int titleRes) {
		// performLongClick returns true only when a listener consumed the press, so a row without
		// a long-press handler fails here.
		assertTrue(row(position).performLongClick());
		// The context menu dialog is shown only after the main looper runs what the long press
		// queued.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog menu = ShadowDialog.getLatestDialog();
		ListView entries = findList(menu.getWindow().getDecorView());
		for (int i = 0; i < entries.getCount(); i++)
			if (screen.getString(titleRes).equals(String.valueOf(entries.getItemAtPosition(i)))) {
				// The matching index is kept in the list's tag so rowMenu can click it without
				// searching again.
				entries.setTag(i);
				return entries;
			}
		// With no match, the menu is dismissed so it does not stay open over the screen.
		menu.dismiss();
		return null;
	}

	/** Long-presses the row and picks the entry of its context menu with that title (services not run). */
	protected void rowMenu(int position, int titleRes) {
		ListView entries = entry(position, titleRes);
		assertNotNull("no entry " + screen.getString(titleRes), entries);
		// The tag holds an Integer set by entry(), and it is unboxed here for the click.
		shadowOf(entries).performItemClick((Integer) entries.getTag());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first search in child order that returns the first ListView found, or null when there
	 * is none. The loop condition stops at once on a view that is not a ViewGroup.
	 */
	private static ListView findList(View view) {
		if (view instanceof ListView)
			return (ListView) view;
		for (int i = 0; (view instanceof ViewGroup) && (i < ((ViewGroup) view).getChildCount()); i++) {
			ListView found = findList(((ViewGroup) view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	/** The track info view, once the loader has delivered and the info dialog shows. */
	protected View awaitTrackInfo() {
		await(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			// The dialog must also contain title_text, so another dialog shown first does not end
			// the wait.
			return (dialog != null) && dialog.isShowing() && (dialog.findViewById(R.id.title_text) != null);
		});
		// Callers read fields inside this view with text(View, int).
		return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
	}

	protected static void await(BooleanSupplier done) {
		// The condition is checked before the deadline on every pass, so one that becomes true on
		// the last pass still passes; between passes the loop sleeps 10 ms.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			AppHost.settle();
			if (done.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			}
			catch (InterruptedException e) {
				// An interruption becomes a test failure rather than being swallowed.
				throw new AssertionError(e);
			}
		}
	}

	protected void allowWriteSettings(int mode) {
		AppOpsManager ops = (AppOpsManager) screen.getSystemService(Activity.APP_OPS_SERVICE);
		// Sets the WRITE_SETTINGS mode for this app's uid and package, for example
		// AppOpsManager.MODE_ALLOWED.
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
	}

	protected void click(int id) {
		screen.findViewById(id).performClick();
		AppHost.settle();
	}

	protected void assertPlayShown(boolean shown) {
		// Play and pause are checked as opposites: shown=true needs play VISIBLE and pause GONE,
		// so INVISIBLE on either fails.
		assertEquals(shown ? View.VISIBLE : View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(shown ? View.GONE : View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	protected void assertSent(String text) {
		// getNextStartedActivity takes the intent off the started queue, so repeated calls check
		// the starts in order; it is null when nothing was started.
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertNotNull(sent);
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	protected static String text(Activity activity, int id) {
		// The view found by id must be a TextView, or the cast throws.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
