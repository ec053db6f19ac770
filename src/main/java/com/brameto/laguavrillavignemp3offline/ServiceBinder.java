package com.brameto.laguavrillavignemp3offline;

import android.os.Binder;

import java.lang.ref.WeakReference;

// Binder handed to the clients of a local service, so they can reach the service itself.
public class ServiceBinder<T> extends Binder {
    // Weak, so a client that holds the binder does not keep a destroyed service alive.
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // get() returns null once the service has been collected, so clients must check for null.
        serviceRef = new WeakReference<T>(service);
    }
}
