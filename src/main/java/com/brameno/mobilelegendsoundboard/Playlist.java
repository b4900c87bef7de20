/*
 * Holds a screen's tracks and the selection that the player and the list view share. A Playlist
 * keeps its items and current index behind synchronized methods, and its modes and playback state
 * in volatile fields. PlaylistBuilder fills a playlist from resource arrays on the UI thread.
 * PlaylistExpander fetches remote .m3u lists on a worker thread and puts their tracks in place of
 * the list entries. PlaylistLoader stores a playlist as JSON and reads it back. Both the builder
 * and the expander keep the source arrays on the playlist, so a saved or reloaded list still has
 * the entries it was built from.
 */
package com.brameno.mobilelegendsoundboard;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of AudioItems with a current index, shuffle and repeat modes and the playback
 * state. One instance is shared by a screen, its PlaylistAdapter and AudioService. The item
 * methods are synchronized, because a background task reads the list while the UI may shuffle it
 * or move the current index.
 */
public class Playlist {

	/**
	 * Any mode other than OFF wraps past either end of the list. ONE_TRACK differs from ALL_TRACKS
	 * only when a track completes, in which case the same track stays selected.
	 */
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/**
	 * SHUFFLE does not pick tracks at random during play. shuffle() reorders the items themselves,
	 * and advance() then walks that order.
	 */
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** How the playlist was made. AUTOMATIC: built from a screen's resource arrays. */
	public enum PlaylistOrigin { AUTOMATIC }

	/**
	 * Why the selection moves on. MANUAL: Next was pressed. COMPLETED: the current track played to
	 * its end; only then does ONE_TRACK keep the same track.
	 */
	public enum AdvanceReason { MANUAL, COMPLETED }

	/** Stable id: derived from the owner's name, so every build of one screen's list has the same id. */
	public String id;
	/** The builder's name, e.g. "Audio421979/playlist_852448_731979_421979". */
	public String name;
	/** The asset folder an item's uri is relative to: the directory part of name. */
	public String folder;
	/**
	 * PlaylistBuilder also uses this value as the id.
	 */
	public String ownerName;
	public PlaylistOrigin origin;
	/**
	 * These fields are volatile so that a thread reading them without the lock sees the latest
	 * write; the adapter reads playbackState on every bind.
	 */
	public volatile RepeatMode repeatMode = RepeatMode.OFF;
	public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	/** The entries the list was built from, parallel arrays as in R.array.*_track_*. */
	public String[] files = new String[0];
	public String[] titles = new String[0];
	public String[] descriptions = new String[0];
	public String[] trackTypes = new String[0];

	/**
	 * The builder leaves these descriptive fields unset. The loader and the expander carry them
	 * over.
	 */
	public String title;
	public String author;
	public String description;
	public String version;
	public String language;
	public long createdAt;
	public long updatedAt;

	/**
	 * The constructor copies the caller's list, so later changes to that list don't reach the
	 * playlist. The order changes only in shuffle().
	 */
	private final List<AudioItem> items;
	/**
	 * This index is either -1 or a valid index. setCurrentIndex ignores bad values, and the move
	 * methods only step within the list.
	 */
	private int currentIndex = -1;
	private final Random random = new Random();

	/**
	 * folder is derived from name here. The loader overwrites it afterwards with the stored value.
	 */
	Playlist(String id, String name, List<AudioItem> items) {
		this.id = id;
		this.name = name;
		this.folder = folderOf(name);
		this.items = new ArrayList<AudioItem>(items);
	}

	/** "Audio421979/playlist_..." gives "Audio421979"; a name without a folder gives null. */
	static String folderOf(String name) {
		// A leading slash gives a slash index of 0, so a name such as "/x" yields null, the same
		// as a name without a slash.
		int slash = (name != null) ? name.lastIndexOf('/') : -1;
		return (slash > 0) ? name.substring(0, slash) : null;
	}

	/** The same playlist: equal ids. False for null. */
	public boolean sameAs(Playlist o) {
		// A null id matches nothing, not even another playlist whose id is also null.
		return (o != null) && (id != null) && id.equals(o.id);
	}

	/** The very same object. */
	public boolean matches(Object o) {
		return this == o;
	}

	/** The same object, or the same playlist with the same items in the same order. */
	public boolean isEquivalentTo(Playlist o) {
		if (o == this)
			return true;
		if (!sameAs(o))
			return false;
		// Each snapshot takes only its own playlist's lock, so a comparison never holds two locks
		// at once. Two threads comparing a with b and b with a therefore can't block each other.
		List<AudioItem> mine = snapshot();
		List<AudioItem> theirs = o.snapshot();
		if (mine.size() != theirs.size())
			return false;
		for (int i = 0; i < mine.size(); i++) {
			if (!AudioItem.isSame(mine.get(i), theirs.get(i)))
				return false;
		}
		return true;
	}

	/**
	 * Copies the items under the lock so callers can iterate the copy without holding it.
	 */
	private synchronized List<AudioItem> snapshot() {
		return new ArrayList<AudioItem>(items);
	}

	public synchronized int size() {
		return items.size();
	}

	/** The item at i, or null for an invalid index. */
	public synchronized AudioItem getItem(int i) {
		return isValidIndex(i) ? items.get(i) : null;
	}

	public synchronized boolean isValidIndex(int i) {
		return (i >= 0) && (i < items.size());
	}

	/** -1 when no item is selected. */
	public synchronized int getCurrentIndex() {
		return currentIndex;
	}

	/** An invalid index is ignored. */
	public synchronized void setCurrentIndex(int i) {
		if (isValidIndex(i))
			currentIndex = i;
	}

	public synchronized boolean isCurrentIndex(int i) {
		return isValidIndex(i) && (i == currentIndex);
	}

	public synchronized AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** One item back. Before the first item it wraps to the last while repeat is on, else stays on the first. */
	public synchronized void moveToPrevious() {
		// On an empty list the index stays -1.
		if (items.isEmpty())
			return;
		// With 3 items and index 0, repeat ALL_TRACKS selects index 2 while OFF stays on 0. With
		// nothing selected (-1) it selects the last item, or the first when repeat is OFF.
		if (currentIndex > 0)
			currentIndex--;
		else
			currentIndex = (repeatMode != RepeatMode.OFF) ? items.size() - 1 : 0;
	}

	/**
	 * Moves the selection to the next item in the list's order (shuffle() has made that order
	 * random in SHUFFLE mode). With nothing selected it selects the first item. ONE_TRACK keeps a
	 * COMPLETED track selected. At the end of the list OFF stops, and any repeat mode wraps to
	 * the first item.
	 *
	 * @return true when an item is selected to play next, false at the end or for an empty list.
	 */
	public synchronized boolean advance(AdvanceReason reason) {
		// Example with 3 items and index 2: OFF returns false and keeps index 2. ALL_TRACKS sets
		// index 0. ONE_TRACK keeps 2 for COMPLETED and wraps to 0 for MANUAL.
		if (items.isEmpty())
			return false;
		// Nothing is selected yet (index -1). Any reason and any mode then start at the first
		// item.
		if (!isValidIndex(currentIndex)) {
			currentIndex = 0;
			return true;
		}
		if ((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK))
			return true;
		if (currentIndex + 1 < items.size()) {
			currentIndex++;
			return true;
		}
		if (repeatMode == RepeatMode.OFF)
			return false;
		currentIndex = 0;
		return true;
	}

	/** Puts the items in a random order, the one the list shows. The current item stays current. */
	public synchronized void shuffle() {
		// The current item is saved before the reorder and looked up afterwards, so the selection
		// follows the item rather than its old position. With nothing selected the index stays -1.
		AudioItem current = getItem(currentIndex);
		// The list is shuffled in place, so getItem and the adapter's rows show the new order at
		// once.
		Collections.shuffle(items, random);
		if (current != null)
			currentIndex = items.indexOf(current);
	}

	/** The uri of item i (also its cache key), or null for an invalid index. */
	public synchronized String getFileName(int i) {
		AudioItem item = getItem(i);
		return (item != null) ? item.uri : null;
	}

	/**
	 * Returns the first item that AudioItem.isSame accepts, or -1 when none does.
	 */
	public synchronized int indexOfItem(AudioItem a) {
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.isSame(items.get(i), a))
				return i;
		}
		return -1;
	}

	/**
	 * Returns the first item whose uri is exactly equal. A null uri finds nothing.
	 */
	public synchronized int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri.equals(uri))
				return i;
		}
		return -1;
	}

	/**
	 * True when some entry of the two parallel arrays is of the playlist kind, whose tracks are
	 * read when the list is expanded. Reads only the two arrays, so it is cheap on the main thread.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);
		// The loop is driven by the types array. A files array that is shorter, or missing
		// entries, is read as "" through entry().
		for (int i = 0; i < types.length; i++) {
			if (AudioItem.Source.parse(types[i], entry(files, i)) == AudioItem.Source.PLAYLIST)
				return true;
		}
		return false;
	}

	/**
	 * Called by the screens just before they compare the service's playlist with a new one. There
	 * is nothing to prepare: the comparisons read synchronized state.
	 */
	public static void prepare() {
	}

	private static String entry(String[] array, int i) {
		// An index past the end, or a null array, gives "". This lets parallel arrays of unequal
		// length be read without index errors.
		return ((array != null) && (i < array.length)) ? array[i] : "";
	}

	private static String[] orEmpty(String[] array) {
		return (array != null) ? array : new String[0];
	}

	private static AudioItem plainItem(String file, String title, String description, String type) {
		// Resource entries carry no artist, album or year, so those are blank. The item's source
		// comes from its type string together with the file.
		return new AudioItem(file, title, description, "", "", "", AudioItem.Source.parse(type, file));
	}

	/**
	 * Builds a playlist on the UI thread: either the shell handed to a manager to expand (name,
	 * origin, modes, owner) or, when the list does not expand, filled from the resource arrays.
	 */
	public static class PlaylistBuilder {
		public String name;
		public PlaylistOrigin origin;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		/** Class name of the owning screen; the playlist's id is made from it. */
		public String ownerName;

		private String[] files = new String[0];
		private String[] titles = new String[0];
		private String[] descriptions = new String[0];
		private String[] trackTypes = new String[0];
		private final List<AudioItem> items = new ArrayList<AudioItem>();

		/**
		 * The context is not used.
		 */
		public PlaylistBuilder(Context context) {
		}

		/** Adds one item for each entry of the four parallel arrays. Returns this builder. */
		public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			Resources resources = context.getResources();
			// The number of items follows the files array alone. With 5 files and 3 titles, items
			// 3 and 4 get "" as their title. Extra titles or types beyond the files are ignored.
			files = resources.getStringArray(filesResId);
			titles = resources.getStringArray(titlesResId);
			descriptions = resources.getStringArray(descriptionsResId);
			trackTypes = resources.getStringArray(typesResId);
			for (int i = 0; i < files.length; i++)
				items.add(plainItem(files[i], entry(titles, i), entry(descriptions, i), entry(trackTypes, i)));
			return this;
		}

		/** A SHUFFLE list starts in a random order. */
		public Playlist build() {
			// ownerName is passed as the id, so every build for the same screen gets the same id
			// and sameAs() treats them as one playlist.
			Playlist playlist = new Playlist(ownerName, name, items);
			playlist.ownerName = ownerName;
			playlist.origin = origin;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			// The arrays are assigned as they are, not copied.
			playlist.files = files;
			playlist.titles = titles;
			playlist.descriptions = descriptions;
			playlist.trackTypes = trackTypes;
			// The shuffle runs once the modes are set. Nothing is selected yet, so there is no
			// current item to keep.
			if (shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
			return playlist;
		}
	}

	/**
	 * Reads (LOAD) and writes (SAVE) a playlist as JSON in the app's private files, on a manager's
	 * worker thread. The main thread may set cancelReason to CANCELLED at any time.
	 */
	public static class PlaylistLoader {

		/** Why a load or save ended early. EMPTY_FILE: the file had nothing in it (isStopped). */
		public enum CancelReason { CANCELLED, EMPTY_FILE }

		/**
		 * The main thread sets this and the worker reads it between chunks. It is volatile so that
		 * the worker sees the change.
		 */
		public volatile CancelReason cancelReason;
		/** When the loaded file was last written, in ms since the epoch. */
		public long lastModified;

		private final Playlist toSave;
		/**
		 * This stays null on cancel, on an empty file and on a parse error. build() returns it as
		 * it is.
		 */
		private Playlist loaded;
		/**
		 * These flags are volatile so that other threads can poll them while the worker runs.
		 */
		private volatile boolean loading;
		private volatile boolean saving;

		/** For LOAD. */
		public PlaylistLoader() {
			this(null);
		}

		/** For SAVE. */
		public PlaylistLoader(Playlist playlist) {
			toSave = playlist;
		}

		public boolean isCancelled() {
			return cancelReason == CancelReason.CANCELLED;
		}

		/** The load ended with no playlist and no exception. */
		public boolean isStopped() {
			return cancelReason == CancelReason.EMPTY_FILE;
		}

		public boolean isLoading() {
			return loading;
		}

		public boolean isSaving() {
			return saving;
		}

		/**
		 * Reads the file. Throws FileNotFoundException when it is missing and another IOException
		 * when it can't be read or parsed. Returns quietly when cancelled.
		 */
		public void load(Context context, String filename) throws IOException {
			loading = true;
			try {
				// The File is used only to read lastModified. The data itself is read through
				// openFileInput.
				File file = context.getFileStreamPath(filename);
				FileInputStream in = context.openFileInput(filename);
				StringBuilder text = new StringBuilder();
				try {
					Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
					char[] buffer = new char[8192];
					int n;
					while ((n = reader.read(buffer)) != -1) {
						// Cancellation is checked after each chunk of up to 8192 chars. Returning
						// here still closes the stream and clears loading through the finally
						// blocks.
						if (isCancelled())
							return;
						text.append(buffer, 0, n);
					}
				}
				finally {
					in.close();
				}
				if (isCancelled())
					return;
				// A file holding only whitespace also counts as empty. It ends with EMPTY_FILE and
				// no playlist, and no exception is thrown.
				if (text.toString().trim().length() == 0) {
					cancelReason = CancelReason.EMPTY_FILE;
					return;
				}
				lastModified = file.lastModified();
				// Bad JSON, or a required key that is missing, throws JSONException. The catch
				// below turns it into an IOException.
				loaded = fromJson(new JSONObject(text.toString()));
			}
			catch (JSONException e) {
				throw new IOException("Playlist file " + filename + " is not a playlist", e);
			}
			finally {
				// loading is cleared on every path: success, cancel, empty file and any exception.
				loading = false;
			}
		}

		/** The playlist load() read, or null if it read none. */
		public Playlist build(Context context) {
			return loaded;
		}

		/** Writes the playlist given to the constructor. A cancelled save throws InterruptedIOException. */
		public void save(Context context, String filename) throws IOException {
			saving = true;
			try {
				// Cancellation is checked only before writing starts. Once the write has begun, it
				// runs to the end.
				if (isCancelled())
					throw new InterruptedIOException("Saving " + filename + " was cancelled");
				// The whole JSON text is built before the file is opened. A failing conversion
				// therefore never truncates the file already stored.
				byte[] bytes = toJson(toSave).toString().getBytes(StandardCharsets.UTF_8);
				// MODE_PRIVATE replaces any content the file already has.
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(bytes);
				}
				finally {
					out.close();
				}
			}
			catch (JSONException e) {
				throw new IOException("Playlist " + filename + " can't be written", e);
			}
			finally {
				saving = false;
			}
		}

		private static JSONObject toJson(Playlist p) throws JSONException {
			JSONObject o = new JSONObject();
			// Android's JSONObject.put with a null value leaves the key out. string() reads a
			// missing key back as null, so null fields round-trip as null.
			o.put("id", p.id);
			o.put("name", p.name);
			o.put("folder", p.folder);
			o.put("ownerName", p.ownerName);
			o.put("origin", (p.origin != null) ? p.origin.name() : null);
			o.put("title", p.title);
			o.put("author", p.author);
			o.put("description", p.description);
			o.put("version", p.version);
			o.put("language", p.language);
			o.put("createdAt", p.createdAt);
			o.put("updatedAt", p.updatedAt);
			// The source arrays are saved alongside the items, and orEmpty turns a null array into
			// [].
			o.put("files", new JSONArray(java.util.Arrays.asList(orEmpty(p.files))));
			o.put("titles", new JSONArray(java.util.Arrays.asList(orEmpty(p.titles))));
			o.put("descriptions", new JSONArray(java.util.Arrays.asList(orEmpty(p.descriptions))));
			o.put("trackTypes", new JSONArray(java.util.Arrays.asList(orEmpty(p.trackTypes))));
			JSONArray items = new JSONArray();
			// The items come from a snapshot, so the playlist's lock is not held while the JSON is
			// built.
			for (AudioItem item : p.snapshot()) {
				JSONObject i = new JSONObject();
				i.put("uri", item.uri);
				i.put("title", item.title);
				i.put("description", item.description);
				i.put("artist", item.artist);
				i.put("album", item.album);
				i.put("year", item.year);
				// The source is stored by enum name and read back with valueOf. Renaming a Source
				// constant would stop earlier files from loading.
				i.put("source", item.source.name());
				items.put(i);
			}
			o.put("items", items);
			return o;
		}

		/**
		 * Every item field, the four arrays and both timestamps are required here. The header
		 * strings are optional through string().
		 */
		private static Playlist fromJson(JSONObject o) throws JSONException {
			List<AudioItem> items = new ArrayList<AudioItem>();
			JSONArray a = o.getJSONArray("items");
			for (int k = 0; k < a.length(); k++) {
				JSONObject i = a.getJSONObject(k);
				items.add(new AudioItem(i.getString("uri"), i.getString("title"), i.getString("description"),
						i.getString("artist"), i.getString("album"), i.getString("year"),
						AudioItem.Source.valueOf(i.getString("source"))));
			}
			Playlist p = new Playlist(string(o, "id"), string(o, "name"), items);
			// The stored folder replaces the one the constructor derived from name, even when the
			// stored one is null.
			p.folder = string(o, "folder");
			p.ownerName = string(o, "ownerName");
			String origin = string(o, "origin");
			// A missing origin loads as null. An unknown origin name makes valueOf throw.
			p.origin = (origin != null) ? PlaylistOrigin.valueOf(origin) : null;
			p.title = string(o, "title");
			p.author = string(o, "author");
			p.description = string(o, "description");
			p.version = string(o, "version");
			p.language = string(o, "language");
			p.createdAt = o.getLong("createdAt");
			p.updatedAt = o.getLong("updatedAt");
			p.files = strings(o.getJSONArray("files"));
			p.titles = strings(o.getJSONArray("titles"));
			p.descriptions = strings(o.getJSONArray("descriptions"));
			p.trackTypes = strings(o.getJSONArray("trackTypes"));
			return p;
		}

		private static String string(JSONObject o, String key) throws JSONException {
			// isNull is true both for a missing key and for a JSON null, so either one gives null.
			return o.isNull(key) ? null : o.getString(key);
		}

		private static String[] strings(JSONArray a) throws JSONException {
			// Each element is read with getString, which converts non-string values to text.
			String[] result = new String[a.length()];
			for (int k = 0; k < result.length; k++)
				result[k] = a.getString(k);
			return result;
		}
	}

	/**
	 * Builds an expanded playlist on a manager's worker thread: each entry of the playlist kind is
	 * replaced by the tracks its .m3u list (at an http or https URL) names, every other entry is
	 * copied as it is. The main thread may cancel it at any time.
	 */
	public static class PlaylistExpander {
		/**
		 * Both connecting and each read may take up to 15000 ms before the connection gives up.
		 */
		private static final int TIMEOUT_MS = 15000;

		public final String id;
		public final String name;
		/** Entries already present; expand() adds the new ones to them. */
		public String[] files = new String[0];
		public String[] titles = new String[0];
		public String[] descriptions = new String[0];
		public String[] trackTypes = new String[0];
		public String title;
		public String author;
		public String description;
		public String version;
		public String language;
		public long createdAt;
		public long updatedAt;

		/**
		 * The main thread sets this. It is checked before each entry and before each line of a
		 * list.
		 */
		private volatile boolean cancelled;
		private volatile boolean loading;
		private volatile boolean expanding;
		/**
		 * Stays null until an expand() finishes without being cancelled. build() depends on that.
		 */
		private List<AudioItem> items;

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/** True while an .m3u list is being read. */
		public boolean isLoading() {
			return loading;
		}

		public boolean isExpanding() {
			return expanding;
		}

		/**
		 * Appends the given entries to the existing ones and expands them all, in order. Returns
		 * this; build() then gives the result, or null when a list could not be read.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			expanding = true;
			try {
				// The files arrays decide the lengths; the other arrays are padded or cut to them.
				// Example: 2 existing files with 1 title, plus 3 new files, gives 5 entries in
				// every array, and titles[1] becomes "".
				int existing = orEmpty(this.files).length;
				int added = orEmpty(files).length;
				this.files = join(this.files, existing, files, added);
				this.titles = join(this.titles, existing, titles, added);
				this.descriptions = join(this.descriptions, existing, descriptions, added);
				this.trackTypes = join(this.trackTypes, existing, trackTypes, added);
				List<AudioItem> result = new ArrayList<AudioItem>();
				// Entries are handled in order, so the tracks of a list take that entry's place
				// among the others.
				for (int i = 0; i < this.files.length; i++) {
					// A cancel between entries returns at once and leaves items as it was.
					if (cancelled)
						return this;
					String file = this.files[i];
					// readList does network I/O on this thread, so expand() must not run on the
					// main thread.
					if (AudioItem.Source.parse(this.trackTypes[i], file) == AudioItem.Source.PLAYLIST) {
						loading = true;
						try {
							readList(file, this.titles[i], this.descriptions[i], result);
						}
						finally {
							loading = false;
						}
					}
					else {
						result.add(plainItem(file, this.titles[i], this.descriptions[i], this.trackTypes[i]));
					}
				}
				// A cancel that happened during a list read discards the partial result.
				if (!cancelled)
					items = result;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			finally {
				expanding = false;
			}
			return this;
		}

		/** The expanded playlist with this id and name and the carried-over fields; null if expand() did not finish. */
		public Playlist build() {
			if (items == null)
				return null;
			// Origin, owner name and modes are not carried over. folder comes from name through
			// the constructor.
			Playlist playlist = new Playlist(id, name, items);
			playlist.files = files;
			playlist.titles = titles;
			playlist.descriptions = descriptions;
			playlist.trackTypes = trackTypes;
			playlist.title = title;
			playlist.author = author;
			playlist.description = description;
			playlist.version = version;
			playlist.language = language;
			playlist.createdAt = createdAt;
			playlist.updatedAt = updatedAt;
			return playlist;
		}

		/**
		 * Adds the tracks of the .m3u list at url. "#EXTINF:duration,title" gives the next track's
		 * title (else the entry's title), and a negative duration marks a live stream. Relative
		 * entries are taken relative to the list's URL.
		 */
		private void readList(String url, String entryTitle, String entryDescription, List<AudioItem> out) throws IOException {
			if (!AudioItem.Source.isUrl(url))
				throw new IOException("Only an http or https .m3u list can be expanded: " + url);
			// The trimmed url is used both for the request and as the base for resolving relative
			// entries.
			URL base = new URL(url.trim());
			HttpURLConnection connection = (HttpURLConnection) base.openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			try {
				// Any status other than 200 aborts the list.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
				String trackTitle = null;
				boolean live = false;
				String line;
				// A cancel stops reading after the current line. expand() then throws away what
				// was collected.
				while (!cancelled && ((line = reader.readLine()) != null)) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						String info = line.substring("#EXTINF:".length());
						int comma = info.indexOf(',');
						// "#EXTINF:-1,Radio" gives live=true and the title "Radio". "#EXTINF:123"
						// has no comma, so the title is null and the entry's title is used
						// instead.
						live = info.trim().startsWith("-");
						trackTitle = (comma >= 0) ? info.substring(comma + 1).trim() : null;
					}
					else if ((line.length() > 0) && !line.startsWith("#")) {
						String uri = new URL(base, line).toString();
						String t = ((trackTitle != null) && (trackTitle.length() > 0)) ? trackTitle : entryTitle;
						out.add(new AudioItem(uri, t, entryDescription, "", "", "",
								live ? AudioItem.Source.STREAM : AudioItem.Source.REMOTE));
						// Both values are reset so that an #EXTINF line applies only to the next
						// track line.
						trackTitle = null;
						live = false;
					}
				}
			}
			finally {
				// disconnect runs on every path, including a bad status and a cancel.
				connection.disconnect();
			}
		}

		/** The existing entries and the new ones, each padded with "" or cut to its files' length. */
		private static String[] join(String[] a, int aLength, String[] b, int bLength) {
			// Example: a=["x"] with aLength 2 and b=null with bLength 1 gives ["x","",""].
			String[] result = new String[aLength + bLength];
			for (int i = 0; i < aLength; i++)
				result[i] = entry(a, i);
			for (int i = 0; i < bLength; i++)
				result[aLength + i] = entry(b, i);
			return result;
		}
	}
}
