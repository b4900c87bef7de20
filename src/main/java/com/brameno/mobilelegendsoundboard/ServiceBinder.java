/*
 * Gives a bound client a way back to its service object without tying the service's lifetime to
 * the client.
 */
package com.brameno.mobilelegendsoundboard;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's local services. It holds the service only weakly, so a client
 * that keeps the binder does not keep a destroyed service alive; reference.get() may be null.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * Package-private, so only code in this package reads it; a null from get() means the referent
     * has been cleared.
     */
    final WeakReference<T> reference;

    ServiceBinder(T service) {
        reference = new WeakReference<T>(service);
    }
}
