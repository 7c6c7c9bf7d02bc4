/*
 * Tells a ServiceBinder when the dialer service connects or disconnects. On connect, it stores the
 * service taken from ServiceLocator and wakes one thread waiting on the binder's lock. On
 * disconnect, it clears the service and binds again at once.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

final class DialerServiceConnection implements ServiceConnection {

    DialerServiceConnection(ServiceBinder serviceBinder) {
        owner = serviceBinder;
    }

    public final void onServiceConnected(ComponentName className, IBinder iBinder) {
        // The IBinder argument is unused; the service object comes from ServiceLocator instead.
        owner.service = ServiceLocator.getService();
        Log.d("DialerServiceBinder", "Service connected");
        
        // Holding the lock's monitor is required for notify; without it, notify throws
        // IllegalMonitorStateException.
        synchronized(owner.lock) {
            try {
                owner.lock.notify();
                Log.d("DialerServiceBinder", "Releasing Service Lock");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void onServiceDisconnected(ComponentName className) {
        Log.d("DialerServiceBinder", "Service disconnected");
        owner.service = null;
        owner.bind();
    }

    final ServiceBinder owner;
}
