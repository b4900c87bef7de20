/*
 * Checks Playlist, its builder, loader and expander, and AudioItem against the app's real
 * resources under Robolectric. build79 makes the Audio421979 list the way a screen does, with
 * whatever shuffle and repeat modes a test needs. The tests use it for ids and equality, stepping
 * with advance and moveToPrevious, shuffling, out-of-range indexes and a JSON save and load.
 * Expansion of an .m3u entry runs against a local HttpServer, and an AudioItem is written to and
 * read back from a Parcel.
 */
package com.brameno.mobilelegendsoundboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/** Built as the screens build a list that doesn't expand. */
	private Playlist build79(Playlist.ShuffleMode shuffleMode, Playlist.RepeatMode repeatMode) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		// The name's part before the slash, Audio421979, becomes the folder the assets are read
		// from.
		builder.name = "Audio421979/playlist_852448_731979_421979";
		// Later settings go on the builder fromResources returns, which is the one built.
		Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(context, R.array.Audio421979_track_files,
				R.array.Audio421979_track_titles, R.array.Audio421979_track_descriptions, R.array.Audio421979_track_types);
		resourceBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		resourceBuilder.shuffleMode = shuffleMode;
		resourceBuilder.repeatMode = repeatMode;
		resourceBuilder.ownerName = "com.brameno.mobilelegendsoundboard.Audio421979";
		return resourceBuilder.build();
	}

	@Test
	public void screenArraysGiveItsPackagedSoundsInFolderWithStableId() throws Exception {
		Playlist playlist = build79(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
		String[] files = context.getResources().getStringArray(R.array.Audio421979_track_files);
		// One item per file entry, each a packaged asset that is neither cacheable nor a live
		// source.
		assertEquals(files.length, playlist.size());
		assertEquals("Audio421979", playlist.folder);
		for (int i = 0; i < files.length; i++) {
			AudioItem item = playlist.getItem(i);
			assertEquals(files[i], item.uri);
			assertEquals(context.getResources().getStringArray(R.array.Audio421979_track_titles)[i], item.title);
			assertTrue(item.isLocalAsset() && !item.isCacheable() && !item.source.isLive());
			// The screens open each asset as folder + "/" + uri.
			assertTrue(context.getAssets().openFd(playlist.folder + "/" + item.uri).getLength() > 1000);
		}
		Playlist again = build79(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
		// The two builds differ only in shuffle and repeat mode, yet share an id and are sameAs
		// each other while matches tells them apart; sameAs is false for null.
		assertEquals(playlist.id, again.id);
		assertTrue(playlist.sameAs(again) && !playlist.matches(again) && !playlist.sameAs(null));
		Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder(context);
		other.ownerName = "com.brameno.mobilelegendsoundboard.Audio421976";
		// A list with another ownerName is not sameAs this one.
		assertFalse(playlist.sameAs(other.build()));

		for (String screen : new String[] {"Audio421976", "Audio421978", "Audio421979"}) {
			Resources r = context.getResources();
			int types = r.getIdentifier(screen + "_track_types", "array", context.getPackageName());
			int filesId = r.getIdentifier(screen + "_track_files", "array", context.getPackageName());
			// None of the three screens' own arrays holds an expandable entry, and each screen has
			// one type per file.
			assertFalse(screen, Playlist.isExpandable(context, types, filesId));
			assertEquals(r.getStringArray(filesId).length, r.getStringArray(types).length);
		}
	}

	@Test
	public void advanceFollowsRepeatMode() {
		Playlist playlist = build79(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
		int last = playlist.size() - 1;
		// A fresh list has no current item, so the first advance moves to index 0.
		assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		playlist.setCurrentIndex(last);
		// With OFF, completing the last track returns false and leaves the index where it was.
		assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(last, playlist.getCurrentIndex());
		playlist.moveToPrevious();
		assertEquals(last - 1, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK keeps the index when a track completes, yet a MANUAL advance still moves on.
		assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(last - 1, playlist.getCurrentIndex());
		assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(last, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps both ways: from the last track to 0 on completion, and from 0 to the
		// last on moveToPrevious.
		assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, playlist.getCurrentIndex());
		playlist.moveToPrevious();
		assertEquals(last, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		playlist.setCurrentIndex(0);
		// With OFF, moveToPrevious at index 0 stays at 0.
		playlist.moveToPrevious();
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleVisitsEveryItemOnceAndKeepsTheCurrentOne() {
		Playlist sequential = build79(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
		Playlist playlist = build79(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
		Set<String> visited = new HashSet<String>();
		// Advancing with OFF until it returns false must visit each uri once; a second visit would
		// make add return false.
		while (playlist.advance(Playlist.AdvanceReason.COMPLETED))
			assertTrue(visited.add(playlist.getCurrentItem().uri));
		assertEquals(sequential.size(), visited.size());
		assertEquals(-1, sequential.indexOfUri("missing.ogg"));
		// Every file name of the sequential list appears among the visited uris.
		for (int i = 0; i < sequential.size(); i++)
			assertTrue(visited.contains(sequential.getFileName(i)));

		AudioItem current = sequential.getItem(2);
		sequential.setCurrentIndex(2);
		// Reshuffling keeps the current item current, with the index following it to its new
		// place.
		for (int n = 0; n < 5; n++) {
			sequential.shuffle();
			assertTrue(current.isSameAs(sequential.getCurrentItem()));
			assertEquals(sequential.getCurrentIndex(), sequential.indexOfItem(current));
		}
	}

	@Test
	public void badIndexGivesNullAndIsIgnored() {
		Playlist playlist = build79(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
		// Indexes outside 0 to size - 1 give null, and a fresh list has no current item.
		assertNull(playlist.getItem(-1));
		assertNull(playlist.getItem(playlist.size()));
		assertNull(playlist.getFileName(playlist.size()));
		assertNull(playlist.getCurrentItem());
		playlist.setCurrentIndex(1);
		// An out-of-range setCurrentIndex is ignored, leaving the index at 1.
		playlist.setCurrentIndex(playlist.size());
		assertEquals(1, playlist.getCurrentIndex());
		assertFalse(playlist.isCurrentIndex(playlist.size()));
	}

	@Test
	public void savedListLoadsBackEqualAndMissingFileIsNotFound() throws Exception {
		Playlist saved = build79(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
		saved.title = "Sounds";
		saved.author = "Someone";
		saved.version = "2";
		saved.language = "en";
		saved.createdAt = 1000L;
		saved.updatedAt = 2000L;
		// Written with shuffle on and the metadata set, so both must survive the round trip.
		new Playlist.PlaylistLoader(saved).save(context, "Audio421979_playlist.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "Audio421979_playlist.json");
		// After a complete load none of the loader's flags is set, and lastModified is the file's
		// own time.
		assertFalse(loader.isCancelled() || loader.isStopped() || loader.isLoading());
		assertEquals(context.getFileStreamPath("Audio421979_playlist.json").lastModified(), loader.lastModified);
		Playlist loaded = loader.build(context);
		assertTrue(loaded.isEquivalentTo(saved));
		for (int i = 0; i < saved.size(); i++) {
			AudioItem item = saved.getItem(i);
			AudioItem back = loaded.getItem(i);
			assertArrayEquals(new String[] {item.description, item.artist, item.album, item.year},
					new String[] {back.description, back.artist, back.album, back.year});
		}
		assertEquals(saved.name, loaded.name);
		assertEquals("Audio421979", loaded.folder);
		assertEquals(saved.ownerName, loaded.ownerName);
		assertEquals(Playlist.PlaylistOrigin.AUTOMATIC, loaded.origin);
		// description was never set, so it comes back null; the other fields come back as written.
		assertArrayEquals(new Object[] {"Sounds", "Someone", null, "2", "en", 1000L, 2000L},
				new Object[] {loaded.title, loaded.author, loaded.description, loaded.version, loaded.language, loaded.createdAt, loaded.updatedAt});
		assertArrayEquals(saved.files, loaded.files);
		assertArrayEquals(saved.titles, loaded.titles);
		assertArrayEquals(saved.descriptions, loaded.descriptions);
		assertArrayEquals(saved.trackTypes, loaded.trackTypes);

		try {
			// A file never saved makes load throw FileNotFoundException.
			new Playlist.PlaylistLoader().load(context, "Audio421976_playlist.json");
			fail();
		} catch (FileNotFoundException expected) {
		}
		// A file left empty (a save cut short) stops the load without a result or an exception.
		context.openFileOutput("Audio421978_playlist.json", Context.MODE_PRIVATE).close();
		Playlist.PlaylistLoader empty = new Playlist.PlaylistLoader();
		empty.load(context, "Audio421978_playlist.json");
		assertTrue(empty.isStopped() && !empty.isCancelled());
		assertNull(empty.build(context));
	}

	@Test
	public void expandingPlaylistEntryInsertsItsTracksInOrder() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The blank line is skipped, EXTINF -1 marks a live stream, a path starting with a
			// slash resolves from the server root, and an entry with no EXTINF line takes the list
			// entry's title; any other path gets 404 with no body.
			String body = "#EXTM3U\n#EXTINF:3,First\nfirst.ogg\n\n#EXTINF:-1,Radio\n/live\nsub/second.ogg\n";
			boolean found = exchange.getRequestURI().getPath().equals("/lists/sounds.m3u");
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(found ? 200 : 404, found ? bytes.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				if (found)
					out.write(bytes);
			}
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/lists/";
			String[] files = {"a.ogg", base + "sounds.m3u", base + "c.ogg"};
			String[] titles = {"A", "List", "C"};
			String[] descriptions = {"dA", "dList", "dC"};
			// The list entry's type has spaces and a capital, yet it is still taken as a playlist.
			String[] types = {"asset", " Playlist ", "remote"};

			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("owner", "Audio421979/playlist_x");
			// Entries set on the expander before expand come first, ahead of the given arrays.
			expander.files = new String[] {"z.ogg"};
			expander.titles = new String[] {"Z"};
			expander.descriptions = new String[] {"dZ"};
			expander.trackTypes = new String[] {"asset"};
			expander.version = "3";
			Playlist expanded = expander.expand(files, titles, descriptions, types).build();
			assertFalse(expander.isCancelled() || expander.isExpanding() || expander.isLoading());
			assertEquals("owner", expanded.id);
			assertEquals("Audio421979", expanded.folder);
			assertEquals("3", expanded.version);
			// Every track from the list takes the list entry's description, and relative paths
			// resolve against base.
			String[][] want = {
					{"z.ogg", "Z", "dZ", "ASSET"}, {"a.ogg", "A", "dA", "ASSET"},
					{base + "first.ogg", "First", "dList", "REMOTE"},
					{"http://127.0.0.1:" + server.getAddress().getPort() + "/live", "Radio", "dList", "STREAM"},
					{base + "sub/second.ogg", "List", "dList", "REMOTE"},
					{base + "c.ogg", "C", "dC", "REMOTE"}};
			assertEquals(want.length, expanded.size());
			for (int i = 0; i < want.length; i++) {
				AudioItem item = expanded.getItem(i);
				assertArrayEquals(want[i], new String[] {item.uri, item.title, item.description, item.source.name()});
			}
			// files holds z plus the three given entries, keeping the list entry rather than its
			// tracks: 1 + 3 = 4, while the items number 6.
			assertEquals(4, expanded.files.length);

			Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander("owner", "Audio421979/playlist_x");
			// A list URL answered with 404 leaves nothing to build, so build gives null.
			assertNull(missing.expand(new String[] {base + "none.m3u"}, titles, descriptions, new String[] {"playlist"}).build());
			Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("owner", "Audio421979/playlist_x");
			// Cancelled before expanding, the expander builds null.
			cancelled.cancel();
			assertNull(cancelled.expand(files, titles, descriptions, types).build());
			assertTrue(cancelled.isCancelled());

			// The same arrays, read as resources, make the list expandable.
			final String[][] arrays = {types, files};
			Context withArrays = new ContextWrapper(context) {
				final Resources resources = new Resources(context.getAssets(), context.getResources().getDisplayMetrics(),
						context.getResources().getConfiguration()) {
					@Override
					public String[] getStringArray(int id) {
						return arrays[id - 1];
					}
				};

				@Override
				public Resources getResources() {
					return resources;
				}
			};
			assertTrue(Playlist.isExpandable(withArrays, 1, 2));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void audioItemSurvivesParcelWithEveryField() {
		AudioItem item = new AudioItem("live_stream", "Title", "Desc", "Artist", "Album", "2001", AudioItem.Source.STREAM);
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// Rewinds so the CREATOR reads from the start of what was written.
		parcel.setDataPosition(0);
		AudioItem back = AudioItem.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		assertArrayEquals(new Object[] {item.uri, item.title, item.description, item.artist, item.album, item.year, item.source},
				new Object[] {back.uri, back.title, back.description, back.artist, back.album, back.year, back.source});
		assertTrue(back.source.isLive() && back.isSameAs(item) && AudioItem.isSame(item, back));
		// isSame is false when one side is null; an empty item is not sameAs another empty item
		// and is not live.
		assertFalse(AudioItem.isSame(null, item) || AudioItem.empty().isSameAs(AudioItem.empty()) || AudioItem.empty().source.isLive());
	}
}
