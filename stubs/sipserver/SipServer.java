/*
 * Stand-in for the operator's SIP server, which can't be had here. It remembers each REGISTER's address, answers each
 * request 200 OK (a MESSAGE's body: "<subject> <to>: OK"), prints one line a request or reply that it gets, and
 * invite(from, user) rings a registered user.
 */
package sipserver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class SipServer extends Thread {

    public SipServer(int port) throws IOException {
        socket = new DatagramSocket(port);
        setDaemon(true);
    }

    public static void main(String[] args) throws IOException {
        new SipServer(Integer.parseInt(args[0])).run();
    }

    public final void run() {
        while(!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(new byte[8192], 8192);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                return;
            }
            String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            String line = text.substring(0, text.indexOf("\r\n"));
            if(!line.startsWith("SIP/2.0")) {
                String to = line.substring(line.indexOf("sip:") + 4, line.indexOf('@'));
                String subject = text.contains("\r\nSubject: ") ? text.split("\r\nSubject: ")[1].split("\r\n")[0] : null;
                String body = text.substring(text.indexOf("\r\n\r\n") + 4);
                line = line.substring(0, line.indexOf(' ')) + " " + to + (subject == null ? "" : " [" + subject + "]") + (body.isEmpty() ? "" : " " + body);
                if(line.startsWith("REGISTER")) {
                    users.put(to, packet.getSocketAddress());
                }
                if(!line.startsWith("ACK")) {
                    body = subject == null ? "" : subject + " " + to + ": OK";
                    send("SIP/2.0 200 OK" + text.substring(0, text.indexOf("\r\n\r\n")).replaceAll("\\A.*|\r\n(?!(Via|From|To|Call-ID|CSeq):).*", "")
                            + "\r\nContent-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body, packet.getSocketAddress());
                }
            }
            System.out.println(line);
            lines.add(line);
        }
    }

    public final void invite(String from, String user) {
        send("INVITE sip:" + user + "@stand-in SIP/2.0\r\nVia: SIP/2.0/UDP stand-in\r\nFrom: <sip:" + from + "@stand-in>\r\nTo: <sip:" + user
                + "@stand-in>\r\nCall-ID: " + System.nanoTime() + "\r\nCSeq: 1 INVITE\r\nContent-Length: 0\r\n\r\n", users.get(user));
    }

    // the next line that it got, or null after five seconds
    public final String next() throws InterruptedException {
        return lines.poll(5, TimeUnit.SECONDS);
    }

    public final int port() {
        return socket.getLocalPort();
    }

    public final void close() {
        socket.close();
    }

    private void send(String text, SocketAddress address) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        try {
            socket.send(new DatagramPacket(data, data.length, address));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private final DatagramSocket socket;
    private final Map<String, SocketAddress> users = new ConcurrentHashMap<String, SocketAddress>();
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
}
