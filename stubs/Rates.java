/*
 * Stand-in for the operator's rate service (the 0x9009 address, on the switch: stubs/Switch.java dispatches to it):
 * answers DialerTask's rate query, a SIP INFO whose text/plain body is "iTelSwitchPlus:DialedNumber: <number>",
 * from the rate table it keeps (longest matching prefix): 200 OK with the body "Rate=<rate>", 404 when no prefix
 * matches, 403 when the asking account is not registered from that address.
 */
package stubs;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Rates {
    private final Switch sw;
    private final Map<String, String> table = new ConcurrentHashMap<>();

    Rates(Switch sw) {
        this.sw = sw;
    }

    /** The rate shown for numbers starting with prefix, e.g. "0.05 USD/min". */
    public void setRate(String prefix, String rate) {
        table.put(prefix, rate);
    }

    String handle(String text, InetSocketAddress from) {
        Matcher u = Pattern.compile("(?im)^From:.*?sips?:([^@;>\\s]+)@").matcher(text), n = Pattern.compile("DialedNumber:\\s*(\\d+)").matcher(text);
        if (!u.find() || !from.equals(sw.address(u.group(1)))) return sw.reply(text, 403, "Forbidden", from);
        String best = null;
        for (String p : table.keySet()) if (n.find(0) && n.group(1).startsWith(p) && (best == null || p.length() > best.length())) best = p;
        if (best == null) return sw.reply(text, 404, "Not Found", from);
        String body = "Rate=" + table.get(best);
        return sw.reply(text, 200, "OK", from).replace("Content-Length: 0\r\n\r\n", "Content-Type: text/plain\r\nContent-Length: " + body.length() + "\r\n\r\n" + body);
    }
}
