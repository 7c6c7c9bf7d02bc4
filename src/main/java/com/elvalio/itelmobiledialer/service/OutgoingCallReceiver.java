/*
 * Handles outgoing-call broadcasts when the "integratewithdialer" preference selects native
 * integration, which is also the default. In that case, the native call is replaced by the app's
 * OutgoingCallDialogue for the dialed number.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvalio.itelmobiledialer.dialogues.OutgoingCallDialogue;
import com.elvalio.itelmobiledialer.herofonelatestver.R;

final class OutgoingCallReceiver extends BroadcastReceiver {

    OutgoingCallReceiver(DialerService dialerService)
    {
        service = dialerService;
    }

    public final void onReceive(Context context, Intent intent)
    {
        if(service.preferences.getInt("integratewithdialer", R.id.integrate_native_yes) == R.id.integrate_native_yes)
        {
            // When the ignore flag is set or the service is not ready, the call passes through
            // unchanged. The ignore flag is cleared in both cases, so it skips at most one call.
            if(DialerService.ignoreNextOutgoingCall || !DialerService.ready)
            {
                DialerService.ignoreNextOutgoingCall = false;
            } else
            {
                String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                // Setting the result data to null removes the number from the ordered broadcast,
                // so the native call is not placed.
                setResultData(null);
                Intent outCall = new Intent(context, OutgoingCallDialogue.class);
                outCall.putExtra("phonenumber", phoneNumber);
                service.showNumber(phoneNumber);

                // The activity is started from a service, not an activity, so it needs a new task.
                outCall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                service.startActivity(outCall);
            }
        }
    }

    final DialerService service;
}
