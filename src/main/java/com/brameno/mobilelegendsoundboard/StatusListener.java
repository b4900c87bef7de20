/*
 * Single-method callback, so a lambda can implement it.
 */
package com.brameno.mobilelegendsoundboard;

/**
 * Told about every status change of a cache item, keyed by its URL.
 */
public interface StatusListener {
    void onStatusChanged(String url, CacheItem.CacheState status);
}
