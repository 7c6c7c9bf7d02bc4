/*
 * Hands the system a sync adapter's binder, building a new adapter each time a client binds.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public final class ContactsSyncAdapterService extends Service {

    public final IBinder onBind(Intent intent) {
        return new ContactsSyncAdapter(this, getApplicationContext()).getSyncAdapterBinder();
    }
}
