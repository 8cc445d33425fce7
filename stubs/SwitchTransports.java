/*
 * Stand-in for the switch's other signalling listeners: each unwraps the framing the app's transport puts on
 * the wire (app/signalling/transport/*, app/socket2/*, codec.FrameEncoder, protocol.builder.*), hands the SIP
 * text to Switch's registrar and sends the reply back in the framing the app's receiver reads (a datagram listener
 * also carries the switch's own call messages to the app).
 * Kinds: udp (plain, noting the source ports), dns (UDP, replies and the call's echoed media as a DNS TXT answer "key###Base64", one
 * answer per query: the switch's own messages wait for the client's next request and go first), quic (UDP, ConnectionWatchdog wrapping),
 * ssh (version lines, then ResumeWaiter packets), ef and tcp ([header][len16][payload]), http (extension 504),
 * ef answering each request on its own connection once and keeping the switch's own messages and late responses (a call's
 * 180, 200, BYE) for the account's polls (TcpPingThread's PING2U=user, P=password block), one message per poll connection,
 * mqtt (CONNECT/CONNACK, PUBLISH), ptls (0x17 0303 records), sni (a first record naming the host, then
 * records), rtmp (RtmpConnection handshake and chunks), tls (header + length inside TLS with the given context).
 * It also stands in for the media relay of a call made over these stream kinds: a frame that is not SIP text is the
 * call's media, sent back on its connection in the same framing (an echo, as Switch does with RTP over UDP).
 */
package stubs;

import app.socket2.HandshakeSocket;
import app.socket2.RtmpConnection;
import codec.FrameEncoder;
import com.elvalio.itelmobiledialer.protocol.builder.ConnectionWatchdog;
import com.elvalio.itelmobiledialer.protocol.builder.HttpEncoder;
import com.elvalio.itelmobiledialer.protocol.builder.ResumeWaiter;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

public final class SwitchTransports {
    private final Switch sw;
    private final int headerLength;
    public final AtomicInteger connections = new AtomicInteger(), requests = new AtomicInteger(), mediaFrames = new AtomicInteger();
    private final java.util.List<Socket> accepted = new java.util.concurrent.CopyOnWriteArrayList<>();
    public final java.util.Set<Integer> sourcePorts = java.util.concurrent.ConcurrentHashMap.newKeySet();
    public SSLContext tls;
    private final java.util.Map<String, java.util.concurrent.BlockingQueue<String>> polls = new java.util.concurrent.ConcurrentHashMap<>();

    public SwitchTransports(Switch sw, int headerLength) {
        this.sw = sw;
        this.headerLength = headerLength;
    }

    /**
     * Starts a listener of the kind on a free 127.0.0.1 port (or the given one); returns the port. A datagram kind's port is the
     * switch port the app is given, so the switch's balance service takes its port+1 and port+2.
     */
    public int listen(String kind, int port) throws IOException {
        InetAddress lo = InetAddress.getLoopbackAddress();
        if (kind.equals("udp") || kind.equals("dns") || kind.equals("quic")) {
            DatagramSocket u = sw.bind(port);
            if (kind.equals("dns")) sw.mediaWrap = b -> dnsAnswer("###" + Base64.getEncoder().encodeToString(b));
            daemon(() -> serveUdp(u, kind));
            return u.getLocalPort();
        }
        ServerSocket server = kind.equals("tls") ? tls.getServerSocketFactory().createServerSocket(port, 50, lo) : new ServerSocket(port, 50, lo);
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    connections.incrementAndGet();
                    accepted.add(s);
                    daemon(() -> serveStream(s, kind));
                } catch (IOException e) {
                    return;
                }
            }
        });
        return server.getLocalPort();
    }

    /** Closes every accepted connection, as a switch that drops its clients. */
    public void closeAll() throws IOException {
        for (Socket s : accepted) s.close();
        accepted.clear();
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "SwitchTransport");
        t.setDaemon(true);
        t.start();
    }

    private void serveUdp(DatagramSocket u, String kind) {
        boolean dns = kind.equals("dns"), plain = dns || kind.equals("udp");
        byte[] buf = new byte[65535];
        ConnectionWatchdog quic = new ConnectionWatchdog();
        quic.reset();
        java.util.Map<InetAddress, java.util.Queue<String>> waiting = new java.util.concurrent.ConcurrentHashMap<>();
        sw.sender = (text, to) -> {
            if (dns) {
                waiting.computeIfAbsent(to.getAddress(), a -> new java.util.concurrent.ConcurrentLinkedQueue<>()).add(text);
                return;
            }
            try {
                reply(u, kind, quic, text, to);
            } catch (IOException e) {
                e.printStackTrace();
            }
        };
        while (true) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                u.receive(p);
                sourcePorts.add(p.getPort());
                requests.incrementAndGet();
                int len = plain ? p.getLength() : quic.decode(buf, 0, p.getLength());
                String reply = len <= 0 ? null : sw.handle(new String(buf, 0, len, StandardCharsets.UTF_8), (InetSocketAddress) p.getSocketAddress());
                java.util.Queue<String> q = waiting.get(p.getAddress());
                // a DNS query gets one answer: the oldest waiting message, and the query's own reply waits (a REGISTER poll's is dropped)
                if (reply != null && q != null && !q.isEmpty()) {
                    if (!reply.contains(" REGISTER\r\n")) q.add(reply);
                    reply = q.poll();
                }
                if (reply != null) reply(u, kind, quic, reply, p.getSocketAddress());
            } catch (IOException e) {
                return;
            }
        }
    }

    /** A message to the app in the listener's wrapping. */
    private static synchronized void reply(DatagramSocket u, String kind, ConnectionWatchdog quic, String text, java.net.SocketAddress to) throws IOException {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        if (kind.equals("dns")) out = dnsAnswer("###" + Base64.getEncoder().encodeToString(out));
        else if (kind.equals("quic")) {
            out = java.util.Arrays.copyOf(out, out.length + ConnectionWatchdog.HEADER);
            quic.wrap(out, 0, out.length - ConnectionWatchdog.HEADER);
        }
        u.send(new DatagramPacket(out, out.length, to));
    }

    /** A DNS response with no question and one TXT answer holding text in 255-byte strings. */
    public static byte[] dnsAnswer(String text) {
        byte[] t = text.getBytes(StandardCharsets.US_ASCII);
        int n = (t.length + 254) / 255, rd = t.length + n;
        ByteArray b = new ByteArray(24 + rd);
        for (int x : new int[] {0x12, 0x34, 0x81, 0x80, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 16, 0, 1, 0, 0, 0, 60, rd >> 8, rd & 0xff}) b.appendByte(x);
        for (int i = 0; i < t.length; i += 255) b.appendByte(Math.min(255, t.length - i)).append(t, i, Math.min(255, t.length - i));
        return b.getBytes();
    }

    private void serveStream(Socket s, String kind) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            HandshakeSocket records = new HandshakeSocket();
            records.socket = s;
            RtmpConnection rtmp = new RtmpConnection();
            rtmp.socket = s;
            ResumeWaiter ssh = new ResumeWaiter();
            byte[] buf = new byte[65535];
            if (kind.equals("ssh")) {
                out.write(ResumeWaiter.VERSION.getBytes(StandardCharsets.US_ASCII));
                while (in.read() != '\n') { }
            } else if (kind.equals("mqtt")) {
                in.readUnsignedByte();
                in.skipBytes(in.readUnsignedByte());
                out.write(new byte[] {0x20, 2, 0, 0});
            } else if (kind.equals("sni")) {
                records.readRecord(buf);
            } else if (kind.equals("rtmp")) {
                in.readFully(buf, 0, RtmpConnection.SIZE + 1);
                byte[] s012 = new byte[2 * RtmpConnection.SIZE + 1];
                s012[0] = 3;
                System.arraycopy(buf, 1, s012, RtmpConnection.SIZE + 1, RtmpConnection.SIZE);
                out.write(s012);
                in.readFully(buf, 0, RtmpConnection.SIZE);
            }
            InetSocketAddress peer = (InetSocketAddress) s.getRemoteSocketAddress();
            // the switch's own requests and late responses (a call's 180, 200, BYE) to this client go on this connection
            if (!kind.equals("ef")) sw.streams.put(peer, text -> {
                try {
                    frame(kind, out, records, rtmp, ssh, new ByteArray(text));
                } catch (IOException e) {
                    sw.streams.remove(peer);
                }
            });
            while (true) {
                int len;
                switch (kind) {
                    case "ssh": len = ssh.readFrame(in, buf, 0); break;
                    case "mqtt": len = FrameEncoder.readFrame(in, buf, 0); break;
                    case "http": len = HttpEncoder.readMessage(in, buf); break;
                    case "ptls": case "sni": len = records.readRecord(buf); break;
                    case "rtmp": len = rtmp.readPacket(buf); break;
                    default:
                        in.readFully(buf, 0, headerLength + 2);
                        len = (buf[headerLength] & 0xff) << 8 | (buf[headerLength + 1] & 0xff);
                        in.readFully(buf, 0, len);
                }
                // SIP text begins with a letter; anything else is the call's media (RTP, or the padded layout), echoed back as it came
                boolean media = len > 0 && !Character.isLetter(buf[0]);
                ByteArray r;
                if (media) {
                    mediaFrames.incrementAndGet();
                    r = new ByteArray(buf, 0, len);
                } else if (kind.equals("ef") && new String(buf, 0, len, StandardCharsets.UTF_8).startsWith("PING2U=")) {
                    // a poll: the next message kept for its account, once the password is right
                    String[] lines = new String(buf, 0, len, StandardCharsets.UTF_8).split("\r\n");
                    String user = lines[0].substring(7);
                    if (lines.length < 2 || !sw.authenticates(user, lines[1].substring(2))) break;
                    java.util.concurrent.BlockingQueue<String> q = polls.computeIfAbsent(user, u -> new java.util.concurrent.LinkedBlockingQueue<>());
                    String next = null;
                    while (next == null && !s.isClosed()) next = q.poll(200, java.util.concurrent.TimeUnit.MILLISECONDS);
                    if (next == null) break;
                    r = new ByteArray(next);
                } else {
                    requests.incrementAndGet();
                    String text = new String(buf, 0, len, StandardCharsets.UTF_8);
                    if (kind.equals("ef")) {
                        // what the switch sends to the client that made this request waits for the client's poll
                        java.util.regex.Matcher from = java.util.regex.Pattern.compile("(?m)^(?:From|f)\\s*:(.*)$").matcher(text);
                        String user = from.find() ? Switch.uriUser(from.group(1)) : null;
                        if (user != null) sw.streams.put(peer, m -> polls.computeIfAbsent(user, u -> new java.util.concurrent.LinkedBlockingQueue<>()).add(m));
                    }
                    String reply = sw.handle(text, peer);
                    if (reply == null) continue;
                    r = new ByteArray(reply);
                }
                frame(kind, out, records, rtmp, ssh, r);
            }
        } catch (IOException | InterruptedException e) {
        } finally {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Writes r on the connection in the kind's framing (the reader's thread and the switch's own requests share it). */
    private void frame(String kind, OutputStream out, HandshakeSocket records, RtmpConnection rtmp, ResumeWaiter ssh, ByteArray r) throws IOException {
        synchronized (out) {
            int n = r.length;
            switch (kind) {
                case "ssh":
                    r.append(new byte[32], 0, 32);
                    out.write(r.arr, 0, ssh.encode(r.arr, 0, n));
                    break;
                case "mqtt":
                    n = FrameEncoder.encode(r);
                    out.write(r.arr, r.offset, n);
                    break;
                case "http":
                    out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + n + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    out.write(r.arr, r.offset, n);
                    break;
                case "ptls": case "sni": records.send(r.arr, r.offset, r.length); break;
                case "rtmp": rtmp.writePacket(r.arr, r.offset, r.length); break;
                default:
                    out.write(new byte[headerLength]);
                    out.write(new byte[] {(byte) (r.length >> 8), (byte) r.length});
                    out.write(r.arr, r.offset, r.length);
            }
            out.flush();
        }
    }
}
