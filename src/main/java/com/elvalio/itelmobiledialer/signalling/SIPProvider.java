/*
 * Works as a small SIP user agent over one UDP socket connected to a host:port destination. send
 * builds requests as text and reply builds responses; both go out through transmit, which posts
 * the socket write to the given handler's thread. A thread started in the constructor reads
 * datagrams and hands them to receive. receive sets registered, answers with ACK or 200 OK, keeps
 * a ringing INVITE, and posts message 14 to the handler with text to show. peer, callId and
 * ringing hold the one call at a time that answer, hangup and info act on.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;

import com.elvalio.itelmobiledialer.data.ContactStore;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class SIPProvider implements Runnable {

    public SIPProvider(Context context, Handler handler, String destination, String userName) {
        this.context = context;
        this.handler = handler;
        this.userName = userName;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioController = new AudioController(audioManager);
        mediaController = new MediaController(audioManager, this);
        host = destination == null ? null : destination.substring(0, destination.lastIndexOf(':'));
        try {
            socket = new DatagramSocket();
            if(host != null) {
                // A connected socket needs no address on each packet and only exchanges packets
                // with that one address; without a host it stays unconnected.
                socket.connect(new InetSocketAddress(host, Integer.parseInt(destination.substring(host.length() + 1))));
            }
        } catch (IOException e) {
            // Socket failures leave the constructor as an unchecked exception.
            throw new IllegalStateException(e);
        }
        // The receive thread runs until stop closes the socket.
        new Thread(this, "SIPProvider").start();
    }

    public final void run() {
        while(!socket.isClosed()) {
            // A new 8192-byte buffer is used each time; longer datagrams are cut to that length.
            DatagramPacket packet = new DatagramPacket(new byte[8192], 8192);
            try {
                socket.receive(packet);
                receive(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                Log.w("SIPProvider", e);
            }
        }
    }

    public final void register() {
        // Each REGISTER gets a new Call-ID; success is known only from a 200 reply whose CSeq ends
        // in REGISTER.
        send("REGISTER", userName, UUID.randomUUID().toString(), null, "");
    }

    public final void call(String number) {
        // peer and callId are set before sending, so the ACK, INFO and BYE for this call reuse
        // them.
        peer = number;
        callId = UUID.randomUUID().toString();
        send("INVITE", number, callId, null, "");
    }

    public final void answer() {
        if(ringing != null) {
            // The incoming Call-ID is kept so that later INFO and BYE requests name the same call.
            callId = header(ringing, "Call-ID");
            reply(ringing, "200 OK");
            ringing = null;
        }
    }

    public final void hangup() {
        // A ringing call comes first: it is refused with 486, and a call already set up stays as
        // it is.
        if(ringing != null) {
            reply(ringing, "486 Busy Here");
            ringing = null;
        } else if(callId != null) {
            // BYE goes only when a call id is set; with no ringing call and no call id, nothing is
            // sent.
            send("BYE", peer, callId, null, "");
            callId = null;
        }
    }

    public final void sendSms(String to, String text) {
        request("sms", to, text);
    }

    public final void sendMessage(String to, String text, boolean group) {
        request(group ? "group" : "im", to, text);
    }

    public final void createGroup(String group, String name) {
        request("creategroup", group, name);
    }

    public final void changeGroupName(String group, String name) {
        request("groupname", group, name);
    }

    public final void addGroupMember(String group, String member) {
        request("addmember", group, member);
    }

    public final void removeGroupMember(String group, String member) {
        request("removemember", group, member);
    }

    public final void request(String subject, String to, String body) {
        // Each request method above becomes a MESSAGE with a new Call-ID and a Subject header
        // naming the kind. Example: request("rate", "555", "") sends MESSAGE sip:555@host with
        // Subject: rate and an empty body.
        send("MESSAGE", to, UUID.randomUUID().toString(), "Subject: " + subject, body);
    }

    public final void stop() {
        // registered is static, so clearing it here clears it for every provider.
        registered = false;
        socket.close();
    }

    final void info(String body) {
        // The body is sent only while a call id is set.
        if(callId != null) {
            send("INFO", peer, callId, "Content-Type: application/dtmf-relay", body);
        }
    }

    private void receive(String text) {
        String body = text.substring(text.indexOf("\r\n\r\n") + 4);

        if(text.startsWith("SIP/2.0 ")) {
            // The status code is the three characters after "SIP/2.0 ". Example: "SIP/2.0 403
            // Forbidden" gives 403.
            int code = Integer.parseInt(text.substring(8, 11));
            // The CSeq value, e.g. "2 REGISTER", tells which request a reply belongs to.
            String method = header(text, "CSeq");

            if(code == 200 && method.endsWith(" REGISTER")) {
                registered = true;
            } else if(code == 200 && method.endsWith(" INVITE")) {
                // A 200 to INVITE is acknowledged with ACK, using the current peer and callId.
                send("ACK", peer, callId, null, "");
            }
            // Replies of 300 and up are always shown, and replies from 200 up only when they carry
            // a body; replies under 200 are never shown. The text is the body if there is one,
            // else the status line after the version, e.g. "403 Forbidden".
            if(code >= 300 || code >= 200 && body.length() != 0) {
                handler.obtainMessage(14, body.length() != 0 ? body : text.substring(8, text.indexOf("\r\n"))).sendToTarget();
            }
        } else {
            String from = header(text, "From");
            // The caller's user part lies between sip: and @. Example: From: <sip:555@host> gives
            // 555.
            from = from.substring(from.indexOf("sip:") + 4, from.indexOf('@'));
            // The sender of every incoming request is stored as a contact, whatever the method.
            ContactStore.getInstance(context).add(from);

            if(text.startsWith("INVITE ")) {
                peer = from;
                // The whole INVITE text is kept so that answer or hangup can build a reply later;
                // a second INVITE replaces it.
                ringing = text;
                // Posts message 14, the same code used for reply texts, here with the caller's
                // number.
                handler.obtainMessage(14, from).sendToTarget();
            } else {
                if(text.startsWith("BYE ")) {
                    // A BYE clears the local call before the 200 OK is sent.
                    callId = null;
                }
                // Every other request, such as BYE, MESSAGE or INFO, is answered 200 OK.
                reply(text, "200 OK");
            }
        }
    }

    private static String header(String text, String name) {
        // The offset of 4 covers the CRLF before the name plus the colon and space. Example: in
        // "...\r\nCSeq: 1 REGISTER\r\n", start lands on the 1 and the value ends at the next CRLF.
        int start = text.indexOf("\r\n" + name + ": ") + name.length() + 4;
        return text.substring(start, text.indexOf("\r\n", start));
    }

    /**
     * Synchronized because requests come from several threads, and sequence must rise by exactly
     * one per request with no repeats.
     */
    private synchronized void send(String method, String to, String id, String header, String body) {
        // The socket's local address and port go into Via and Contact so that the other side can
        // reach this client.
        String local = socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort();
        transmit(method + " sip:" + to + "@" + host + " SIP/2.0\r\n"
                + "Via: SIP/2.0/UDP " + local + "\r\n"
                + "From: <sip:" + userName + "@" + host + ">\r\n"
                + "To: <sip:" + to + "@" + host + ">\r\n"
                + "Call-ID: " + id + "\r\n"
                + "CSeq: " + sequence++ + " " + method + "\r\n"
                + "Contact: <sip:" + userName + "@" + local + ">\r\n"
                + (header == null ? "" : header + "\r\n")
                + "Content-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body);
    }

    // the status line, the request's Via, From, To, Call-ID and CSeq
    private void reply(String request, String status) {
        // The body is cut off first; the regex then removes the request line and every header line
        // other than the five kept. Example: an INVITE with Via, From, To, Call-ID, CSeq and
        // Content-Length gives the status line, those five headers, then Content-Length: 0.
        transmit("SIP/2.0 " + status + request.substring(0, request.indexOf("\r\n\r\n"))
                .replaceAll("\\A.*|\r\n(?!(Via|From|To|Call-ID|CSeq):).*", "") + "\r\nContent-Length: 0\r\n\r\n");
    }

    private void transmit(String text) {
        final byte[] data = text.getBytes(StandardCharsets.UTF_8);
        // Without a host nothing is sent, and the message is dropped without notice.
        if(host != null) {
            // The write runs on the handler's thread, so callers never touch the network
            // themselves, and packets leave in the order they were posted.
            handler.post(new Runnable() {
                public final void run() {
                    try {
                        socket.send(new DatagramPacket(data, data.length));
                    } catch (IOException e) {
                        Log.w("SIPProvider", e);
                    }
                }
            });
        }
    }

    /**
     * Static, so code holding no provider can read it.
     */
    public static volatile boolean registered;
    public final AudioController audioController;
    public final MediaController mediaController;
    private final Context context;
    private final Handler handler;
    private final String userName;
    private final String host;
    private final DatagramSocket socket;
    /**
     * Starts at 1 for each provider and is shared by all methods.
     */
    private int sequence = 1;
    private volatile String peer;
    private volatile String callId;
    /**
     * The raw text of an INVITE not yet answered or refused; null when nothing is ringing.
     */
    private volatile String ringing;
}
