/*
 * Clients reach the service through serviceRef.get(), which returns null once the service has been
 * collected.
 */
package com.mivorio.dev842139.app1004651;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder handed to clients of a local service; it holds the service weakly. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
