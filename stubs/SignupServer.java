/*
 * Stand-in for the operator's auto sign-up server (the 0x9008 AUTO PROVISION address of the configuration reply).
 * UDP requests as SIPProvider.sendMessage writes them, "code;phone;op code;device[;pin]" (100 sign-up, 101 PIN
 * verification, 102 voice call); answers "code;status[;username;password]" to the sender. A sign-up issues a PIN for
 * the number and sends it as an SMS (a GSM SMS-DELIVER PDU, taken with takeSms and handed to the app as SMS_RECEIVED);
 * a voice call reads the pending PIN out (spokenPin). A verified PIN creates the account on the switch.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SignupServer {
    private final DatagramSocket udp;
    private final Switch sw;
    private final String smsSender, smsText;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> pins = new ConcurrentHashMap<>(), accounts = new ConcurrentHashMap<>(),
            spoken = new ConcurrentHashMap<>();
    private final Map<String, byte[]> outbox = new ConcurrentHashMap<>();

    /** smsSender and smsText: the number the PIN SMS comes from and the text before the PIN. */
    public SignupServer(Switch sw, String smsSender, String smsText) throws IOException {
        this.udp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        this.sw = sw;
        this.smsSender = smsSender;
        this.smsText = smsText;
    }

    public int getPort() {
        return udp.getLocalPort();
    }

    public SignupServer start() {
        Thread t = new Thread(this::serve, "SignupServer-" + getPort());
        t.setDaemon(true);
        t.start();
        return this;
    }

    public void stop() {
        udp.close();
    }

    /** The PDU of the PIN SMS sent to phone, or null; taking it removes it. */
    public byte[] takeSms(String phone) {
        return outbox.remove(phone);
    }

    /** The PIN a voice call to phone read out, or null. */
    public String spokenPin(String phone) {
        return spoken.get(phone);
    }

    private void serve() {
        byte[] buf = new byte[2000];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                String[] f = new String(buf, 0, p.getLength(), StandardCharsets.UTF_8).split(";", -1);
                String phone = f.length > 1 ? f[1].replaceAll("\\D", "") : "";
                String reply = phone.isEmpty() ? f[0] + ";400" : handle(f[0], phone, f.length > 4 ? f[4] : null);
                byte[] out = reply.getBytes(StandardCharsets.UTF_8);
                udp.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
                if (f[0].equals("100") && reply.endsWith(";200") && pins.containsKey(phone) && !accounts.containsKey(phone)) {
                    outbox.computeIfAbsent(phone, k -> deliverPdu(smsSender, smsText + " " + pins.get(phone)));
                }
            } catch (Exception e) {
                if (!udp.isClosed()) e.printStackTrace();
            }
        }
    }

    private String handle(String code, String phone, String pin) {
        switch (code) {
            case "100":
                // Resends of one sign-up keep the PIN already issued.
                pins.computeIfAbsent(phone, k -> String.format("%06d", random.nextInt(1_000_000)));
                return "100;200";
            case "101": {
                String account = accounts.get(phone);
                if (account != null && account.startsWith(pin + ";")) return "101;200;" + phone + account.substring(pin.length());
                if (pin == null || !pin.equals(pins.get(phone))) return "101;403";
                String password = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
                sw.setAccount(phone, password, BigDecimal.ZERO);
                pins.remove(phone);
                accounts.put(phone, pin + ";" + password);
                return "101;200;" + phone + ";" + password;
            }
            case "102": {
                String p = pins.get(phone);
                if (p == null) return "102;404";
                spoken.put(phone, p);
                return "102;200";
            }
            default:
                return code + ";501";
        }
    }

    /** A GSM SMS-DELIVER PDU (3GPP TS 23.040) from sender with text in UCS-2, no service centre address. */
    static byte[] deliverPdu(String sender, String text) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        String digits = sender.replaceAll("\\D", "");
        o.write(0);
        o.write(0x04);
        o.write(digits.length());
        o.write(sender.startsWith("+") ? 0x91 : 0x81);
        for (int i = 0; i < digits.length(); i += 2) {
            int lo = digits.charAt(i) - '0', hi = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            o.write(hi << 4 | lo);
        }
        o.write(0);
        o.write(0x08);
        o.writeBytes(new byte[] {0x62, 0x21, 0x71, 0x41, 0x00, 0x00, 0x00});
        byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
        o.write(ud.length);
        o.writeBytes(ud);
        return o.toByteArray();
    }
}
