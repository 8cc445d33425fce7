/*
 * Stand-in for the operator's mobile-money server (ConnectionManager, AccountProtocol.sendLogin/sendQuoteRequest, TransferTask,
 * MoneyTransferRequestTask, CheckMobileMoneyStatusTask, BackgroundTask mode 1). TCP on 127.0.0.1; every
 * packet is u16 type, u16 length of the whole packet (header included), then u16 tag / u16 length / value;
 * request N is answered by N+1 (0x0202 when the login fails). Login 0x0482 {769 user} -> 0x0483 {1153 nonce,
 * 1103 "6"}; 0x0482 {769, 770 md5(nonce+user+password), 1153 nonce} -> 0x0483 {1103 "1", 775 [u16 id][name]...}
 * (a stale nonce gives 1103 "0"). 0x010A {769} -> 0x020A {775...}. 0x0484 {769, 770, 1153, 799 country}
 * -> 0x0485 {776 currency, 1100 type, 611 account type...}. Quote 0x0486 {769, 770, 1153, 799, 1100, 611,
 * 774 amount, 810 notify} -> 0x0487 {791 status ("0" ok, -2 low balance, -5 no rate, -8/-9 too low/high,
 * -10 invalid), 795 message, 780 SMS cost, 778 total, 1153 quote nonce}. Transfer 0x0488 {769, 770 with the
 * quote nonce, 1153, 799, 1100, 611, 773 account, 774, 810} -> 0x0489 {1165 id, 791 1/0/2, 795}. Status
 * 0x010E {769, 770, 1153, 1165 id...} -> 0x020E {1165, 791, 795}...; a pending (2) transfer is settled when
 * it is checked. It keeps users, balances, countries with fees and the transfers.
 */
package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class MobileMoneyServer extends AccountServer<MobileMoneyServer> {
    public static final class Country {
        public final int id;
        public final String name, currency;
        public final double rate, feePercent, smsCost, min, max;
        public final Map<String, List<String>> types = new LinkedHashMap<>();
        Country(int id, String name, String currency, double rate, double feePercent, double smsCost, double min, double max) {
            this.id = id; this.name = name; this.currency = currency; this.rate = rate; this.feePercent = feePercent;
            this.smsCost = smsCost; this.min = min; this.max = max;
        }
    }
    public static final class Transfer {
        public final int id;
        public final String user, account, amount;
        public final double total;
        public volatile int status;
        Transfer(int id, String user, String account, String amount, double total, int status) {
            this.id = id; this.user = user; this.account = account; this.amount = amount; this.total = total; this.status = status;
        }
    }

    public final Map<String, String> nonces = new ConcurrentHashMap<>();
    public final Map<String, String> quoteNonces = new ConcurrentHashMap<>();
    public final Map<Integer, Country> countries = new LinkedHashMap<>();
    public final Map<Integer, Transfer> transfers = new ConcurrentHashMap<>();
    private int nextId = 5000;

    public MobileMoneyServer(int port) throws IOException {
        super(port);
        Country bd = addCountry(880, "Bangladesh", "BDT", 110, 2, 0.05, 100, 50000);
        bd.types.put("bKash", List.of("Personal", "Agent"));
        bd.types.put("Bank", List.of("Savings"));
        Country ke = addCountry(254, "Kenya", "KES", 130, 3, 0.04, 50, 70000);
        ke.types.put("M-Pesa", List.of("Personal"));
    }

    public Country addCountry(int id, String name, String currency, double rate, double feePercent, double smsCost, double min, double max) {
        Country c = new Country(id, name, currency, rate, feePercent, smsCost, min, max);
        countries.put(id, c);
        return c;
    }

    @Override
    protected void serve(Socket s) {
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                int type = in.readUnsignedShort();
                byte[] body = new byte[Math.max(0, in.readUnsignedShort() - 4)];
                in.readFully(body);
                Map<Integer, List<String>> f = new LinkedHashMap<>();
                for (int i = 0; i + 4 <= body.length; ) {
                    int tag = (body[i] & 0xff) << 8 | body[i + 1] & 0xff, len = (body[i + 2] & 0xff) << 8 | body[i + 3] & 0xff;
                    i += 4;
                    if (i + len > body.length) break;
                    f.computeIfAbsent(tag, k -> new ArrayList<>()).add(new String(body, i, len));
                    i += len;
                }
                out.write(answer(type, f).bytes(true));
                out.flush();
            }
        } catch (IOException ignored) {
        }
    }

    private static String one(Map<Integer, List<String>> f, int tag) {
        List<String> v = f.get(tag);
        return v == null ? "" : v.get(0);
    }

    private boolean signed(Map<Integer, List<String>> f, String nonce) {
        String user = one(f, 769);
        return nonce != null && nonce.equals(one(f, 1153)) && passwords.containsKey(user)
                && TopUpServer.md5(nonce + user + passwords.get(user)).equals(one(f, 770));
    }

    private synchronized Reply answer(int type, Map<Integer, List<String>> f) {
        String user = one(f, 769);
        if (!passwords.containsKey(user)) return new Reply(0x0202);
        switch (type) {
            case 0x0482: {
                if (one(f, 1153).isEmpty()) {
                    String nonce = UUID.randomUUID().toString().substring(0, 12);
                    nonces.put(user, nonce);
                    return new Reply(0x0483).put(1153, nonce).put(1103, "6");
                }
                if (!one(f, 1153).equals(nonces.get(user))) return new Reply(0x0483).put(1103, "0");
                if (!signed(f, nonces.get(user))) return new Reply(0x0202);
                Reply r = new Reply(0x0483).put(1103, "1");
                for (Country c : countries.values()) r.entry(775, c.id, c.name);
                return r;
            }
            case 0x010A: {
                Reply r = new Reply(0x020A);
                for (Country c : countries.values()) r.entry(775, c.id, c.name);
                return r;
            }
            case 0x0484: {
                if (!signed(f, nonces.get(user))) return new Reply(0x0202);
                Country c = countries.get(Integer.valueOf(one(f, 799).isEmpty() ? "0" : one(f, 799)));
                Reply r = new Reply(0x0485).put(776, c == null ? "" : c.currency);
                if (c != null) for (Map.Entry<String, List<String>> e : c.types.entrySet()) {
                    r.put(1100, e.getKey());
                    for (String a : e.getValue()) r.put(611, a);
                }
                return r;
            }
            case 0x0486: {
                if (!signed(f, nonces.get(user))) return new Reply(0x0202);
                Country c = countries.get(parseInt(one(f, 799)));
                double amount;
                try { amount = Double.parseDouble(one(f, 774)); } catch (NumberFormatException e) { amount = -1; }
                String code = quoteCode(c, f, amount, user);
                if (!code.equals("0")) return new Reply(0x0487).put(791, code).put(795, "");
                double total = total(c, amount, !one(f, 810).isEmpty());
                String k = UUID.randomUUID().toString().substring(0, 12);
                quoteNonces.put(user, k);
                return new Reply(0x0487).put(791, "0")
                        .put(795, "Send " + one(f, 774) + " " + c.currency + " to " + c.name + " by " + one(f, 1100) + "?")
                        .put(780, money(one(f, 810).isEmpty() ? 0 : c.smsCost)).put(778, money(total)).put(1153, k);
            }
            case 0x0488: {
                String k = quoteNonces.get(user);
                if (!signed(f, k)) return new Reply(0x0202);
                quoteNonces.remove(user);
                Country c = countries.get(parseInt(one(f, 799)));
                double amount;
                try { amount = Double.parseDouble(one(f, 774)); } catch (NumberFormatException e) { amount = -1; }
                if (one(f, 773).isEmpty() || !quoteCode(c, f, amount, user).equals("0"))
                    return new Reply(0x0489).put(1165, "0").put(791, "0").put(795, "Transfer refused");
                double total = total(c, amount, !one(f, 810).isEmpty());
                balances.put(user, balances.get(user) - total);
                int status = one(f, 1100).equals("Bank") ? 2 : 1;
                Transfer t = new Transfer(nextId++, user, one(f, 773), one(f, 774), total, status);
                transfers.put(t.id, t);
                return new Reply(0x0489).put(1165, String.valueOf(t.id)).put(791, String.valueOf(status))
                        .put(795, status == 1 ? "Transfer " + t.id + " completed" : "Transfer " + t.id + " is pending");
            }
            case 0x010E: {
                if (!signed(f, nonces.get(user))) return new Reply(0x0202);
                Reply r = new Reply(0x020E);
                for (String id : f.getOrDefault(1165, List.of())) {
                    Transfer t = transfers.get(parseInt(id));
                    if (t == null || !t.user.equals(user)) {
                        r.put(1165, id).put(791, "0").put(795, "Not found");
                        continue;
                    }
                    if (t.status == 2) t.status = 1;
                    r.put(1165, id).put(791, String.valueOf(t.status)).put(795, "Transfer " + id + (t.status == 1 ? " completed" : " failed"));
                }
                return r;
            }
            default:
                return new Reply(0x0F0F);
        }
    }

    private String quoteCode(Country c, Map<Integer, List<String>> f, double amount, String user) {
        if (c == null || !c.types.containsKey(one(f, 1100)) || !c.types.get(one(f, 1100)).contains(one(f, 611))) return "-5";
        if (amount <= 0) return "-10";
        if (amount < c.min) return "-8";
        if (amount > c.max) return "-9";
        if (balances.get(user) < total(c, amount, !one(f, 810).isEmpty())) return "-2";
        return "0";
    }

    private static double total(Country c, double amount, boolean sms) {
        return Math.round((amount / c.rate * (1 + c.feePercent / 100) + (sms ? c.smsCost : 0)) * 100) / 100.0;
    }

    private static int parseInt(String s) {
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return -1; }
    }

    private static String money(double d) {
        return String.format(Locale.ROOT, "%.2f", d);
    }
}
