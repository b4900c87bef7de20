/*
 * A mutable record of one URL's download: the cache file name, whether the file is cached, its
 * CacheState and its progress. The package-private copy constructor copies all five fields, and
 * the copies that AudioCacheMap hands out are made with it.
 */
package com.brameno.mobilelegendsoundboard;

/**
 * One record of the download cache: what is known about the track at url. AudioCacheMap hands
 * out copies, so a fetched item keeps its values when the map changes later.
 */
public class CacheItem {

    public enum CacheState {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    public String url = "";
    /** Name of the downloaded file in the cache directory; "" until one is chosen. */
    public String file = "";
    public boolean cached;
    public CacheState state = CacheState.NONE;
    public int progress;

    public CacheItem() {
    }

    /**
     * Copies every field; a new field must be added here too, or copies will lose it.
     */
    CacheItem(CacheItem other) {
        url = other.url;
        file = other.file;
        cached = other.cached;
        state = other.state;
        progress = other.progress;
    }

    /**
     * A new item that is not cached, has no file and the status NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
