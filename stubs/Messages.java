/*
 * Stand-in for the switch's message service (part of stubs/Switch.java): routes the app's SIP MESSAGE requests
 * (Messenger: X-Message-Id/X-Part parts, X-Group for group messages, X-Group-Event/-Subject/-Members for group
 * updates) between the accounts the switch keeps, keeps the groups (subject, members), and stores messages for
 * accounts that are not registered until they are (store and forward). Answers 200 (delivered), 202 (stored),
 * 403 (sender not registered from that address or not in the group), 404 (no such account or group). It also holds
 * each account's presence as published (PUBLISH, text/plain "status;note") and answers a registered account's SUBSCRIBE
 * (Event: presence, one number a line) with 200 and a NOTIFY naming the switch's accounts among the numbers, "number;status;note" a line.
 */
package stubs;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Messages {
    private static final class Group {
        String subject;
        final Set<String> members = new LinkedHashSet<>();
    }

    private final Switch sw;
    private final Map<String, Group> groups = new ConcurrentHashMap<>();
    private final Map<String, List<String[]>> waiting = new ConcurrentHashMap<>();
    private final List<String[]> log = new ArrayList<>();
    private final AtomicInteger cseq = new AtomicInteger();
    private final Map<String, String> presence = new ConcurrentHashMap<>();

    Messages(Switch sw) {
        this.sw = sw;
    }

    /** Every routed message as {from, to, extra headers, body}, in order. */
    public synchronized List<String[]> log() {
        return new ArrayList<>(log);
    }

    /** The "status;note" an account last published (PUBLISH, Event: presence), or null. */
    public String presence(String user) {
        return presence.get(user);
    }

    String publish(String text, InetSocketAddress from) {
        String sender = Switch.uriUser(header(text, "From"));
        if (sender == null || !from.equals(sw.address(sender))) return sw.reply(text, 403, "Forbidden", from);
        int at = text.indexOf("\r\n\r\n");
        presence.put(sender, at < 0 ? "" : text.substring(at + 4));
        return sw.reply(text, 200, "OK", from);
    }

    /** An account's presence as if it had published it. */
    public void setPresence(String user, String statusAndNote) {
        presence.put(user, statusAndNote);
    }

    String subscribe(String text, InetSocketAddress from) {
        String sender = Switch.uriUser(header(text, "From"));
        if (sender == null || !from.equals(sw.address(sender))) return sw.reply(text, 403, "Forbidden", from);
        int at = text.indexOf("\r\n\r\n");
        StringBuilder body = new StringBuilder();
        for (String number : (at < 0 ? "" : text.substring(at + 4)).split("\r\n"))
            if (sw.hasAccount(number)) body.append(number).append(';').append(presence.getOrDefault(number, ";")).append("\r\n");
        send("NOTIFY", sender, sender, "Event: presence\r\nSubscription-State: active\r\n", body.toString());
        return sw.reply(text, 200, "OK", from);
    }

    /** The members of a group, or null. */
    public Set<String> members(String group) {
        Group g = groups.get(group);
        return g == null ? null : new LinkedHashSet<>(g.members);
    }

    public String subject(String group) {
        Group g = groups.get(group);
        return g == null ? null : g.subject;
    }

    /** A message to an account from a number (an outside sender or the SMS server), in parts of 400 characters sent last first; false if there is no such account. */
    public boolean deliver(String from, String to, String text) {
        if (!sw.hasAccount(to)) return false;
        long id = System.nanoTime();
        int n = Math.max(1, (text.length() + 399) / 400);
        for (int i = n - 1; i >= 0; i--)
            route(from, to, "X-Message-Id: " + id + "\r\nX-Part: " + (i + 1) + "/" + n + "\r\n", text.substring(i * 400, Math.min(text.length(), i * 400 + 400)));
        return true;
    }

    String handle(String text, InetSocketAddress from) {
        int at = text.indexOf("\r\n\r\n");
        String head = at < 0 ? text : text.substring(0, at), body = at < 0 ? "" : text.substring(at + 4);
        String sender = Switch.uriUser(header(head, "From")), to = Switch.uriUser(header(head, "To"));
        if (sender == null || !from.equals(sw.address(sender))) return sw.reply(text, 403, "Forbidden", from);
        String group = header(head, "X-Group"), event = header(head, "X-Group-Event");
        StringBuilder extra = new StringBuilder();
        for (String name : new String[] {"X-Message-Id", "X-Part", "X-Group", "X-Group-Event", "X-Message-Type", "X-Group-Subject", "X-Group-Members"}) {
            String v = header(head, name);
            if (v != null) extra.append(name).append(": ").append(v).append("\r\n");
        }
        if (event != null) return groupEvent(text, from, sender, group, event, header(head, "X-Group-Subject"), header(head, "X-Group-Members"), extra.toString());
        if (group != null) {
            Group g = groups.get(group);
            if (g == null) return sw.reply(text, 404, "Not Found", from);
            if (!g.members.contains(sender)) return sw.reply(text, 403, "Forbidden", from);
            for (String m : g.members) if (!m.equals(sender)) route(sender, m, extra.toString(), body);
            return sw.reply(text, 200, "OK", from);
        }
        if (to == null || !sw.hasAccount(to)) return sw.reply(text, 404, "Not Found", from);
        return route(sender, to, extra.toString(), body) ? sw.reply(text, 200, "OK", from) : sw.reply(text, 202, "Accepted", from);
    }

    private String groupEvent(String text, InetSocketAddress from, String sender, String id, String event, String subject, String members, String extra) {
        Group g = groups.get(String.valueOf(id));
        List<String> to;
        if (event.equals("IM_GROUP_CREATE")) {
            if (g != null) return sw.reply(text, 403, "Forbidden", from);
            g = new Group();
            g.subject = subject;
            g.members.add(sender);
            g.members.addAll(Arrays.asList(members.split(";")));
            groups.put(id, g);
            to = new ArrayList<>(g.members);
        } else {
            if (g == null) return sw.reply(text, 404, "Not Found", from);
            if (!g.members.contains(sender)) return sw.reply(text, 403, "Forbidden", from);
            if (event.equals("IM_GROUP_UPDATE_SUBJECT_CHANGE")) g.subject = subject;
            else if (event.equals("IM_GROUP_UPDATE_ADD")) g.members.add(members);
            to = new ArrayList<>(g.members);
            if (event.equals("IM_GROUP_UPDATE_REMOVE")) g.members.remove(members);
        }
        for (String m : to) {
            if (m.equals(sender)) continue;
            if (event.equals("IM_GROUP_UPDATE_ADD") && m.equals(members)) {
                route(sender, m, "X-Group: " + id + "\r\nX-Group-Event: IM_GROUP_CREATE\r\nX-Message-Type: IM_GROUP_SUBSCRIBE_SEND\r\nX-Group-Subject: "
                        + g.subject + "\r\nX-Group-Members: " + String.join(";", g.members) + "\r\n", "");
            } else {
                route(sender, m, extra, "");
            }
        }
        return sw.reply(text, 200, "OK", from);
    }

    /** Sends now if to is registered, else keeps it; true when sent. */
    private boolean route(String from, String to, String extra, String body) {
        synchronized (this) {
            log.add(new String[] {from, to, extra, body});
        }
        if (send("MESSAGE", from, to, extra, body)) return true;
        waiting.computeIfAbsent(to, k -> new ArrayList<>()).add(new String[] {from, extra, body});
        return false;
    }

    private boolean send(String method, String from, String to, String extra, String body) {
        InetSocketAddress a = sw.address(to);
        if (a == null) return false;
        String host = "127.0.0.1:" + sw.getPort();
        int n = cseq.incrementAndGet();
        try {
            sw.send(method + " sip:" + to + "@" + a.getAddress().getHostAddress() + ":" + a.getPort() + " SIP/2.0\r\nVia: SIP/2.0/UDP " + host
                    + ";branch=z9hG4bKm" + n + "\r\nFrom: <sip:" + from + "@" + host + ">;tag=m" + n + "\r\nTo: <sip:" + to + "@" + host
                    + ">\r\nCall-ID: m" + n + "@" + host + "\r\nCSeq: " + n + " " + method + "\r\n" + extra + "Content-Type: text/plain\r\nContent-Length: "
                    + body.getBytes(java.nio.charset.StandardCharsets.UTF_8).length + "\r\n\r\n" + body, a);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Hands kept messages to accounts that have registered since. */
    void flush() {
        while (!sw.stopped()) {
            for (Map.Entry<String, List<String[]>> e : waiting.entrySet()) {
                if (sw.address(e.getKey()) == null) continue;
                List<String[]> list = waiting.remove(e.getKey());
                for (String[] m : list) send("MESSAGE", m[0], e.getKey(), m[1], m[2]);
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException ex) {
                return;
            }
        }
    }

    private static String header(String head, String name) {
        Matcher m = Pattern.compile("(?im)^" + Pattern.quote(name) + ":[ \\t]*(.*?)\\s*$").matcher(head);
        return m.find() ? m.group(1) : null;
    }
}
