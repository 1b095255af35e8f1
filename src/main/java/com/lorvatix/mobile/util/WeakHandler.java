/*
 * A Handler base whose subclasses receive each message together with a strong reference to the
 * owner, held only for that call.
 */
package com.lorvatix.mobile.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Holds its owner weakly and drops messages once it is gone.
 */
public abstract class WeakHandler<T> extends Handler {

    private final WeakReference<T> owner;

    public WeakHandler(T owner, Looper looper) {
        super(looper);
        this.owner = new WeakReference<>(owner);
    }

    @Override
    public void handleMessage(Message message) {
        // Taken once into a local so that the owner stays reachable for the whole onMessage call.
        T current = owner.get();
        if (current != null) {
            onMessage(message, current);
        }
    }

    protected abstract void onMessage(Message message, T owner);
}
