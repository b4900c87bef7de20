/*
 * A one-way flag: the interface offers no way to clear it.
 */
package com.brameno.mobilelegendsoundboard;

/**
 * Cancelled on one thread (usually the main thread) and polled by the worker doing the job.
 */
public interface CancelToken {
    void cancel();

    boolean isCancelled();
}
