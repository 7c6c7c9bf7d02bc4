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
                    DialerService.access$200(DialerService.instance, (String)message.obj);
                    break;
            case 2: // startSMS();
                    DialerService.access$400(DialerService.instance, (String)message.obj);
                    break;

            case 3:
                    DialerService.access$600(DialerService.instance, (String)message.obj);
                    break;

            case 7: // stop()
                    if(DialerService.instance != null)
                    {
                        DialerService.instance.stopSelf();
                        Log.i("MobileDialer", "service stopped");
                    }
                    break;

            case 10: // reject_call()
                    DialerService.access$1400(DialerService.instance);
                    break;

            case 11: // startRegistration();
                    DialerService.access$1600(DialerService.instance);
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
