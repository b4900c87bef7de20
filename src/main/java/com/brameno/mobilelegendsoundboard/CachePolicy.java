/*
 * Both checks read the external storage state again on every call, so their answers can change
 * while the app runs. isQueueingAllowed simply repeats canUseCache. MEDIA_MOUNTED does not include
 * read-only mounts.
 */
package com.brameno.mobilelegendsoundboard;

import android.os.Environment;

/**
 * When the download cache may be used. The cached files live on external storage (see
 * AudioCacheMap.getDirectory), so both answers depend on that storage being mounted writable.
 */
public final class CachePolicy {

    private CachePolicy() {
    }

    /**
     * True while the storage holding the cache directory is mounted for reading and writing.
     * Without it no file can be downloaded or deleted, and every cached file counts as missing.
     */
    public static boolean canUseCache() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * May downloads left queued be started again? They can only be stored where the cache can be
     * used.
     */
    public static boolean isQueueingAllowed() {
        return canUseCache();
    }
}
