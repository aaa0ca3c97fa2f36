/*
 * Lets a bound client in the same process reach the service object. The weak reference lets the
 * service be collected, so get() may return null.
 */
package com.gardelio.bassbooster3d;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a local service returns from onBind: a weak reference to the service itself.
 */
public class ServiceBinder<T extends Service> extends Binder {
    final WeakReference<T> serviceReference;

    ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
