/*
 * Routes command broadcasts to the DialerService that created this receiver. Each intent carries
 * one command, named by a key in its extras. The first key found in a fixed order picks the
 * command. Some commands are posted as runnables to the service's handler. The rest call the
 * service or its sipProvider directly, inside onReceive.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

final class CommandReceiver extends BroadcastReceiver {

    /**
     * Holds the service so every command can reach its handler, config, sipProvider and call
     * methods.
     */
    CommandReceiver(DialerService dialerService) {
        service = dialerService;
    }

    public final void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        String s;

        // An intent without extras carries no command and is ignored.
        if(bundle != null) {

            // The keys are tested in this order and only the first match runs. An intent holding
            // both "startcall" and "sendsms" therefore only starts the call.
            if(bundle.containsKey("requesttype")) {

                s = bundle.getString("requesttype");

                if(s != null) {

                    // The requesttype value is matched ignoring case, so "SignUp" also selects
                    // signup, and unknown values do nothing. The work is posted to the handler, so
                    // it runs on the handler's looper after onReceive has returned.
                    if(s.equalsIgnoreCase("signup")) {

                        service.handler.post(service.signupRunnable);

                    } else if(s.equalsIgnoreCase("voicecall")) {

                        service.handler.post(service.voiceCallRunnable);

                    } else if(s.equalsIgnoreCase("pinverification")) {

                        service.handler.post(service.pinVerificationRunnable);

                    }
                }
            }
            else if(bundle.containsKey("shownumber")) {

                s = bundle.getString("shownumber");

                service.showNumber(s);

            }
            else if(bundle.containsKey("startcall")) {

                s = bundle.getString("startcall");

                service.startCall(s);

            }
            else if(bundle.containsKey("callivr")) {

                // An empty extension array means nothing is dialed. Otherwise the array is turned
                // into a String and passed to startCall like a typed number.
                if(service.config.IVR_EXTENSION.length != 0) {

                    s = new String(service.config.IVR_EXTENSION);

                    service.startCall(s);
                }

            }
            else if(bundle.containsKey("callvoicemail")) {

                // Same rule as the IVR branch: the voicemail call is placed only when its
                // extension is not empty.
                if(service.config.VOICE_MAIL_EXTENSION.length != 0) {

                    s = new String(service.config.VOICE_MAIL_EXTENSION);

                    service.startCall(s);
                }

            }
            else if(bundle.containsKey("callsupport")) {

                // Same rule for the support extension.
                if(service.config.SUPPORT_EXTENSION.length != 0) {

                    s = new String(service.config.SUPPORT_EXTENSION);

                    service.startCall(s);
                }

            }
            else if(bundle.containsKey("acceptcall")) {

                // Accepting reuses startCall with an empty number, the same call the "accept"
                // value of from_call makes below.
                service.startCall("");
            }
            else if(bundle.containsKey("rejectcall")) {

                service.rejectCall();

            }
            else if(bundle.containsKey("sendsms")) {

                // The recipients come from the "to1" array, not from the "sendsms" key, which only
                // selects the command.
                String to[] = bundle.getStringArray("to1");
                String compose = bundle.getString("compose");

                // Sending needs an existing sipProvider and the static registered flag; if either
                // is missing, the SMS is dropped without notice.
                if(service.sipProvider != null && SIPProvider.registered && to != null) {

                    // The same body goes to each recipient in array order. For to = {"A", "B"},
                    // sendSms is called twice with the same compose text.
                    for(int i = 0; i < to.length; ++i) {

                        service.sipProvider.sendSms(to[i], compose);
                    }

                }
            }
            else if(bundle.containsKey("startsms")) {

                s = bundle.getString("startsms");

                service.startSms(s);
            }
            else if(bundle.containsKey("creategroup")) {

                String group[] = bundle.getStringArray("creategroup");

                // Element 0 and element 1 of the "creategroup" array are passed on to createGroup
                // in that order.
                service.sipProvider.createGroup(group[0], group[1]);
            }
            else if(bundle.containsKey("startims")) {

                s = bundle.getString("startims");

                service.startIms(s);
            }
            else if(bundle.containsKey("outgoingmessage")) {

                String msg[] = bundle.getStringArray("outgoingmessage");

                // Sends only when the array exists and element 0 is a non-empty string. The last
                // argument, false, marks a one-to-one message.
                if(msg != null && msg[0] != null && msg[0].length() != 0) {

                    service.sipProvider.sendMessage(msg[0], msg[1], false);
                }
            }
            else if(bundle.containsKey("outgoinggroupmessage")) {

                final String groupMessage[] = bundle.getStringArray("outgoinggroupmessage");

                if(groupMessage != null && groupMessage[0] != null && groupMessage[0].length() != 0) {

                    // Same checks as the one-to-one branch, but true marks the message as going to
                    // a group.
                    service.sipProvider.sendMessage(groupMessage[0], groupMessage[1], true);
                }
            }
            else if(bundle.containsKey("changegroupname")) {

                final String[] groupName = bundle.getStringArray("changegroupname");

                if(groupName != null && groupName[0] != null && groupName[0].length() != 0) {

                    service.sipProvider.changeGroupName(groupName[0], groupName[1]);
                }
            }
            else if(bundle.containsKey("addgroupmember")) {

                final String[] groupMember = bundle.getStringArray("addgroupmember");

                if(groupMember != null && groupMember[0] != null && groupMember[0].length() != 0) {

                    service.sipProvider.addGroupMember(groupMember[0], groupMember[1]);
                }
            }
            else if(bundle.containsKey("removegroupmember")) {

                final String[] groupMember = bundle.getStringArray("removegroupmember");

                if(groupMember != null && groupMember[0] != null && groupMember[0].length() != 0) {

                    service.sipProvider.removeGroupMember(groupMember[0], groupMember[1]);
                }
            }
            else if(bundle.containsKey("leavegroup")) {

                s = bundle.getString("leavegroup");

                // Leaving a group is done as removing the current user name from the group named
                // by the value.
                service.sipProvider.removeGroupMember(s, service.getUserName());
            }
            else if(bundle.containsKey("changestatus")) {

                // The status change is posted only while a provider exists and is registered;
                // otherwise the request is dropped.
                if(service.sipProvider != null && SIPProvider.registered) {

                    service.handler.post(service.changeStatusRunnable);
                }
            }
            else if(bundle.containsKey("get_rate_duration"))
            {
                s = bundle.getString("get_rate_duration");

                // A null rate-duration argument is ignored.
                if(s != null) {
                    service.requestRateDuration(s);
                }
            }
            else if(bundle.containsKey("from_call")) {

                // Unlike requesttype, these values are compared case-sensitively, and values that
                // match no branch do nothing.
                s = bundle.getString("from_call");

                if("accept".equals(s)) {

                    service.startCall("");
                }
                else if("reject".equals(s)) {

                    service.rejectCall();
                }
                else if("start_bluetooth".equals(s)) {

                    service.sipProvider.audioController.startBluetooth();
                }
                else if("stop_bluetooth".equals(s)) {

                    service.sipProvider.audioController.stopBluetooth();
                }
                else if("start_speaker".equals(s)) {

                    service.sipProvider.audioController.startSpeaker();
                }
                else if("stop_speaker".equals(s)) {

                    service.sipProvider.audioController.stopSpeaker();
                }
                else if("start_mute".equals(s)) {

                    service.sipProvider.mediaController.startMute();
                }
                else if("stop_mute".equals(s)) {

                    service.sipProvider.mediaController.stopMute();
                }
                else if("start_sound".equals(s)) {
                }
                else if("stop_sound".equals(s)) {
                }
            }
            else if(bundle.containsKey("send_dtmf")) {

                s = bundle.getString("send_dtmf");

                // Only the first character of the value is sent as a DTMF tone, so "12" sends only
                // '1'.
                service.sipProvider.mediaController.sendDtmf(s.charAt(0));
            }
            else if(bundle.containsKey("restart_sip_provider")) {

                service.restartSipProvider();
            }
            else if(bundle.containsKey("start_registration")) {

                service.startRegistration();
            }

        }
    }

    final DialerService service;
}
