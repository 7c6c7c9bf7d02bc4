/*
 * Binds to DialerService when built and lets callers block until the service is known. getService
 * waits on lock until service is non-null, so whatever sets service must notify on lock.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.Context;
import android.content.Intent;

public final class ServiceBinder {

    public ServiceBinder(Context context) {
        this.context = context;
        bind();
    }

    public final DialerService getService() {
        synchronized(lock) {
            try {
                // A loop rather than a single wait covers spurious wakeups and a service that is
                // still null when woken.
                while(service == null) {
                    lock.wait();
                }
            } catch (InterruptedException e) {
                // On interrupt the flag is restored and the current value, possibly null, is
                // returned.
                Thread.currentThread().interrupt();
            }
            return service;
        }
    }

    // binds the service again after a disconnect
    final void bind() {
        // BIND_AUTO_CREATE starts the service if it is not running.
        context.bindService(new Intent(context, DialerService.class), connection, Context.BIND_AUTO_CREATE);
    }

    volatile DialerService service;
    final Object lock = new Object();
    private final Context context;
    private final DialerServiceConnection connection = new DialerServiceConnection(this);
}
