/*
 * Runs numbered commands on the looper given to it, dispatching each message code to a method of
 * the static DialerService instance. Codes 1, 2, 3, 13 and 14 pass message.obj on as a String.
 * Code 7 stops the service if an instance exists. Codes 10 and 11 take no argument. Codes with no
 * case go to the base Handler.
 */
package com.elvalio.itelmobiledialer.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

final class DialerServiceHandler extends Handler {

    public DialerServiceHandler(Looper looper) {
        super(looper);
    }

    public final void handleMessage(Message message)
    {
        switch(message.what)
        {
            case 1: // startCall();
                    DialerService.instance.startCall((String)message.obj);
                    break;
            case 2: // startSMS();
                    DialerService.instance.startSms((String)message.obj);
                    break;

            case 3:
                    DialerService.instance.startIms((String)message.obj);
                    break;

            // Only this case checks that the instance exists before using it.
            case 7: // stop()
                    if(DialerService.instance != null)
                    {
                        DialerService.instance.stopSelf();
                        Log.i("MobileDialer", "service stopped");
                    }
                    break;

            case 10: // reject_call()
                    DialerService.instance.rejectCall();
                    break;

            case 11: // startRegistration();
                    DialerService.instance.startRegistration();
                    break;

            case 12:
                    break;

            case 13:
                    DialerService.instance.setDestination((String)message.obj);
                    break;

            case 14:
                    DialerService.instance.processRequest((String)message.obj);
                    break;

            default:
                    super.handleMessage(message);
                    break;
        }

    }
}
