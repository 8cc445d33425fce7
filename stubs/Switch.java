/*
 * Stand-in for the operator's switch (the 0x8001 address of the configuration reply): a SIP registrar over
 * UDP (RFC 3261 text, Digest MD5 authentication per RFC 2617 without qop) that keeps accounts and contact
 * bindings, and the balance service SocketCheckerThread (mode 2) asks over TCP: the request framed
 * [header][len16][payload] on port+1, the reply in the same framing on the connection the client opened to port+2
 * (next to its own UDP port and to each datagram listener's of SwitchTransports).
 * Messages (SIP MESSAGE: IM, group chat, SMS handed over by SmsServer) and presence (PUBLISH, SUBSCRIBE/NOTIFY) are kept by stubs/Messages.java, rate
 * queries (INFO "DialedNumber:") answered by stubs/Rates.java.
 * Calls: an INVITE from a registered account to a number the switch knows rings (100, 180) and is answered (200, resent until the ACK,
 * with SDP) after the ring time (an INVITE without Call-ID, the DNS extension's short form, is named by the switch);
 * the call's RTP is echoed back and its telephone-events (RFC 4733) kept as digits;
 * BYE/CANCEL end it and its seconds are charged at the rate. callApp places an incoming call to a registered
 * account (its REGISTER's source address), hangUp sends the BYE from the switch's side. A datagram listener of
 * SwitchTransports that carries the app sets how the switch's own messages (sender) and the echoed media (mediaWrap) go back.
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
    private final List<ServerSocket> balanceServers = new java.util.concurrent.CopyOnWriteArrayList<>();
    private volatile String realm = "switch";
    private volatile String currency = "USD";
    private volatile int headerLength;
    private final Messages messages = new Messages(this);
    private final Rates rates = new Rates(this);

    /** Binds UDP on port and TCP on port+1 and port+2 (127.0.0.1); port 0 picks a free triple. */
    public Switch(int port) throws IOException {
        udp = bind(port);
    }

    /**
     * A UDP socket on port (0: a free one) whose port+1 and port+2 (TCP, 127.0.0.1) take this switch's balance requests and
     * reply connections: the app asks the balance next to the port it signals to, the switch's own or a datagram listener's.
     */
    DatagramSocket bind(int port) throws IOException {
        InetAddress lo = InetAddress.getLoopbackAddress();
        for (int attempt = 0; ; attempt++) {
            DatagramSocket u = new DatagramSocket(new InetSocketAddress(lo, port));
            ServerSocket a = null;
            try {
                a = new ServerSocket(u.getLocalPort() + 1, 50, lo);
                ServerSocket b = new ServerSocket(u.getLocalPort() + 2, 50, lo), requests = a;
                balanceServers.add(a);
                balanceServers.add(b);
                daemon(() -> accept(requests, true), "Switch-balance-req-" + u.getLocalPort());
                daemon(() -> accept(b, false), "Switch-balance-rep-" + u.getLocalPort());
                return u;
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

    /** Whether password is user's (the EF poll's PING2U block carries both in the clear). */
    boolean authenticates(String user, String password) {
        Account a = user == null ? null : accounts.get(user);
        return a != null && a.password.equals(password);
    }

    /** Where user's REGISTER came from while registered, else null. */
    InetSocketAddress address(String user) {
        return isRegistered(user) ? accounts.get(user).source : null;
    }

    boolean stopped() {
        return udp.isClosed();
    }

    String reply(String request, int code, String reason, InetSocketAddress from) {
        return new Sip(request).response(code, reason, from);
    }

    public Switch start() {
        daemon(this::serveUdp, "Switch-udp-" + getPort());
        daemon(messages::flush, "Switch-messages-" + getPort());
        return this;
    }

    public void stop() {
        udp.close();
        try {
            for (ServerSocket server : balanceServers) server.close();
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
                    callResponse(new Sip(text), text, (InetSocketAddress) p.getSocketAddress());
                    continue;
                }
                String reply = handle(text, (InetSocketAddress) p.getSocketAddress());
                if (reply == null) continue;
                byte[] out = reply.getBytes(StandardCharsets.UTF_8);
                udp.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
            } catch (Exception e) {
                if (!udp.isClosed()) e.printStackTrace();
            }
        }
    }

    /** A request's reply (messages, rates, presence, the registrar and calls), or null for a response; for every transport. */
    public String handle(String text, InetSocketAddress from) {
        return text.startsWith("SIP/2.0") ? null : text.startsWith("MESSAGE ") ? messages.handle(text, from)
                : text.startsWith("INFO ") && text.contains("DialedNumber:") ? rates.handle(text, from)
                : text.startsWith("PUBLISH ") ? messages.publish(text, from)
                : text.startsWith("SUBSCRIBE ") ? messages.subscribe(text, from)
                : handleSip(new Sip(text), from);
    }

    private String handleSip(Sip req, InetSocketAddress from) {
        try {
            switch (req.method) {
                case "REGISTER":
                    return register(req, from);
                case "OPTIONS":
                    return req.response(200, "OK", from);
                case "INVITE": case "ACK": case "BYE": case "CANCEL":
                    return callRequest(req, from);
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

    /** A call through the switch: its parties, state, final code, the media it echoed and the digits it heard. */
    public static final class Call {
        public final String callId, caller, callee;
        public volatile String state = "ringing";
        public volatile int code, rtpPackets;
        public final StringBuilder digits = new StringBuilder();
        volatile InetSocketAddress app;
        volatile Sip invite;
        volatile long answeredAt;
        public volatile boolean acked;
        DatagramSocket media;

        Call(String callId, String caller, String callee) {
            this.callId = callId;
            this.caller = caller;
            this.callee = callee;
        }
    }

    private final Map<String, Call> calls = new ConcurrentHashMap<>();
    private final java.util.Set<String> numbers = ConcurrentHashMap.newKeySet();
    private volatile long ringMs = 300;
    private volatile BigDecimal ratePerMinute = BigDecimal.ZERO;

    /** A number the switch answers. */
    public void addNumber(String number) { numbers.add(number); }

    public void setRingMs(long ms) { ringMs = ms; }

    public void setRatePerMinute(BigDecimal rate) { ratePerMinute = rate; }

    /** The latest call with number as a party, or null. */
    public Call getCall(String number) {
        Call last = null;
        for (Call c : calls.values()) if ((number.equals(c.callee) || number.equals(c.caller)) && (last == null || c.callId.compareTo(last.callId) > 0)) last = c;
        return last;
    }

    private String callRequest(Sip req, InetSocketAddress from) {
        String id = req.header("Call-ID");
        // the short INVITE of the DNS extension names no call: the switch names it after the request (a resend finds
        // its call while that is up) and its answers carry the name
        if (id == null && req.method.equals("INVITE")) {
            id = "dns" + md5(req.header("From") + req.header("To") + req.body);
            Call old = calls.get(id);
            if (old != null && !old.state.equals("ringing") && !old.state.equals("answered")) calls.remove(id);
            req.headers.add(new String[] {"Call-ID", id});
        }
        Call c = id == null ? null : calls.get(id);
        if (req.method.equals("ACK")) {
            if (c != null) c.acked = true;
            return null;
        }
        if (!req.method.equals("INVITE")) {
            if (c == null) return req.response(481, "Call/Transaction Does Not Exist", from);
            boolean cancel = req.method.equals("CANCEL") && c.state.equals("ringing");
            endCall(c, cancel ? "cancelled" : "ended");
            if (cancel) send(c.invite.response(487, "Request Terminated", c.app), c.app);
            return req.response(200, "OK", from);
        }
        if (c != null) return null;
        String caller = uriUser(req.header("From")), callee = uriUser(req.header("To"));
        if (caller == null || !isRegistered(caller)) return req.response(403, "Forbidden", from);
        if (callee == null || !numbers.contains(callee)) return req.response(404, "Not Found", from);
        Call call = new Call(id, caller, callee);
        call.app = from;
        call.invite = req;
        calls.put(id, call);
        send(req.response(180, "Ringing", from), from);
        daemon(() -> answer(call, req.body), "Switch-call");
        return req.response(100, "Trying", from);
    }

    private void answer(Call c, String offer) {
        try {
            Thread.sleep(ringMs);
            if (!c.state.equals("ringing")) return;
            c.media = echo(c);
            c.state = "answered";
            c.answeredAt = System.currentTimeMillis();
            String ok = c.invite.response(200, "OK", c.app, "Contact: <sip:" + c.callee + "@127.0.0.1:" + getPort() + ">");
            for (int i = 0; i < 7 && !c.acked && c.state.equals("answered"); i++) {
                send(withSdp(ok, c.media.getLocalPort(), offer), c.app);
                Thread.sleep(500L << Math.min(i, 2));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String withSdp(String response, int port, String offer) {
        Matcher m = Pattern.compile("m=audio \\d+ RTP/AVP (\\d+)").matcher(offer == null ? "" : offer);
        String pt = m.find() ? m.group(1) : "0", sdp = "v=0\r\no=switch 1 1 IN IP4 127.0.0.1\r\ns=call\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio " + port
                + " RTP/AVP " + pt + " 101\r\na=rtpmap:101 telephone-event/8000\r\n";
        return response.replace("Content-Length: 0\r\n\r\n", "Content-Type: application/sdp\r\nContent-Length: " + sdp.length() + "\r\n\r\n" + sdp);
    }

    /** How echoed media is wrapped (the DNS listener sets it: each answer goes to the socket its query came from); null: as it came. */
    public volatile java.util.function.UnaryOperator<byte[]> mediaWrap;

    /** The call's media socket: RTP is sent back where it came from; events are kept as digits once (end bit). */
    private DatagramSocket echo(Call c) throws IOException {
        DatagramSocket s = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        daemon(() -> {
            byte[] b = new byte[2048];
            int lastEventTs = -1;
            while (!s.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(b, b.length);
                    s.receive(p);
                    if (p.getLength() < 12) continue;
                    if (p.getLength() >= 16 && (b[0] & 0xC0) == 0x80 && (b[1] & 0x7F) == 101) {
                        int ts = ((b[4] & 0xFF) << 24 | (b[5] & 0xFF) << 16 | (b[6] & 0xFF) << 8 | b[7] & 0xFF) * 16 + b[12];
                        if ((b[13] & 0x80) != 0 && ts != lastEventTs) {
                            lastEventTs = ts;
                            c.digits.append("0123456789*#".charAt(b[12]));
                        }
                        continue;
                    }
                    c.rtpPackets++;
                    byte[] back = mediaWrap == null ? b : mediaWrap.apply(java.util.Arrays.copyOf(b, p.getLength()));
                    s.send(new DatagramPacket(back, mediaWrap == null ? p.getLength() : back.length, p.getSocketAddress()));
                } catch (IOException e) {
                    return;
                }
            }
        }, "Switch-media");
        return s;
    }

    private void endCall(Call c, String state) {
        if (c.media != null) c.media.close();
        if (c.state.equals("answered") && accounts.containsKey(c.caller)) {
            Account a = accounts.get(c.caller);
            long seconds = (System.currentTimeMillis() - c.answeredAt + 999) / 1000;
            a.balance = a.balance.subtract(ratePerMinute.multiply(BigDecimal.valueOf(seconds)).divide(BigDecimal.valueOf(60), 4, java.math.RoundingMode.HALF_UP));
        }
        c.state = state;
    }

    /** An incoming call from number to the registered user: returns it ringing, or null when user is not registered. */
    public Call callApp(String user, String number) throws IOException {
        Account a = accounts.get(user);
        if (!isRegistered(user) || a.source == null) return null;
        String id = "sw" + hex(new byte[] {(byte) random.nextInt(), (byte) random.nextInt(), (byte) random.nextInt(), (byte) random.nextInt()});
        Call c = new Call(id, number, user);
        c.app = a.source;
        c.media = echo(c);
        String host = "127.0.0.1:" + getPort(), sdp = "v=0\r\no=switch 1 1 IN IP4 127.0.0.1\r\ns=call\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio "
                + c.media.getLocalPort() + " RTP/AVP 0 101\r\na=rtpmap:101 telephone-event/8000\r\n";
        String text = "INVITE " + a.contact + " SIP/2.0\r\nVia: SIP/2.0/UDP " + host + ";branch=z9hG4bK" + id + "\r\nMax-Forwards: 70\r\nFrom: <sip:" + number
                + "@" + host + ">;tag=" + id + "\r\nTo: <sip:" + user + "@" + host + ">\r\nCall-ID: " + id + "\r\nCSeq: 1 INVITE\r\nContact: <sip:" + number
                + "@" + host + ">\r\nContent-Type: application/sdp\r\nContent-Length: " + sdp.length() + "\r\n\r\n" + sdp;
        c.invite = new Sip(text);
        calls.put(id, c);
        send(text, c.app);
        return c;
    }

    /** The switch ends number's call: BYE to the app. */
    public void hangUp(String number) {
        Call c = getCall(number);
        if (c == null || !c.state.equals("answered")) return;
        boolean fromApp = c.callId.startsWith("sw");
        String host = "127.0.0.1:" + getPort(), me = fromApp ? c.caller : c.callee, them = fromApp ? c.callee : c.caller;
        send("BYE sip:" + them + "@" + c.app.getAddress().getHostAddress() + " SIP/2.0\r\nVia: SIP/2.0/UDP " + host + ";branch=z9hG4bKbye" + c.callId
                + "\r\nMax-Forwards: 70\r\nFrom: <sip:" + me + "@" + host + ">\r\nTo: <sip:" + them + "@" + host + ">\r\nCall-ID: " + c.callId
                + "\r\nCSeq: 2 BYE\r\nContent-Length: 0\r\n\r\n", c.app);
        endCall(c, "ended");
    }

    /** The app's answers to the switch's INVITE: 200 answers (ACK), a final failure declines (ACK, its code kept). */
    private void callResponse(Sip res, String text, InetSocketAddress from) {
        Call c = calls.get(String.valueOf(res.header("Call-ID")));
        String cseq = String.valueOf(res.header("CSeq"));
        if (c == null || !cseq.endsWith("INVITE")) return;
        int code = Integer.parseInt(text.substring(8, 11));
        if (code < 200 || !c.state.equals("ringing")) return;
        c.code = code;
        send("ACK " + c.invite.header("Contact").replaceAll("[<>]", "") + " SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + getPort() + ";branch=z9hG4bKack" + c.callId
                + "\r\nFrom: " + res.header("From") + "\r\nTo: " + res.header("To") + "\r\nCall-ID: " + c.callId + "\r\nCSeq: 1 ACK\r\nContent-Length: 0\r\n\r\n", from);
        if (code < 300) {
            c.state = "answered";
            c.answeredAt = System.currentTimeMillis();
        } else {
            endCall(c, "declined");
        }
    }

    /** Clients on stream connections (SwitchTransports): what the switch sends them goes on their connection. */
    public final Map<InetSocketAddress, java.util.function.Consumer<String>> streams = new ConcurrentHashMap<>();
    /** How the switch's own messages reach a datagram client (a datagram listener of SwitchTransports sets it); null: plain UDP. */
    public volatile java.util.function.BiConsumer<String, InetSocketAddress> sender;

    void send(String text, InetSocketAddress to) {
        java.util.function.Consumer<String> stream = streams.get(to);
        if (stream != null) {
            stream.accept(text);
            return;
        }
        if (sender != null) {
            sender.accept(text, to);
            return;
        }
        try {
            byte[] out = text.getBytes(StandardCharsets.UTF_8);
            udp.send(new DatagramPacket(out, out.length, to));
        } catch (IOException e) {
            if (!udp.isClosed()) e.printStackTrace();
        }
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
        String body;

        Sip(String text) {
            String[] lines = text.split("\r?\n");
            method = lines[0].split(" ")[0].toUpperCase();
            for (int i = 1; i < lines.length && !lines[i].isEmpty(); i++) {
                int c = lines[i].indexOf(':');
                if (c > 0) headers.add(new String[] {full(lines[i].substring(0, c).trim()), lines[i].substring(c + 1).trim()});
            }
            int b = text.indexOf("\r\n\r\n");
            body = b < 0 ? "" : text.substring(b + 4);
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
