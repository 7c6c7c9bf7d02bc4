/*
 * Forwards every broadcast it receives, whatever its action or extras, to handleServiceAction on
 * the service given at construction.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ServiceActionReceiver extends BroadcastReceiver {

    ServiceActionReceiver(DialerService dialerService) {
        service = dialerService;
    }

    public final void onReceive(Context context, Intent intent) {
        service.handleServiceAction();
    }

    final DialerService service;
}
