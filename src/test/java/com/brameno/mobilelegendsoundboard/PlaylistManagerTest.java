/*
 * Runs the same tests against the three playlist manager IntentServices. Each parameter row gives
 * a screen name, a subclass of that screen's manager, the manager's action and broadcast prefix,
 * and the static setter and getter of the list the manager holds. A test puts a list in the
 * manager with the setter, delivers a request naming screen + "_playlist.json", then reads the
 * broadcasts collected in heard and the list from the getter. EXPAND tests serve an .m3u list from
 * a local HttpServer, stopped after each test, and pass their arrays through the static
 * expandArrays map that the subclasses' resources consult.
 */
package com.brameno.mobilelegendsoundboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * What the three playlist managers have in common, run against each of them. Each manager's own
 * part (which fields of the loaded list it hands to the expansion) has its test at the end.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Prefix of every extra the managers read or send, such as FILENAME, STATUS and PLAYLIST_ID.
	 */
	private static final String EXTRA = "com.brameno.mobilelegendsoundboard.PlaylistManager.extra.";
	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000), the max age a freshly saved file passes.
	 */
	private static final long DAY = 86400000L;

	/** The four arrays an EXPAND names, by made-up resource id; see Arrays76/78/79. */
	static final Map<Integer, String[]> expandArrays = new HashMap<>();

	/**
	 * Same assets, metrics and configuration as base; getStringArray answers from expandArrays
	 * first and falls back to the real arrays. So ids 1 to 4, set by expand, shadow any real array
	 * with those ids while every other lookup is unchanged. The map is static, shared by all
	 * parameter runs and never cleared; each expand overwrites its four keys.
	 */
	static Resources withExpandArrays(Resources base) {
		return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
			@Override
			public String[] getStringArray(int id) {
				String[] array = expandArrays.get(id);
				return (array != null) ? array : super.getStringArray(id);
			}
		};
	}

	// The managers read EXPAND's arrays from their resources, which can't hold a test server's URL.
	public static class Arrays76 extends Audio421976_PlaylistManager {
		/**
		 * Only getResources differs, so the manager's own code runs with the test's arrays.
		 */
		@Override
		public Resources getResources() {
			return withExpandArrays(super.getResources());
		}
	}

	public static class Arrays78 extends Audio421978_PlaylistManager {
		@Override
		public Resources getResources() {
			return withExpandArrays(super.getResources());
		}
	}

	public static class Arrays79 extends Audio421979_PlaylistManager {
		@Override
		public Resources getResources() {
			return withExpandArrays(super.getResources());
		}
	}

	/**
	 * {0} puts the screen name in each test's display name.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> managers() {
		// Audio421979's manager keeps its list through setLoadedPlaylist and getLoadedPlaylist;
		// the other two use setCurrentPlaylist and getCurrentPlaylist.
		return Arrays.asList(new Object[][] {
			{ "Audio421976", Arrays76.class, Audio421976_PlaylistManager.getActionPrefix(),
				(Consumer<Playlist>) Audio421976_PlaylistManager::setCurrentPlaylist, (Supplier<Playlist>) Audio421976_PlaylistManager::getCurrentPlaylist },
			{ "Audio421978", Arrays78.class, Audio421978_PlaylistManager.getActionPrefix(),
				(Consumer<Playlist>) Audio421978_PlaylistManager::setCurrentPlaylist, (Supplier<Playlist>) Audio421978_PlaylistManager::getCurrentPlaylist },
			{ "Audio421979", Arrays79.class, Audio421979_PlaylistManager.getActionPrefix(),
				(Consumer<Playlist>) Audio421979_PlaylistManager::setLoadedPlaylist, (Supplier<Playlist>) Audio421979_PlaylistManager::getLoadedPlaylist },
		});
	}

	private final String screen;
	private final Class<? extends IntentService> manager;
	private final String prefix;
	private final Consumer<Playlist> setPlaylist;
	private final Supplier<Playlist> getPlaylist;
	private final Context context = RuntimeEnvironment.getApplication();
	private final String filename;
	private final List<Intent> heard = new ArrayList<>();
	private HttpServer server;

	public PlaylistManagerTest(String screen, Class<? extends IntentService> manager, String prefix,
			Consumer<Playlist> setPlaylist, Supplier<Playlist> getPlaylist) {
		this.screen = screen;
		this.manager = manager;
		this.prefix = prefix;
		this.setPlaylist = setPlaylist;
		this.getPlaylist = getPlaylist;
		// The file every request names unless load overrides it.
		this.filename = screen + "_playlist.json";
	}

	@Before
	public void listen() {
		// AppHost first gives this test's app a new LocalBroadcastManager, which then keeps these receivers.
		AppHost.settle();
		IntentFilter filter = new IntentFilter();
		// Each of these broadcasts is kept whole, so tests can read its action and extras.
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
			filter.addAction(prefix + "broadcast." + name);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				heard.add(intent);
			}
		}, filter);
	}

	@After
	public void stopServer() {
		// server is only set by serveList, so tests that never expand have none to stop.
		if (server != null)
			server.stop(0);
	}

	/** The list a screen builds from its arrays. */
	private Playlist screenList() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.name = screen + "/playlist_" + screen;
		builder.ownerName = "com.brameno.mobilelegendsoundboard." + screen;
		Resources r = context.getResources();
		// A fully qualified name, package:type/entry, lets getIdentifier run with null type and
		// package.
		String p = "com.brameno.mobilelegendsoundboard:array/" + screen;
		return builder.fromResources(context, r.getIdentifier(p + "_track_files", null, null), r.getIdentifier(p + "_track_titles", null, null),
				r.getIdentifier(p + "_track_descriptions", null, null), r.getIdentifier(p + "_track_types", null, null)).build();
	}

	private Intent request(String action) {
		// Explicit intent for the parameter's manager subclass, so the test arrays are in use,
		// with the default FILENAME.
		return new Intent(prefix + "action." + action, null, context, manager).putExtra(EXTRA + "FILENAME", filename);
	}

	private void save(Playlist playlist) {
		// The manager saves the list it holds, so the list is set before SAVE.
		setPlaylist.accept(playlist);
		AppHost.deliver(request("SAVE"));
	}

	private Intent load(String name, long maxAge) {
		heard.clear();
		// putExtra replaces the default FILENAME; a LOAD must answer with exactly one broadcast,
		// which is returned.
		AppHost.deliver(request("LOAD").putExtra(EXTRA + "FILENAME", name).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
		assertEquals(1, heard.size());
		return heard.get(0);
	}

	private String last() {
		Intent intent = heard.get(heard.size() - 1);
		// Action without the prefix plus STATUS, e.g. "broadcast.PLAYLIST_NOT_LOADED STALE"; a
		// broadcast with no STATUS gives "null".
		return intent.getAction().substring(prefix.length()) + " " + intent.getStringExtra(EXTRA + "STATUS");
	}

	@Test
	public void aSavedListLoadsBackWhileFresh() {
		Playlist saved = screenList();
		save(saved);
		assertEquals("broadcast.PLAYLIST_SAVED null", last());
		assertTrue(context.getFileStreamPath(filename).length() > 0);
		// Cleared so the list read after LOAD can only have come from the file.
		setPlaylist.accept(null);

		Intent loaded = load(filename, DAY);
		assertEquals(prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
		assertEquals(saved.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist playlist = getPlaylist.get();
		assertTrue(saved.isEquivalentTo(playlist));
		assertEquals(saved.folder, playlist.folder);
	}

	@Test
	public void anOldFileIsStaleAndAMissingOneNotFound() {
		save(screenList());
		File file = context.getFileStreamPath(filename);
		// Two days old against a max age of one day, so the next LOAD reports STALE.
		file.setLastModified(System.currentTimeMillis() - 2 * DAY);

		load(filename, DAY);
		assertEquals("broadcast.PLAYLIST_NOT_LOADED STALE", last());
		// A max age of 0 (the load intent the playback service sends) takes a file of any age.
		assertEquals(prefix + "broadcast.PLAYLIST_LOADED", load(filename, 0).getAction());
		load("missing.json", DAY);
		assertEquals("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND", last());
	}

	@Test
	public void cancelEndsALoadAsCancelledLoading() {
		save(screenList());
		heard.clear();
		// CANCEL takes effect on arrival, so the LOAD queued behind it ends cancelled.
		AppHost.start(request("CANCEL"));
		AppHost.deliver(request("LOAD"));
		assertEquals("broadcast.ERROR CANCELLED_LOADING", last());
		// Only the error is heard: the cancelled LOAD sends no loaded or not-loaded broadcast.
		assertEquals(1, heard.size());
	}

	/** Serves an .m3u list of two tracks and returns its URL. */
	private String serveList() throws Exception {
		// Port 0 lets the system pick a free port, which getAddress reads back for the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/list.m3u", exchange -> {
			// Two entries with relative paths, which expansion resolves against the list's URL, so
			// two.ogg becomes /two.ogg on the test server.
			byte[] body = "#EXTM3U\n#EXTINF:3,First remote\none.ogg\n#EXTINF:4,Second remote\ntwo.ogg\n".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";
	}

	/** EXPAND of the shell a screen sends, with arrays of one packaged sound and one list. */
	private Intent expand(Playlist shell, boolean save) throws Exception {
		// Ids 1 to 4 hold files, titles, descriptions and types; the second entry, typed playlist,
		// is the served .m3u, and serveList starts the server here.
		expandArrays.put(1, new String[] { "beep.ogg", serveList() });
		expandArrays.put(2, new String[] { "Beep", "Remote list" });
		expandArrays.put(3, new String[] { "", "" });
		expandArrays.put(4, new String[] { "asset", "playlist" });
		// The manager expands the list it holds, so the shell is set first.
		setPlaylist.accept(shell);
		heard.clear();
		return request("EXPAND").putExtra(EXTRA + "FILES_RES_ID", 1).putExtra(EXTRA + "TITLES_RES_ID", 2)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3).putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
	}

	/**
	 * A list with a name and owner but no tracks.
	 */
	private Playlist shell() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.name = screen + "/playlist_" + screen;
		builder.ownerName = "com.brameno.mobilelegendsoundboard." + screen;
		return builder.build();
	}

	@Test
	public void expandReplacesAListEntryByItsTracksAndSavesWhenAsked() throws Exception {
		Playlist shell = shell();
		AppHost.deliver(expand(shell, true));

		assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", heard.get(0).getAction());
		assertEquals(shell.id, heard.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist expanded = getPlaylist.get();
		// Beep plus the two served tracks that replace the list entry: 3 items, with the served
		// list's second track last.
		assertEquals(3, expanded.size());
		assertEquals("Beep", expanded.getItem(0).title);
		assertEquals("Second remote", expanded.getItem(2).title);
		assertTrue(expanded.getItem(2).uri.endsWith(":" + server.getAddress().getPort() + "/two.ogg"));
		assertEquals("broadcast.PLAYLIST_SAVED null", last());
		setPlaylist.accept(null);
		// Cleared first, so the list compared here comes from the saved file.
		assertTrue(expanded.isEquivalentTo(getPlaylistAfterLoad()));

		// Without SAVE_AFTER_EXPANDING the file stays as it was.
		context.getFileStreamPath(filename).delete();
		AppHost.deliver(expand(shell, false));
		// Only PLAYLIST_EXPANDED is heard; no PLAYLIST_SAVED follows.
		assertEquals(1, heard.size());
		assertTrue(!context.getFileStreamPath(filename).exists());
	}

	@Test
	public void aPlayWaitingForTheListPlaysFromItsExpansion() throws Exception {
		// Media set up before the service is taken, as AudioServiceTest does with its DURATION.
		AppHost.media(1000);
		AudioService service = AppHost.service(AudioService.class);
		Playlist shell = shell();
		// Built before the PLAY, so the shell is already set in the manager when the PLAY arrives.
		Intent expand = expand(shell, false);
		// The PLAY a finished download fires for track 1 of this list, which the service doesn't hold:
		// it sends the list's LOAD, which the manager runs after the expansion and finds no file.
		AppHost.start(new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class).putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
				.putExtra(AudioService.EXTRA_PLAYLIST_ID, shell.id).putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, prefix)
				.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(context, 0, request("LOAD"), PendingIntent.FLAG_IMMUTABLE)));
		AppHost.deliver(expand);

		// The service plays the very list object the manager expanded; track 1 is the first remote
		// track, since Beep is track 0.
		assertSame(getPlaylist.get(), service.getPlaylist());
		assertTrue(service.isPlaying());
		assertEquals("First remote", service.getTrackTitle());
	}

	private Playlist getPlaylistAfterLoad() {
		// Max age 0 takes the file whatever its age.
		load(filename, 0);
		return getPlaylist.get();
	}

	/** Each manager hands its own fields of the loaded list to the expansion. */
	@Test
	public void expandCarriesTheManagersOwnFieldsOfTheLoadedList() throws Exception {
		// The shell already holds one track, Chime, and every metadata field, so the test sees
		// which of them survive the expansion.
		Playlist shell = shell();
		shell.files = new String[] { "chime.ogg" };
		shell.titles = new String[] { "Chime" };
		shell.descriptions = new String[] { "" };
		shell.trackTypes = new String[] { "asset" };
		shell.title = "Title";
		shell.author = "Author";
		shell.description = "Description";
		shell.version = "2";
		shell.language = "en";
		shell.createdAt = 1000L;
		shell.updatedAt = 2000L;
		AppHost.deliver(expand(shell, false));
		Playlist expanded = getPlaylist.get();

		// Track 0's title, then the metadata; timestamps as strings so all compare in one array,
		// an unset one giving "0".
		String[] carried = { expanded.getItem(0).title, expanded.title, expanded.author, expanded.description,
				expanded.version, expanded.language, String.valueOf(expanded.createdAt), String.valueOf(expanded.updatedAt) };
		switch (screen) {
		case "Audio421976": // title, author, description and version
			assertArrayEquals(new String[] { "Beep", "Title", "Author", "Description", "2", null, "0", "0" }, carried);
			break;
		case "Audio421978": // version, timestamps and language
			assertArrayEquals(new String[] { "Beep", null, null, null, "2", "en", "1000", "2000" }, carried);
			break;
		default: // the loaded entries, which the expansion adds to
			assertArrayEquals(new String[] { "Chime", null, null, null, null, null, "0", "0" }, carried);
			// Chime stays first, and Beep and the two remote tracks follow: 1 + 3 = 4.
			assertEquals(4, expanded.size());
		}
	}
}
