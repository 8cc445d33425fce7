/*
 * Stand-in for the operator's switch (the 0x8001 address of the configuration reply): a SIP registrar over
 * UDP (RFC 3261 text, Digest MD5 authentication per RFC 2617 without qop) that keeps accounts and contact
 * bindings, and the balance service SocketCheckerThread (mode 2) asks over TCP: the request framed
 * [header][len16][payload] on port+1, the reply in the same framing on the connection the client opened to port+2.
 * Messages (SIP MESSAGE: IM, group chat, SMS handed over by SmsServer) and presence (PUBLISH) are kept by stubs/Messages.java, rate
 * queries (INFO "DialedNumber:") answered by stubs/Rates.java.
 */
package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Switch {
    private static final long NONCE_LIFE_MS = 300_000;
    private static final int MAX_EXPIRES = 3600;
    private static final Pattern PARAM = Pattern.compile("(\\w+)\\s*=\\s*(\"([^\"]*)\"|[^,\\s]*)");

    private static final class Account {
        final String password;
        volatile BigDecimal balance;
        volatile String contact;
        volatile long expiresAt;
        volatile InetSocketAddress source;

        Account(String password, BigDecimal balance) {
            this.password = password;
            this.balance = balance;
        }
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Long> nonces = new ConcurrentHashMap<>();
    private final LinkedList<Socket> replySockets = new LinkedList<>();
    private final SecureRandom random = new SecureRandom();
    private DatagramSocket udp;
    private ServerSocket requestServer, replyServer;
    private volatile String realm = "switch";
    private volatile String currency = "USD";
    private volatile int headerLength;
    private final Messages messages = new Messages(this);
    private final Rates rates = new Rates(this);

    /** Binds UDP on port and TCP on port+1 and port+2 (127.0.0.1); port 0 picks a free triple. */
    public Switch(int port) throws IOException {
        InetAddress lo = InetAddress.getLoopbackAddress();
        for (int attempt = 0; ; attempt++) {
            DatagramSocket u = new DatagramSocket(new InetSocketAddress(lo, port));
            ServerSocket a = null;
            try {
                a = new ServerSocket(u.getLocalPort() + 1, 50, lo);
                ServerSocket b = new ServerSocket(u.getLocalPort() + 2, 50, lo);
                udp = u;
                requestServer = a;
                replyServer = b;
                return;
            } catch (IOException e) {
                u.close();
                if (a != null) a.close();
                if (port != 0 || attempt > 50) throw e;
            }
        }
    }

    public int getPort() {
        return udp.getLocalPort();
    }

    public void setAccount(String user, String password, BigDecimal balance) {
        accounts.put(user, new Account(password, balance));
    }

    public BigDecimal getBalance(String user) {
        Account a = accounts.get(user);
        return a == null ? null : a.balance;
    }

    public void setBalance(String user, BigDecimal balance) {
        accounts.get(user).balance = balance;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /** Header bytes before the length in TCP frames: the length of the 0x8019 HEADER the app was given. */
    public void setHeaderLength(int headerLength) {
        this.headerLength = headerLength;
    }

    public boolean isRegistered(String user) {
        Account a = accounts.get(user);
        return a != null && a.contact != null && a.expiresAt > System.currentTimeMillis();
    }

    /** The registered contact URI of user, or null. */
    public String getContact(String user) {
        return isRegistered(user) ? accounts.get(user).contact : null;
    }

    /** The messages the switch routes (IM, groups) and keeps for accounts that are not registered. */
    public Messages messages() {
        return messages;
    }

    /** The rate table that answers the app's rate queries. */
    public Rates rates() {
        return rates;
    }

    boolean hasAccount(String user) {
        return accounts.containsKey(user);
    }

    /** Where user's REGISTER came from while registered, else null. */
    InetSocketAddress address(String user) {
        return isRegistered(user) ? accounts.get(user).source : null;
    }

    boolean stopped() {
        return udp.isClosed();
    }

    void send(String text, InetSocketAddress to) throws IOException {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        udp.send(new DatagramPacket(out, out.length, to));
    }

    String reply(String request, int code, String reason, InetSocketAddress from) {
        return new Sip(request).response(code, reason, from);
    }

    public Switch start() {
        daemon(this::serveUdp, "Switch-udp-" + getPort());
        daemon(messages::flush, "Switch-messages-" + getPort());
        daemon(() -> accept(requestServer, true), "Switch-balance-req-" + getPort());
        daemon(() -> accept(replyServer, false), "Switch-balance-rep-" + getPort());
        return this;
    }

    public void stop() {
        udp.close();
        try {
            requestServer.close();
            replyServer.close();
        } catch (IOException ignored) {
        }
        synchronized (replySockets) {
            replySockets.forEach(Switch::closeQuietly);
            replySockets.clear();
        }
    }

    private static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private void serveUdp() {
        byte[] buf = new byte[65535];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                String text = new String(buf, 0, p.getLength(), StandardCharsets.UTF_8);
                if (text.startsWith("SIP/2.0")) {
                    continue;
                }
                String reply = text.startsWith("MESSAGE ") ? messages.handle(text, (InetSocketAddress) p.getSocketAddress())
                        : text.startsWith("INFO ") && text.contains("DialedNumber:") ? rates.handle(text, (InetSocketAddress) p.getSocketAddress())
                        : text.startsWith("PUBLISH ") ? messages.publish(text, (InetSocketAddress) p.getSocketAddress())
                        : handleSip(new Sip(text), (InetSocketAddress) p.getSocketAddress());
                byte[] out = reply.getBytes(StandardCharsets.UTF_8);
                udp.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
            } catch (Exception e) {
                if (!udp.isClosed()) e.printStackTrace();
            }
        }
    }

    private String handleSip(Sip req, InetSocketAddress from) {
        try {
            switch (req.method) {
                case "REGISTER":
                    return register(req, from);
                case "OPTIONS":
                    return req.response(200, "OK", from);
                default:
                    return req.response(501, "Not Implemented", from);
            }
        } catch (RuntimeException e) {
            return req.response(400, "Bad Request", from);
        }
    }

    private String register(Sip req, InetSocketAddress from) {
        String auth = req.header("Authorization");
        if (auth == null || !auth.trim().regionMatches(true, 0, "Digest", 0, 6)) {
            return challenge(req, from, false);
        }
        Map<String, String> p = new HashMap<>();
        Matcher m = PARAM.matcher(auth.trim().substring(6));
        while (m.find()) {
            p.put(m.group(1).toLowerCase(), m.group(3) != null ? m.group(3) : m.group(2));
        }
        Long issued = nonces.get(String.valueOf(p.get("nonce")));
        if (issued == null || System.currentTimeMillis() - issued > NONCE_LIFE_MS) {
            return challenge(req, from, issued != null);
        }
        String user = p.get("username");
        Account a = user == null ? null : accounts.get(user);
        String aor = uriUser(req.header("To"));
        if (a == null || !realm.equals(p.get("realm")) || !user.equals(aor) || !md5(md5(user + ":" + realm + ":" + a.password)
                + ":" + p.get("nonce") + ":" + md5("REGISTER:" + p.get("uri"))).equalsIgnoreCase(String.valueOf(p.get("response")))) {
            return req.response(403, "Forbidden", from);
        }
        String contact = req.header("Contact");
        if (contact == null) {
            return req.response(200, "OK", from, isRegistered(user) ? "Contact: <" + a.contact + ">;expires="
                    + (a.expiresAt - System.currentTimeMillis()) / 1000 : null);
        }
        int expires = MAX_EXPIRES;
        Matcher e = Pattern.compile(";\\s*expires\\s*=\\s*(\\d+)", Pattern.CASE_INSENSITIVE).matcher(contact.substring(Math.max(0, contact.indexOf('>'))));
        if (e.find()) {
            expires = Integer.parseInt(e.group(1));
        } else if (req.header("Expires") != null) {
            expires = Integer.parseInt(req.header("Expires").trim());
        }
        expires = Math.min(expires, MAX_EXPIRES);
        String uri = contact.contains("<") ? contact.substring(contact.indexOf('<') + 1, contact.indexOf('>')) : contact.split(";")[0].trim();
        if (expires == 0) {
            return unregister(req, from, a, uri);
        } else {
            a.contact = uri;
            a.source = from;
            a.expiresAt = System.currentTimeMillis() + expires * 1000L;
        }
        return req.response(200, "OK", from, "Contact: <" + uri + ">;expires=" + expires, "Expires: " + expires);
    }

    /**
     * REGISTER with expires 0 removes only that contact's binding (RFC 3261 10.3). From another contact it removes
     * nothing: the app's PIN change sends it with the new PIN and password, and the digest check above answers it.
     */
    private String unregister(Sip req, InetSocketAddress from, Account a, String uri) {
        if (uri.equals(a.contact)) {
            a.contact = null;
            a.expiresAt = 0;
        }
        return req.response(200, "OK", from, a.contact == null ? null : "Contact: <" + a.contact + ">;expires="
                + (a.expiresAt - System.currentTimeMillis()) / 1000);
    }

    private String challenge(Sip req, InetSocketAddress from, boolean stale) {
        long now = System.currentTimeMillis();
        nonces.values().removeIf(t -> now - t > NONCE_LIFE_MS);
        byte[] b = new byte[16];
        random.nextBytes(b);
        String nonce = hex(b);
        nonces.put(nonce, now);
        return req.response(401, "Unauthorized", from, "WWW-Authenticate: Digest realm=\"" + realm + "\", nonce=\"" + nonce
                + "\", algorithm=MD5" + (stale ? ", stale=true" : ""));
    }

    private void accept(ServerSocket server, boolean requests) {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                if (requests) {
                    daemon(() -> balance(s), "Switch-balance");
                } else {
                    synchronized (replySockets) {
                        replySockets.add(s);
                        replySockets.notifyAll();
                    }
                }
            } catch (IOException e) {
                if (!server.isClosed()) e.printStackTrace();
            }
        }
    }

    private void balance(Socket in) {
        Socket out = null;
        try (in) {
            in.setSoTimeout(10_000);
            DataInputStream data = new DataInputStream(in.getInputStream());
            int h = headerLength;
            data.readFully(new byte[h]);
            byte[] payload = new byte[data.readUnsignedShort()];
            data.readFully(payload);
            Sip req = new Sip(new String(payload, StandardCharsets.UTF_8));
            InetSocketAddress from = (InetSocketAddress) in.getRemoteSocketAddress();
            Account a = accounts.get(String.valueOf(uriUser(req.header("From"))));
            String reply = a == null ? req.response(404, "Not Found", from)
                    : req.response(200, "OK", from, "Balance: " + a.balance.toPlainString(), "Currency: " + currency);
            out = replySocket(in.getInetAddress());
            if (out == null) {
                return;
            }
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            byte[] frame = new byte[h + 2 + body.length];
            random.nextBytes(frame);
            frame[h] = (byte) (body.length >> 8);
            frame[h + 1] = (byte) body.length;
            System.arraycopy(body, 0, frame, h + 2, body.length);
            OutputStream os = out.getOutputStream();
            os.write(frame);
            os.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) closeQuietly(out);
        }
    }

    /** The oldest still-open connection that address opened to port+2, waiting up to 5 s for one. */
    private Socket replySocket(InetAddress address) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        synchronized (replySockets) {
            while (System.currentTimeMillis() < end) {
                for (Iterator<Socket> it = replySockets.iterator(); it.hasNext(); ) {
                    Socket s = it.next();
                    if (!s.getInetAddress().equals(address)) continue;
                    it.remove();
                    if (open(s)) return s;
                    closeQuietly(s);
                }
                replySockets.wait(Math.max(1, end - System.currentTimeMillis()));
            }
        }
        return null;
    }

    private static boolean open(Socket s) {
        try {
            s.setSoTimeout(1);
            return s.getInputStream().read() != -1;
        } catch (SocketTimeoutException e) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    /** The user part of the first SIP/SIPS URI in a From/To/Contact value. */
    static String uriUser(String value) {
        if (value == null) return null;
        Matcher m = Pattern.compile("sips?:([^@;>\\s]+)@").matcher(value);
        return m.find() ? m.group(1) : null;
    }

    static String md5(String s) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xFF));
        return sb.toString();
    }

    /** A parsed SIP request: method and headers in order (compact names expanded). */
    private final class Sip {
        final String method;
        final List<String[]> headers = new ArrayList<>();

        Sip(String text) {
            String[] lines = text.split("\r?\n");
            method = lines[0].split(" ")[0].toUpperCase();
            for (int i = 1; i < lines.length && !lines[i].isEmpty(); i++) {
                int c = lines[i].indexOf(':');
                if (c > 0) headers.add(new String[] {full(lines[i].substring(0, c).trim()), lines[i].substring(c + 1).trim()});
            }
        }

        private String full(String name) {
            switch (name.toLowerCase()) {
                case "v": return "Via";
                case "f": return "From";
                case "t": return "To";
                case "i": return "Call-ID";
                case "m": return "Contact";
                case "l": return "Content-Length";
                default: return name;
            }
        }

        String header(String name) {
            for (String[] h : headers) if (h[0].equalsIgnoreCase(name)) return h[1];
            return null;
        }

        String response(int code, String reason, InetSocketAddress from, String... extra) {
            StringBuilder sb = new StringBuilder("SIP/2.0 ").append(code).append(' ').append(reason).append("\r\n");
            boolean first = true;
            for (String[] h : headers) {
                String v = h[1];
                if (h[0].equalsIgnoreCase("Via")) {
                    if (first) {
                        v = v.replaceFirst(";\\s*rport(?=;|$)", ";rport=" + from.getPort()) + ";received=" + from.getAddress().getHostAddress();
                        first = false;
                    }
                } else if (h[0].equalsIgnoreCase("To")) {
                    if (!v.toLowerCase().contains(";tag=")) v += ";tag=" + hex(new byte[] {(byte) random.nextInt(), (byte) random.nextInt(), (byte) random.nextInt(), (byte) random.nextInt()});
                } else if (!h[0].equalsIgnoreCase("From") && !h[0].equalsIgnoreCase("Call-ID") && !h[0].equalsIgnoreCase("CSeq")) {
                    continue;
                }
                sb.append(h[0]).append(": ").append(v).append("\r\n");
            }
            for (String e : extra) if (e != null) sb.append(e).append("\r\n");
            return sb.append("Content-Length: 0\r\n\r\n").toString();
        }
    }
}
