/*
 * Stand-in for the operator's configuration (provisioning, "STUN") server that StunProvider asks over UDP.
 * It reads the request as StunProvider.buildRequestPacket / buildRequestPacketAlt write it (random header,
 * TLV body xored with the header) and answers in the form processStunResponse parses, from the settings
 * configured per opcode (the request's 0x8000 attribute).
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ConfigServer {

    /** What the server hands out for one opcode. Addresses may be left null (not sent). */
    public static final class Settings {
        public InetSocketAddress switchAddress, smsServer, balanceServer, rateServer, topUpServer, signupServer;
        /** Further attributes sent as they are (type -> value), e.g. 0x8003 operator name, 0x9071 protocol list. */
        public final Map<Integer, byte[]> attributes = new LinkedHashMap<>();

        public Settings(InetSocketAddress switchAddress) {
            this.switchAddress = switchAddress;
        }

        public Settings put(int type, String value) {
            attributes.put(type, value.getBytes(StandardCharsets.UTF_8));
            return this;
        }

        public Settings put(int type, int value16) {
            attributes.put(type, new byte[] {(byte) (value16 >> 8), (byte) value16});
            return this;
        }
    }

    private final Map<String, Settings> byOpcode = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final DatagramSocket socket;
    private volatile int requests;

    public ConfigServer(int port) throws SocketException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** Number of well-formed requests answered so far. */
    public int getRequestCount() {
        return requests;
    }

    public void configure(String opcode, Settings settings) {
        byOpcode.put(opcode, settings);
    }

    public void remove(String opcode) {
        byOpcode.remove(opcode);
    }

    public ConfigServer start() {
        Thread t = new Thread(this::serve, "ConfigServer-" + getPort());
        t.setDaemon(true);
        t.start();
        return this;
    }

    public void stop() {
        socket.close();
    }

    private void serve() {
        byte[] buf = new byte[4096];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                byte[] reply = answer(buf, p.getLength());
                if (reply != null) {
                    socket.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                }
            } catch (Exception e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** Returns the reply for one request, or null when the request is not in either of the app's forms. */
    byte[] answer(byte[] in, int len) {
        int hdr = headerLength(in, len);
        if (hdr == 0) {
            return null;
        }
        byte[] body = new byte[len];
        for (int i = hdr; i < len; i++) {
            body[i] = (byte) (in[i] ^ in[i % hdr]);
        }
        String opcode = null;
        byte[] network = null;
        for (int pos = hdr; pos + 4 <= len; ) {
            int type = u16(body, pos), l = u16(body, pos + 2);
            if (pos + 4 + l > len) {
                break;
            }
            if (type == 0x8000 && opcode == null) {
                opcode = new String(body, pos + 4, l, StandardCharsets.UTF_8);
            } else if (type == 0x9073 && l == 2 && network == null) {
                network = new byte[] {body[pos + 4], body[pos + 5]};
            }
            pos += 4 + l;
        }
        if (opcode == null) {
            return null;
        }
        requests++;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] header = new byte[hdr];
        random.nextBytes(header);
        out.writeBytes(header);
        Settings s = byOpcode.get(opcode);
        if (s == null) {
            tlv(out, 0x8001, address8(new InetSocketAddress("0.0.0.0", 0)));
        } else {
            tlv(out, 0x8001, address8(s.switchAddress));
            if (s.smsServer != null) tlv(out, 0x8005, address8(s.smsServer));
            if (s.balanceServer != null) tlv(out, 0x8013, address8(s.balanceServer));
            if (s.rateServer != null) tlv(out, 0x9009, address6(s.rateServer));
            if (s.topUpServer != null) tlv(out, 0x7001, address6(s.topUpServer));
            if (s.signupServer != null) tlv(out, 0x9008, address6(s.signupServer));
            s.attributes.forEach((type, value) -> tlv(out, type, value));
            if (network != null) tlv(out, 0x9073, network);
        }
        // processStunResponse stops 4 bytes before the end, so an empty attribute there would be lost: end with type 0.
        out.writeBytes(new byte[4]);
        byte[] reply = out.toByteArray();
        for (int i = hdr; i < reply.length; i++) {
            reply[i] ^= reply[i % hdr];
        }
        return reply;
    }

    /** 20 for buildRequestPacket (first attribute 0x0003), 4 for buildRequestPacketAlt (first 0x8000), else 0. */
    private static int headerLength(byte[] in, int len) {
        if (len >= 26 && (in[20] ^ in[0]) == 0 && (in[21] ^ in[1]) == 3 && (in[22] ^ in[2]) == 0 && (in[23] ^ in[3]) == 4) {
            return 20;
        }
        if (len >= 8 && (in[4] ^ in[0]) == (byte) 0x80 && (in[5] ^ in[1]) == 0) {
            return 4;
        }
        return 0;
    }

    private static int u16(byte[] b, int pos) {
        return (b[pos] & 0xFF) << 8 | (b[pos + 1] & 0xFF);
    }

    private static void tlv(ByteArrayOutputStream out, int type, byte[] value) {
        out.write(type >> 8);
        out.write(type);
        out.write(value.length >> 8);
        out.write(value.length);
        out.writeBytes(value);
    }

    private static byte[] address6(InetSocketAddress a) {
        byte[] ip = a.getAddress().getAddress();
        return new byte[] {(byte) (a.getPort() >> 8), (byte) a.getPort(), ip[0], ip[1], ip[2], ip[3]};
    }

    private static byte[] address8(InetSocketAddress a) {
        byte[] v = new byte[8];
        System.arraycopy(address6(a), 0, v, 2, 6);
        return v;
    }
}
