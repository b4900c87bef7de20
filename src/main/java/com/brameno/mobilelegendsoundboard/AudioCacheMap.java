/*
 * Tracks, for each audio URL, the downloaded file name, whether it is cached, a state and a
 * progress, and persists that table as a versioned binary file in app-private storage. load and
 * save stream the same field order, and merge folds a newer map in and deletes the files it
 * replaces. The setters update single entries, while generateFileName and getFilePath map URLs to
 * files in the external cache directory. Readers get copies of entries, so no caller holds a
 * reference into the table.
 */
package com.brameno.mobilelegendsoundboard;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The URL to CacheItem table of one cache file. AudioCacheLoader fills it, AudioCacheSaver and
 * AudioCacheUpdater write it, and AudioCacheService changes it on the main thread while those
 * services read it on their worker threads, so every access to the table holds this map's lock.
 * Listeners are called after the lock is released.
 */
public class AudioCacheMap {

    /**
     * Called once for each file that merge removes, with the entry's URL, the file's full path and
     * whether File.delete succeeded.
     */
    public interface DeleteCallback {
        void onFileDeleted(String fileName, String filePath, boolean success);
    }

    /**
     * Marker for "no map", compared by identity; it is never used as a live map.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Written first in every file, and load rejects any other value, so a change to the record
     * layout needs a new number.
     */
    private static final int FORMAT_VERSION = 1;

    /**
     * Both listeners are volatile because they are set on one thread and read on workers. Each use
     * reads the field once into a local, so a null set in between cannot slip past the check.
     */
    volatile StatusListener statusListener;
    volatile DeleteCallback deleteCallback;

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Adds the items saved in the app-private file to this map. Throws FileNotFoundException when
     * there is no such file. Stops early, leaving the map partly filled, once the token is
     * cancelled. No listener is told.
     */
    public void load(Context context, String file, CancelToken token) throws IOException {
        // openFileInput throws FileNotFoundException for a missing file, which AudioCacheUpdater
        // treats as an empty map.
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(file)));
        try {
            if (in.readInt() != FORMAT_VERSION) {
                throw new IOException("Unknown cache file format in " + file);
            }
            // Records hold url, file, cached, state name and progress, in that order. Each record
            // is read whole before it is added, so an EOFException from a truncated file leaves
            // only complete records in the map.
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                if (token.isCancelled()) {
                    return;
                }
                CacheItem item = new CacheItem();
                item.url = in.readUTF();
                item.file = in.readUTF();
                item.cached = in.readBoolean();
                try {
                    // The state is stored by enum name, so renaming a CacheState constant makes
                    // older files fail here with an IOException.
                    item.state = CacheItem.CacheState.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException("Unknown cache state in " + file, e);
                }
                item.progress = in.readInt();
                // The lock is taken per item rather than for the whole load, so readers on other
                // threads are not blocked while the file is read.
                synchronized (this) {
                    items.put(item.url, item);
                }
            }
        } finally {
            in.close();
        }
    }

    /**
     * Writes a snapshot of this map to the app-private file, through a temporary file that
     * replaces it only when complete. A cancelled save leaves the old file as it was.
     */
    public void save(Context context, String file, CancelToken token) throws IOException {
        // The copy is taken under the lock and written without it, so a slow disk does not stall
        // callers that change the map.
        List<CacheItem> snapshot = snapshot();
        String tempName = file + ".tmp";
        File temp = context.getFileStreamPath(tempName);
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(tempName, Context.MODE_PRIVATE)));
        boolean written = false;
        try {
            out.writeInt(FORMAT_VERSION);
            out.writeInt(snapshot.size());
            for (CacheItem item : snapshot) {
                if (token.isCancelled()) {
                    break;
                }
                out.writeUTF(item.url);
                out.writeUTF(item.file);
                out.writeBoolean(item.cached);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
            // Closing here flushes the buffer so that write errors surface inside the try. written
            // becomes true only after a full, uncancelled write.
            out.close();
            written = !token.isCancelled();
        } finally {
            // On cancel or on an exception, the half-written temporary file is closed and deleted,
            // and the real file is left untouched.
            if (!written) {
                try {
                    out.close();
                } catch (IOException e) {
                    // The temporary file is dropped anyway
                }
                temp.delete();
            }
        }
        // On Android, renameTo replaces an existing target, so the cache file is either the old
        // complete file or the new one.
        if (written && !temp.renameTo(context.getFileStreamPath(file))) {
            temp.delete();
            throw new IOException("Unable to replace " + file);
        }
    }

    /**
     * Folds the items of other, which are the newer ones, into this map: an item of other
     * replaces this map's item for the same URL, except that an item with no file yet keeps this
     * map's file and cached flag. When other holds a cached download in another file, this map's
     * file for that URL is superseded and deleted, and the delete callback is told.
     */
    public void merge(AudioCacheMap other) {
        // Merging a map into itself would only rewrite its own entries, so that case returns at
        // once, as does null.
        if (other == null || other == this) {
            return;
        }
        List<CacheItem> newer = other.snapshot();
        List<CacheItem> superseded = new ArrayList<CacheItem>();
        synchronized (this) {
            for (CacheItem item : newer) {
                CacheItem mine = items.get(item.url);
                // Example for one URL: if mine has file "a.mp3" and is cached, a newer item with
                // file "" keeps a.mp3 and the flag and takes only state and progress. A newer
                // cached item with file "b.mp3" replaces mine, and a.mp3 is queued for deletion.
                if (mine == null || item.file.length() > 0) {
                    if (mine != null && item.cached && mine.file.length() > 0 && !mine.file.equals(item.file)) {
                        superseded.add(mine);
                    }
                    items.put(item.url, item);
                } else {
                    mine.state = item.state;
                    mine.progress = item.progress;
                }
            }
        }
        // Files are deleted and the callback is called after the lock is released, so disk work
        // and listener code never run while other threads wait on the map.
        for (CacheItem old : superseded) {
            File file = new File(getDirectory(), old.file);
            if (file.exists()) {
                boolean success = file.delete();
                DeleteCallback callback = deleteCallback;
                if (callback != null) {
                    callback.onFileDeleted(old.url, file.getAbsolutePath(), success);
                }
            }
        }
    }

    /**
     * Adds the URL if it is not in the map yet, then tells the status listener.
     */
    public void setStatus(String url, CacheItem.CacheState state) {
        synchronized (this) {
            // obtain adds a missing URL, so setting a status also creates the entry. The listener
            // is then called outside the lock.
            obtain(url).state = state;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, state);
        }
    }

    public synchronized CacheItem.CacheState getStatus(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * Adds the URL if it is not in the map yet.
     */
    public synchronized void setDownloaded(String url, boolean cached) {
        obtain(url).cached = cached;
    }

    /**
     * Only a URL already in the map keeps a progress.
     */
    public synchronized void setProgress(String url, int progress) {
        CacheItem item = items.get(url);
        if (item != null) {
            item.progress = progress;
        }
    }

    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.cached;
    }

    public synchronized boolean contains(String url) {
        return items.containsKey(url);
    }

    /**
     * A copy of the item, which keeps its values when the map changes; CacheItem.empty() for a
     * URL not in the map.
     */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    /**
     * The full path of the file downloaded for a URL in the map. A key with no '/' is a file name
     * in the cache directory, as the screens pass CacheItem.file (a packaged sound's key has no
     * '/' either, but only URLs are downloaded). Gives "" when there is no file.
     */
    public String getFilePath(String key) {
        String name = null;
        if (key != null && key.indexOf('/') < 0) {
            name = key;
        } else if (key != null) {
            synchronized (this) {
                CacheItem item = items.get(key);
                if (item != null) {
                    name = item.file;
                }
            }
        }
        if (name == null || name.length() == 0) {
            return "";
        }
        return getDirectory() + "/" + name;
    }

    /**
     * The directory downloads are stored in: the app's cache directory on external storage.
     */
    public String getDirectory() {
        // The path is built under external storage on each call, and nothing here creates the
        // directory.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.brameno.mobilelegendsoundboard/cache/audio").getAbsolutePath();
    }

    /**
     * A file name not yet used in the cache directory, made from the URL's last path segment so
     * it keeps its extension: "clip.mp3", or "clip-1.mp3" when that is taken.
     */
    public String generateFileName(String url) {
        String segment = url != null ? Uri.parse(url).getLastPathSegment() : null;
        // Characters other than letters, digits, dot, underscore and hyphen become '_', and
        // leading dots are removed. For example, "My Clip!.mp3" becomes "My_Clip_.mp3" and ".mp3"
        // becomes "mp3".
        String name = segment != null ? segment.replaceAll("[^A-Za-z0-9._-]", "_").replaceAll("^\\.+", "") : "";
        if (name.length() == 0) {
            name = "audio";
        }
        String base = name;
        String extension = "";
        int dot = name.lastIndexOf('.');
        // A dot at position 0, or an extension longer than 10 characters counting the dot, stays
        // part of the base. For example, "archive.verylongsuffix" (dot at 7, length 22) is not
        // split.
        if (dot > 0 && name.length() - dot <= 10) {
            base = name.substring(0, dot);
            extension = name.substring(dot);
        }
        // Stay well inside the file system's limit on name length
        if (base.length() > 100) {
            base = base.substring(0, 100);
        }
        String directory = getDirectory();
        String candidate = base + extension;
        // The name must be free both on disk and among other URLs' entries, since an entry may
        // name a file that is not downloaded yet. n counts up until both checks pass, giving
        // "clip-1.mp3", "clip-2.mp3" and so on.
        for (int n = 1; new File(directory, candidate).exists() || isFileNameTaken(candidate, url); n++) {
            candidate = base + "-" + n + extension;
        }
        return candidate;
    }

    /**
     * Adds the URL if it is not in the map yet.
     */
    public synchronized void setFileName(String url, String name) {
        obtain(url).file = name;
    }

    /**
     * The URL's own entry is skipped, so a URL can get back the name it already holds unless that
     * file exists on disk.
     */
    private synchronized boolean isFileNameTaken(String name, String url) {
        for (CacheItem item : items.values()) {
            if (name.equals(item.file) && !item.url.equals(url)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Must be called with the lock held, and every caller is synchronized.
     */
    private CacheItem obtain(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            item.url = url;
            items.put(url, item);
        }
        return item;
    }

    /**
     * Entries are copied, so save and merge iterate over values that later setters cannot change.
     */
    private synchronized List<CacheItem> snapshot() {
        List<CacheItem> copy = new ArrayList<CacheItem>(items.size());
        for (CacheItem item : items.values()) {
            copy.add(new CacheItem(item));
        }
        return copy;
    }
}
