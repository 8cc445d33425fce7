/*
 * Stand-in for the operator's SMS server (the 0x8005 address of the configuration reply). It takes the UDP packet
 * SipRequestThread (mode 2) builds: 01 01 len16, then TLVs 01 04 operator code, 01 05 user, [01 07 password],
 * 01 06 sender name, 01 02 number, 01 03 text. The sender must be an account of the switch (and the password
 * right when sent). It answers 01 81 len16 | 01 02 number | 01 03 text | 01 0A 01 status (0 accepted, 1 refused),
 * keeps every accepted SMS, and hands it on through the switch when the number is one of its accounts (stored
 * until that account registers).
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SmsServer {
    private final DatagramSocket udp;
    private final Switch sw;
    private final Map<String, String> passwords = new HashMap<>();
    private final List<String[]> accepted = new ArrayList<>();

    /** Binds UDP on 127.0.0.1:port (0 = a free port); accounts are sw's, whose password is given here when checked. */
    public SmsServer(int port, Switch sw) throws java.io.IOException {
        udp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        this.sw = sw;
    }

    public int getPort() {
        return udp.getLocalPort();
    }

    /** Passwords to check when the app sends 01 07 (R.string.sms_auth "true"). */
    public void setPassword(String user, String password) {
        passwords.put(user, password);
    }

    /** Every accepted SMS as {user, sender name, number, text}. */
    public synchronized List<String[]> accepted() {
        return new ArrayList<>(accepted);
    }

    public SmsServer start() {
        Thread t = new Thread(this::serve, "SmsServer-" + getPort());
        t.setDaemon(true);
        t.start();
        return this;
    }

    public void stop() {
        udp.close();
    }

    private void serve() {
        byte[] buf = new byte[4096];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                if (p.getLength() < 4 || buf[0] != 1 || buf[1] != 1) continue;
                Map<Integer, String> tlv = new HashMap<>();
                int end = Math.min(p.getLength(), 4 + ((buf[2] & 0xFF) << 8 | buf[3] & 0xFF));
                for (int i = 4; i + 4 <= end; ) {
                    int n = (buf[i + 2] & 0xFF) << 8 | buf[i + 3] & 0xFF;
                    tlv.put(buf[i + 1] & 0xFF, new String(buf, i + 4, Math.min(n, end - i - 4), StandardCharsets.UTF_8));
                    i += 4 + n;
                }
                String user = tlv.get(5), pass = tlv.get(7), number = tlv.get(2), text = tlv.get(3);
                boolean ok = user != null && number != null && text != null && sw.hasAccount(user)
                        && (pass == null || pass.equals(passwords.get(user)));
                if (ok) {
                    synchronized (this) {
                        accepted.add(new String[] {user, tlv.get(6), number, text});
                    }
                    sw.messages().deliver(user, number, text);
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(new byte[] {1, (byte) 0x81, 0, 0});
                tlv(out, 2, number == null ? new byte[0] : number.getBytes(StandardCharsets.UTF_8));
                tlv(out, 3, text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8));
                tlv(out, 0x0A, new byte[] {(byte) (ok ? 0 : 1)});
                byte[] r = out.toByteArray();
                r[2] = (byte) ((r.length - 4) >> 8);
                r[3] = (byte) (r.length - 4);
                udp.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
            } catch (Exception e) {
                if (!udp.isClosed()) e.printStackTrace();
            }
        }
    }

    private static void tlv(ByteArrayOutputStream out, int tag, byte[] v) {
        out.write(1);
        out.write(tag);
        out.write(v.length >> 8);
        out.write(v.length);
        out.write(v, 0, v.length);
    }
}
