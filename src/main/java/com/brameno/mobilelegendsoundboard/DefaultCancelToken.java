/*
 * Once cancel is called, isCancelled returns true for good; nothing in the class resets the flag.
 */
package com.brameno.mobilelegendsoundboard;

public class DefaultCancelToken implements CancelToken {

    // Set on one thread and read on another, so it is volatile.
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
