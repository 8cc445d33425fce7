/*
 * Stand-in for the operator's billing HTTP server (StunInfo.billingUrl): /api/addFundAPI.jsp answers
 * the recharge history GET of recharge.HistoryRequestTask (type=rechargeHistory&historyCount=N&user=&password=&nonce=)
 * and applies the recharge form POST of privodex.RechargeHelper (type=recharge&user=&password= in the query,
 * form CustomerID, Amount). It keeps each user's password, balance and recharges and replies JSON
 * {"responseCode":N,"description":"...","balance":"B"[,"history":[{"date":"dd-MM-yyyy HH:mm:ss","amount":"A"}]]}
 * with the codes RechargeTask maps: 118 recharge done, 122 history found, 103 unknown user, 108 wrong password,
 * 105 missing parameter, 109 customer is not the user, 114 bad amount, 121 history count out of range.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BillingServer {
    public static final String DATE_FORMAT = "dd-MM-yyyy HH:mm:ss";

    static final class Account {
        final String password;
        BigDecimal balance;
        final List<String[]> recharges = new ArrayList<>();

        Account(String password, BigDecimal balance) {
            this.password = password;
            this.balance = balance;
        }
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final HttpServer server;
    private volatile long delayMillis;

    public BillingServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/addFundAPI.jsp", this::handle);
    }

    public BillingServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The billingUrl the app is pointed at. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void addUser(String user, String password, String balance) {
        accounts.put(user, new Account(password, new BigDecimal(balance)));
    }

    /** A recharge made earlier (date in DATE_FORMAT); it does not change the balance. */
    public synchronized void addRecharge(String user, String date, String amount) {
        accounts.get(user).recharges.add(new String[] {date, amount});
    }

    public synchronized String getBalance(String user) {
        return accounts.get(user).balance.toPlainString();
    }

    public synchronized List<String[]> getRecharges(String user) {
        return new ArrayList<>(accounts.get(user).recharges);
    }

    /** Delay before every answer (to make the app's 10 s timeouts expire). */
    public void setDelayMillis(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (delayMillis > 0) Thread.sleep(delayMillis);
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            String reply;
            if ("POST".equals(exchange.getRequestMethod())) {
                Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
                reply = recharge(query, form);
            } else if ("rechargeHistory".equals(query.get("type"))) {
                reply = history(query);
            } else {
                reply = json(114, "Invalid parameter", null, null);
            }
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (InterruptedException | IOException e) {
            exchange.close();
        }
    }

    private synchronized String recharge(Map<String, String> query, Map<String, String> form) {
        String user = query.get("user"), customer = form.get("CustomerID"), amount = form.get("Amount");
        if (user == null || query.get("password") == null || customer == null || amount == null) return json(105, "Insufficient Parameter", null, null);
        Account account = accounts.get(user);
        if (account == null) return json(103, "Invalid User", null, null);
        if (!account.password.equals(query.get("password"))) return json(108, "Invalid password", null, null);
        if (!customer.equals(user)) return json(109, "Invalid User", account, null);
        BigDecimal value;
        try {
            value = new BigDecimal(amount);
        } catch (NumberFormatException e) {
            return json(114, "Invalid parameter", account, null);
        }
        if (value.signum() <= 0) return json(114, "Invalid parameter", account, null);
        account.balance = account.balance.add(value);
        account.recharges.add(new String[] {new SimpleDateFormat(DATE_FORMAT).format(new Date()), value.toPlainString()});
        return json(118, "Recharge Successful", account, null);
    }

    /** The newest historyCount recharges, in the order they were stored. */
    private synchronized String history(Map<String, String> query) {
        Account account = accounts.get(String.valueOf(query.get("user")));
        if (account == null) return json(103, "Invalid User", null, null);
        if (!account.password.equals(query.get("password"))) return json(108, "Invalid password", null, null);
        int count;
        try {
            count = Integer.parseInt(query.get("historyCount"));
        } catch (NumberFormatException e) {
            count = 0;
        }
        if (count < 1 || count > 50) return json(121, "Number of Recharge count not within valid range", account, null);
        List<String[]> newest = new ArrayList<>(account.recharges);
        newest.sort((a, b) -> Long.compare(time(b[0]), time(a[0])));
        List<String[]> kept = newest.subList(0, Math.min(count, newest.size()));
        List<String[]> listed = new ArrayList<>();
        for (String[] r : account.recharges) if (kept.contains(r)) listed.add(r);
        return json(122, "Recharge History found", account, listed);
    }

    private static long time(String date) {
        try {
            return new SimpleDateFormat(DATE_FORMAT).parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    private static String json(int code, String description, Account account, List<String[]> history) {
        StringBuilder sb = new StringBuilder("{\"responseCode\":").append(code).append(",\"description\":").append(quote(description));
        if (account != null) sb.append(",\"balance\":").append(quote(account.balance.toPlainString()));
        if (history != null) {
            sb.append(",\"history\":[");
            for (int i = 0; i < history.size(); i++) {
                sb.append(i > 0 ? "," : "").append("{\"date\":").append(quote(history.get(i)[0]))
                        .append(",\"amount\":").append(quote(history.get(i)[1])).append('}');
            }
            sb.append(']');
        }
        return sb.append('}').toString();
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Map<String, String> parse(String s) {
        Map<String, String> map = new HashMap<>();
        if (s == null) return map;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }
}
