/*
 * Runs the SIP connection and carries out dialer commands. onCreate publishes the instance, reads
 * settings and starts a background HandlerThread whose looper backs the handler. It then registers
 * three broadcast receivers (app commands, the phone's outgoing calls and connectivity changes)
 * and starts a SIPProvider that registers at once; onDestroy undoes these steps roughly in
 * reverse. The package-private methods mostly forward to the current SIPProvider or show a toast
 * or a dialog. The static instance and ready let other classes reach the running service without
 * binding.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.HandlerThread;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.dialogues.MessageDialogue;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

public final class DialerService extends Service {

    public static final String COMMAND = "com.elvalio.itelmobiledialer.COMMAND";

    public final void onCreate() {
        super.onCreate();
        instance = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        config = new Config(preferences);
        // The thread must be started before getLooper, which otherwise gives null; the handler,
        // and with it every SIP packet write, runs on that thread.
        thread.start();
        handler = new DialerServiceHandler(thread.getLooper());
        registerReceiver(commandReceiver, new IntentFilter(COMMAND));
        registerReceiver(outgoingCallReceiver, new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL));
        registerReceiver(serviceActionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Registration goes out as soon as the provider exists; ready turns true only after this,
        // so while ready is true a provider is set.
        restartSipProvider();
        ready = true;
    }

    public final void onDestroy() {
        // Cleared before anything is torn down.
        ready = false;
        unregisterReceiver(commandReceiver);
        unregisterReceiver(outgoingCallReceiver);
        unregisterReceiver(serviceActionReceiver);
        // Stopping closes the socket, which ends the provider's receive thread.
        sipProvider.stop();
        thread.quit();
        instance = null;
        super.onDestroy();
    }

    public final IBinder onBind(Intent intent) {
        // The binder carries no interface of its own.
        return new Binder();
    }

    // an empty number answers the ringing call
    final void startCall(String number) {
        if(number.length() == 0) {
            // If nothing is ringing, answer does nothing.
            sipProvider.answer();
        } else {
            sipProvider.call(number);
        }
    }

    final void startSms(String number) {
        compose(number, true);
    }

    final void startIms(String number) {
        compose(number, false);
    }

    final void rejectCall() {
        // hangup refuses a ringing call with 486 or ends a set-up call with BYE.
        sipProvider.hangup();
    }

    final void startRegistration() {
        sipProvider.register();
    }

    final void showNumber(String number) {
        Toast.makeText(this, number, Toast.LENGTH_LONG).show();
    }

    final void processRequest(String answer) {
        Toast.makeText(this, answer, Toast.LENGTH_LONG).show();
    }

    final String getUserName() {
        return preferences.getString("username", "");
    }

    final void requestRateDuration(String number) {
        // The rate query goes out as a MESSAGE with subject rate, addressed to the number itself,
        // with an empty body.
        sipProvider.request("rate", number, "");
    }

    final void restartSipProvider() {
        // The old provider is stopped first so that its socket and receive thread end before a new
        // one is made.
        if(sipProvider != null) {
            sipProvider.stop();
        }
        // The destination is read again on each restart, so a changed destination takes effect
        // here. A null destination leaves the provider without a host, and it sends nothing until
        // a destination is set.
        sipProvider = new SIPProvider(this, handler, preferences.getString("destination", null), getUserName());
        sipProvider.register();
    }

    final void setDestination(String destination) {
        preferences.edit().putString("destination", destination).commit();
        restartSipProvider();
    }

    final void handleServiceAction() {
        restartSipProvider();
    }

    private void compose(String number, boolean sms) {
        // NEW_TASK is needed because a service has no activity task to start the dialog in.
        startActivity(new Intent(this, MessageDialogue.class).putExtra("number", number).putExtra("sms", sms)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    // a service MESSAGE from the user, its body the given setting
    private final class ServiceRequest implements Runnable {

        ServiceRequest(String subject, String setting) {
            this.subject = subject;
            this.setting = setting;
        }

        public final void run() {
            // A null setting gives an empty body. Otherwise the setting's value is read when the
            // request runs, not when it is built, so a later change is sent. Example:
            // pinVerificationRunnable sends subject pin to the user's own name, with the stored
            // pin as body.
            sipProvider.request(subject, getUserName(), setting == null ? "" : preferences.getString(setting, ""));
        }

        private final String subject;
        private final String setting;
    }

    /**
     * Set in onCreate and cleared in onDestroy; null while no service is running.
     */
    static volatile DialerService instance;
    /**
     * Public so the outgoing-call dialog in another package can set it.
     */
    public static volatile boolean ignoreNextOutgoingCall;
    static volatile boolean ready;
    DialerServiceHandler handler;
    SharedPreferences preferences;
    Config config;
    /**
     * Volatile because each restart replaces it while other threads may read it.
     */
    volatile SIPProvider sipProvider;
    /**
     * Reusable requests, one per kind; each reads the user name and setting again each time it
     * runs.
     */
    final Runnable signupRunnable = new ServiceRequest("signup", null);
    final Runnable voiceCallRunnable = new ServiceRequest("voicecall", null);
    final Runnable pinVerificationRunnable = new ServiceRequest("pin", "pin");
    final Runnable changeStatusRunnable = new ServiceRequest("status", "status");
    private final HandlerThread thread = new HandlerThread("DialerService");
    private final CommandReceiver commandReceiver = new CommandReceiver(this);
    private final OutgoingCallReceiver outgoingCallReceiver = new OutgoingCallReceiver(this);
    private final ServiceActionReceiver serviceActionReceiver = new ServiceActionReceiver(this);
}
