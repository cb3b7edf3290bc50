/*
 * Holds the service only weakly, so the binder does not keep it alive; serviceRef.get() may return
 * null.
 */
package com.privinor.jazzmusic;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in the same process; serviceRef leads back to the bound service.
 */
public class LocalBinder<S> extends Binder {

    public final WeakReference<S> serviceRef;

    public LocalBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
