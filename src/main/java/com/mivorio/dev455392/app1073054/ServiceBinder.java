/*
 * The service is held through a weak reference, so serviceRef.get() can return null once nothing
 * else holds the service, and a holder must check for it.
 */
package com.mivorio.dev455392.app1073054;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a bound service hands its clients: it holds the service itself. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
