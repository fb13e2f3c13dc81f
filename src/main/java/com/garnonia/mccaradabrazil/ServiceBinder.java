/*
 * Lets a bound service's clients reach it through the binder; the service is held weakly, so the
 * reference reads null once it is collected.
 */
package com.garnonia.mccaradabrazil;

import android.os.Binder;
import java.lang.ref.WeakReference;

/** The binder a bound service hands to its clients: a weak reference to the service itself. */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<S>(service);
    }
}
