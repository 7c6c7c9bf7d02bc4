/*
 * Robolectric tests that drive DialerService end to end against a local SipServer on a free UDP
 * port. Each test sends command broadcasts, handler messages or system intents, then reads the
 * server's one-line summary of each request it received, such as "REGISTER 100" or "MESSAGE 555
 * [sms] hi". start writes the user name, destination and settings before creating the service, so
 * its provider registers with the server; stop destroys the service and closes the server. Toasts
 * are polled, and broadcasts and dialogs are pumped through the main looper.
 */
package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.elvalio.itelmobiledialer.dialogues.MessageDialogue;
import com.elvalio.itelmobiledialer.dialogues.OutgoingCallDialogue;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import sipserver.SipServer;

@RunWith(RobolectricTestRunner.class)
public final class DialerServiceTest {

    @Before
    public final void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back with port().
        server = new SipServer(0);
        server.start();
        // Settings are written before create, because Config and the provider read them only at
        // that point.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("username", "100")
                .putString("destination", "127.0.0.1:" + server.port()).putString("ivr_extension", "700").putString("pin", "1234")
                .putString("status", "busy").commit();
        service = Robolectric.buildService(DialerService.class).create().get();
        // The REGISTER arrives before the 200 that sets registered, so the loop below waits up to
        // five seconds (100 × 50 ms) for it.
        expect("REGISTER 100");
        for(int i = 0; i < 100 && !SIPProvider.registered; i++) {
            Thread.sleep(50);
        }
    }

    @After
    public final void stop() {
        // onDestroy is called directly, which stops the provider, clears registered and clears the
        // static instance between tests.
        service.onDestroy();
        server.close();
    }

    @Test
    public final void registersOnStartAgainAndOnRestart() throws Exception {
        // Each of the command, a provider restart and a connectivity change must bring one more
        // REGISTER.
        assertTrue(SIPProvider.registered);
        command("start_registration", "");
        expect("REGISTER 100");
        command("restart_sip_provider", "");
        expect("REGISTER 100");
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        expect("REGISTER 100");
    }

    @Test
    public final void callsTheSetNumbersSendsDtmfAndHangsUp() throws Exception {
        // voice_mail_extension is unset here, so the server must see nothing for callvoicemail
        // before the INVITE to 700, the ivr_extension.
        command("callvoicemail", "");
        command("callivr", "");
        // The server's 200 to the INVITE makes the provider send ACK to the same peer.
        expect("INVITE 700", "ACK 700");
        command("send_dtmf", "5");
        // Messages 10 and 1 go straight to the handler; the expected lines require BYE after 10
        // and a new INVITE to 556 after message 1 with that number.
        service.handler.sendEmptyMessage(10);
        service.handler.obtainMessage(1, "556").sendToTarget();
        expect("INFO 700 Signal=5", "BYE 700", "INVITE 556");
    }

    @Test
    public final void answersOrRejectsAnIncomingCallAndSyncsTheCaller() throws Exception {
        // The server rings user 100 at the address its REGISTER came from, and a toast with the
        // caller 555 must appear.
        server.invite("555", "100");
        expectToast("555");
        command("acceptcall", "");
        // An empty acceptcall value answers the ringing INVITE with 200 OK.
        expect("SIP/2.0 200 OK");
        // A sync is run directly on a service context with an empty RawContacts cursor. The caller
        // stored from the INVITE must become a raw contact with name, phone, Free Call and IM
        // rows, and the cursor must be closed.
        ContactsSyncAdapterService host = Robolectric.buildService(ContactsSyncAdapterService.class).create().get();
        RoboCursor cursor = new RoboCursor();
        shadowOf(host.getContentResolver()).setCursor(android.provider.ContactsContract.RawContacts.CONTENT_URI, cursor);
        new ContactsSyncAdapter(host, host).onPerformSync(new Account("100", "a"), null, null, null, null);
        assertTrue(cursor.isClosed());
        String operations = shadowOf(host.getContentResolver()).getContentProviderOperations("com.android.contacts").toString();
        assertTrue(operations, operations.matches(".*sync1=555.*item/name.*data1=\\+555.*Free Call \\(555\\).*IM \\(555\\).*"));
        server.invite("556", "100");
        expectToast("556");
        // reject refuses the second ringing call with 486 Busy Here.
        command("from_call", "reject");
        expect("SIP/2.0 486 Busy Here");
    }

    @Test
    public final void switchesSpeakerBluetoothAndMute() {
        // First all three are switched on, then all off; the two asserts require all three on
        // after start and all three off after stop.
        AudioManager audio = service.getSystemService(AudioManager.class);
        for(String state : new String[] { "start", "stop" }) {
            command("from_call", state + "_speaker");
            command("from_call", state + "_bluetooth");
            command("from_call", state + "_mute");
            assertEquals(state.equals("start"), audio.isSpeakerphoneOn() && audio.isBluetoothScoOn() && audio.isMicrophoneMute());
            assertEquals(state.equals("start"), audio.isSpeakerphoneOn() || audio.isBluetoothScoOn() || audio.isMicrophoneMute());
        }
    }

    @Test
    public final void sendsMessagesToGivenRecipients() throws Exception {
        // Two recipients must bring one sms MESSAGE each.
        send(new Intent(DialerService.COMMAND).putExtra("sendsms", "").putExtra("to1", new String[] { "555", "556" }).putExtra("compose", "hi"));
        // An empty recipient must bring no request, so the next line is the im MESSAGE to 555.
        command("outgoingmessage", "", "hi");
        command("outgoingmessage", "555", "hi");
        command("outgoinggroupmessage", "g", "hi");
        command("creategroup", "g", "G");
        command("changegroupname", "g", "H");
        command("addgroupmember", "g", "555");
        // Leaving a group must send removemember with the user's own name, 100.
        command("leavegroup", "g");
        expect("MESSAGE 555 [sms] hi", "MESSAGE 556 [sms] hi", "MESSAGE 555 [im] hi", "MESSAGE g [group] hi", "MESSAGE g [creategroup] G",
                "MESSAGE g [groupname] H", "MESSAGE g [addmember] 555", "MESSAGE g [removemember] 100");
    }

    @Test
    public final void showsAFailureFromANewServerAndSendsNoSmsUnregistered() throws Exception {
        // A bare socket serves as a new server that answers by hand; the five-second timeout makes
        // receive fail instead of hanging.
        DatagramSocket operator = new DatagramSocket();
        operator.setSoTimeout(5000);
        // Message 13 with a host:port moves the service to this socket. The reply below goes back
        // to the address of the packet just read.
        service.handler.obtainMessage(13, "127.0.0.1:" + operator.getLocalPort()).sendToTarget();
        DatagramPacket packet = new DatagramPacket(new byte[8192], 8192);
        operator.receive(packet);
        // A 403 to REGISTER with no body must show as "403 Forbidden" and leaves registered false.
        packet.setData("SIP/2.0 403 Forbidden\r\nCSeq: 1 REGISTER\r\n\r\n".getBytes());
        operator.send(packet);
        expectToast("403 Forbidden");
        // While unregistered the sms must not go out, so the next packet this socket receives must
        // be the INVITE from startcall.
        send(new Intent(DialerService.COMMAND).putExtra("sendsms", "").putExtra("to1", new String[] { "555" }));
        command("startcall", "555");
        // A new array restores the full 8192-byte length, which setData had cut to the size of the
        // 403 text.
        packet.setData(new byte[8192]);
        operator.receive(packet);
        assertTrue(new String(packet.getData()).startsWith("INVITE"));
        operator.close();
    }

    @Test
    public final void sendsServiceRequestsAndShowsAnswers() throws Exception {
        // The toast is checked at once, with no polling.
        command("shownumber", "555");
        assertEquals("555", ShadowToast.getTextOfLatestToast());
        command("get_rate_duration", "555");
        // The rate request has an empty body, so nothing follows the subject.
        expect("MESSAGE 555 [rate]");
        // All four requests go to the user's own name, 100. The status and pin bodies are the
        // values written in start, and signup and voicecall have none.
        command("requesttype", "signup");
        command("requesttype", "voicecall");
        command("changestatus", "");
        command("requesttype", "pinverification");
        expect("MESSAGE 100 [signup]", "MESSAGE 100 [voicecall]", "MESSAGE 100 [status] busy", "MESSAGE 100 [pin] 1234");
        // The server's answer to the last request, the pin MESSAGE, has body "pin 100: OK", which
        // must be shown.
        expectToast("pin 100: OK");
    }

    @Test
    public final void composesSmsAndInstantMessages() throws Exception {
        // startsms opens MessageDialogue; dialogue builds it and types "typed" before Send is
        // pressed.
        command("startsms", "555");
        click(dialogue(MessageDialogue.class), AlertDialog.BUTTON_POSITIVE);
        command("startims", "556");
        click(dialogue(MessageDialogue.class), AlertDialog.BUTTON_POSITIVE);
        expect("MESSAGE 555 [sms] typed", "MESSAGE 556 [im] typed");
    }

    @Test
    public final void offersAFreeCallForThePhonesOwnCall() throws Exception {
        // The same outgoing-call intent the system sends when the phone dials.
        Intent call = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "555");
        send(call);
        // Free Call must turn the phone's call into a SIP INVITE.
        click(dialogue(OutgoingCallDialogue.class), AlertDialog.BUTTON_POSITIVE);
        expect("INVITE 555");
        send(call);
        click(dialogue(OutgoingCallDialogue.class), AlertDialog.BUTTON_NEGATIVE);
        // Mobile Call must start a call intent for tel:555.
        assertEquals("tel:555", application().getNextStartedActivity().getDataString());
        // Neither of the next two broadcasts may start an activity. The first follows Mobile Call,
        // which set ignoreNextOutgoingCall; the second comes with integratewithdialer turned off.
        send(call);
        service.preferences.edit().putInt("integratewithdialer", 0).commit();
        send(call);
        assertNull(application().getNextStartedActivity());
    }

    @Test
    public final void bindsTheRunningServiceAgainAndStops() throws Exception {
        // The bound service arrives once the main looper runs the connection callback.
        ServiceBinder binder = new ServiceBinder(service);
        idleMainLooper();
        assertSame(service, binder.getService());
        // A disconnect must lead to a new bind that gives back the same service.
        application().getBoundServiceConnections().get(0).onServiceDisconnected(null);
        idleMainLooper();
        assertSame(service, binder.getService());
        // After messages 7 and 11 the test requires one more REGISTER and the service stopping
        // itself.
        service.handler.sendEmptyMessage(7);
        service.handler.sendEmptyMessage(11);
        expect("REGISTER 100");
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /**
     * Builds the activity from the intent last asked to start, then returns its dialog.
     */
    private static AlertDialog dialogue(Class<? extends Activity> type) {
        Robolectric.buildActivity(type, application().getNextStartedActivity()).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Only the message dialog has a view, its text field, which gets "typed" entered.
        if(shadowOf(dialog).getView() != null) {
            ((EditText) shadowOf(dialog).getView()).setText("typed");
        }
        return dialog;
    }

    private static ShadowApplication application() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs the work the click posted, such as the broadcast.
        idleMainLooper();
    }

    private void command(String key, String value) {
        send(new Intent(DialerService.COMMAND).putExtra(key, value));
    }

    private void command(String key, String first, String second) {
        send(new Intent(DialerService.COMMAND).putExtra(key, new String[] { first, second }));
    }

    private void send(Intent intent) {
        // Idling delivers the broadcast to the service's receivers before the test goes on.
        service.sendOrderedBroadcast(intent, null);
        idleMainLooper();
    }

    /**
     * Each expected line must come from the server, in this order, within five seconds; a timeout
     * gives null and fails.
     */
    private void expect(String... lines) throws InterruptedException {
        for(String line : lines) {
            assertEquals(line, server.next());
        }
    }

    /**
     * Toasts can come from work on other threads, so this polls for up to five seconds before
     * asserting.
     */
    private static void expectToast(String text) throws InterruptedException {
        for(int i = 0; i < 100 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    private SipServer server;
    private DialerService service;
}
