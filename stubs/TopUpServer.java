/*
 * Stand-in for the operator's mobile top-up server (TopUpConnection, BackgroundTask modes 3-5,
 * OperatorListTask, TopUpLogReportActivity). TCP on 127.0.0.1; every packet is u16 type, u16 length of
 * the bytes after the header, then u16 tag / u16 length / value fields (a 4-byte int for putInt).
 * 266 {769 user} -> 0x010F {770 challenge}; 527 {770 md5(challenge+user+password)} -> 0x020A {770 nonce,
 * 775 [u16 id][country]...} or 0x0202; 267 {769, 770 md5(nonce+user+password), 799 country} -> 0x020B
 * {776 currency, 772 [u16 id][operator], 787 [u16 id][product]...}; 268 {774 phone, 802 operator,
 * 803 product, 769, 770} -> 0x020C {800 status ("0" ok), 795 message, 778 cost, 774 amount, 804 currency};
 * 269 {802, 773 amount, 774 phone, 769, 770} -> 0x020D {784 id, 791 status (1 ok, 0 failed, 2 pending),
 * 798, 795}; 270 {769, 770, 784 id...} -> 0x020E {784, 791, 798, 795}...; 0x0110 {769, 770} logs out.
 * It keeps users, countries, operators, products with prices, balances and top-up records.
 */
package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class TopUpServer extends AccountServer<TopUpServer> {
    public static final class Product {
        public final int id;
        public final String amount;
        public final double price;
        Product(int id, String amount, double price) { this.id = id; this.amount = amount; this.price = price; }
    }
    public static final class Operator {
        public final int id;
        public final String name;
        public final boolean delayed;
        public final List<Product> products = new ArrayList<>();
        Operator(int id, String name, boolean delayed) { this.id = id; this.name = name; this.delayed = delayed; }
    }
    public static final class Country {
        public final int id;
        public final String name, currency;
        public final List<Operator> operators = new ArrayList<>();
        Country(int id, String name, String currency) { this.id = id; this.name = name; this.currency = currency; }
    }
    public static final class Record {
        public final int id;
        public final String user, phone, amount;
        public volatile int status;
        Record(int id, String user, String phone, String amount, int status) {
            this.id = id; this.user = user; this.phone = phone; this.amount = amount; this.status = status;
        }
    }

    public final String systemCurrency = "USD";
    public final Map<String, String> nonces = new ConcurrentHashMap<>();
    public final Map<Integer, Country> countries = new LinkedHashMap<>();
    public final Map<Integer, Record> records = new ConcurrentHashMap<>();
    private int nextRecord = 1000;

    public TopUpServer(int port) throws IOException {
        super(port);
        Country bd = addCountry(1, "Bangladesh", "BDT");
        Operator gp = addOperator(bd, 11, "Grameenphone", false);
        addProduct(gp, 101, "50", 0.60);
        addProduct(gp, 102, "100", 1.20);
        Operator rb = addOperator(bd, 12, "Robi", true);
        addProduct(rb, 111, "100", 1.25);
        Country ng = addCountry(2, "Nigeria", "NGN");
        addProduct(addOperator(ng, 21, "MTN", false), 201, "500", 1.10);
    }

    public Country addCountry(int id, String name, String currency) {
        Country c = new Country(id, name, currency);
        countries.put(id, c);
        return c;
    }

    public Operator addOperator(Country c, int id, String name, boolean delayed) {
        Operator o = new Operator(id, name, delayed);
        c.operators.add(o);
        return o;
    }

    public void addProduct(Operator o, int id, String amount, double price) {
        o.products.add(new Product(id, amount, price));
    }

    public static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static final class Packet {
        final int type;
        final List<int[]> tags = new ArrayList<>();
        final List<byte[]> values = new ArrayList<>();
        Packet(int type) { this.type = type; }
        String str(int tag) {
            for (int i = 0; i < tags.size(); i++) if (tags.get(i)[0] == tag) return new String(values.get(i));
            return null;
        }
        int num(int tag) {
            for (int i = 0; i < tags.size(); i++) if (tags.get(i)[0] == tag) {
                byte[] v = values.get(i);
                int n = 0;
                for (byte b : v) n = n << 8 | b & 0xff;
                return n;
            }
            return -1;
        }
        List<String> all(int tag) {
            List<String> out = new ArrayList<>();
            for (int i = 0; i < tags.size(); i++) if (tags.get(i)[0] == tag) out.add(new String(values.get(i)));
            return out;
        }
    }

    @Override
    protected void serve(Socket s) {
        String challenge = null, user = null;
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                int type = in.readUnsignedShort();
                byte[] body = new byte[in.readUnsignedShort()];
                in.readFully(body);
                Packet p = new Packet(type);
                for (int i = 0; i + 4 <= body.length; ) {
                    int tag = (body[i] & 0xff) << 8 | body[i + 1] & 0xff, len = (body[i + 2] & 0xff) << 8 | body[i + 3] & 0xff;
                    i += 4;
                    if (i + len > body.length) break;
                    byte[] v = new byte[len];
                    System.arraycopy(body, i, v, 0, len);
                    p.tags.add(new int[]{tag});
                    p.values.add(v);
                    i += len;
                }
                Reply r;
                if (type == 266) {
                    user = p.str(769);
                    if (user == null || !passwords.containsKey(user)) r = new Reply(0x0202);
                    else {
                        challenge = UUID.randomUUID().toString().substring(0, 8);
                        r = new Reply(0x010F).put(770, challenge);
                    }
                } else if (type == 527) {
                    if (user == null || challenge == null || !md5(challenge + user + passwords.get(user)).equals(p.str(770))) r = new Reply(0x0202);
                    else {
                        String nonce = UUID.randomUUID().toString().substring(0, 12);
                        nonces.put(user, nonce);
                        r = new Reply(0x020A).put(770, nonce);
                        for (Country c : countries.values()) r.entry(775, c.id, c.name);
                    }
                    challenge = null;
                } else if (type == 0x0110) {
                    if (authorised(p)) nonces.remove(p.str(769));
                    return;
                } else if (!authorised(p)) {
                    r = new Reply(0x0202);
                } else {
                    r = answer(p);
                }
                out.write(r.bytes(false));
                out.flush();
            }
        } catch (IOException ignored) {
        }
    }

    private boolean authorised(Packet p) {
        String u = p.str(769), nonce = u == null ? null : nonces.get(u);
        return nonce != null && md5(nonce + u + passwords.get(u)).equals(p.str(770));
    }

    private synchronized Reply answer(Packet p) {
        String user = p.str(769);
        switch (p.type) {
            case 267: {
                Country c = countries.get(p.num(799));
                Reply r = new Reply(0x020B).put(776, c == null ? "" : c.currency);
                if (c != null) for (Operator o : c.operators) {
                    r.entry(772, o.id, o.name);
                    for (Product pr : o.products) r.entry(787, pr.id, pr.amount);
                }
                return r;
            }
            case 268: {
                String phone = digits(p.str(774));
                Product pr = product(p.num(802), p.num(803), null);
                if (phone.isEmpty()) return new Reply(0x020C).put(800, "-1").put(795, "Invalid mobile number");
                if (pr == null) return new Reply(0x020C).put(800, "-3").put(795, "Product not found");
                if (balances.get(user) < pr.price) return new Reply(0x020C).put(800, "-2").put(795, "Low balance");
                return new Reply(0x020C).put(800, "0").put(795, "OK").put(778, price(pr.price)).put(774, pr.amount).put(804, systemCurrency);
            }
            case 269: {
                String phone = digits(p.str(774)), amount = p.str(773);
                Operator o = operator(p.num(802));
                Product pr = product(p.num(802), -1, amount);
                if (phone.isEmpty() || pr == null) return status(0x020D, 0, 0, phone.isEmpty() ? "Invalid mobile number" : "Invalid amount");
                if (balances.get(user) < pr.price) return status(0x020D, 0, 0, "Low balance");
                balances.put(user, balances.get(user) - pr.price);
                Record rec = new Record(nextRecord++, user, phone, amount, o.delayed ? 2 : 1);
                records.put(rec.id, rec);
                return status(0x020D, rec.id, rec.status, rec.status == 1 ? "Top-up successful" : "Top-up is being processed");
            }
            case 270: {
                Reply r = new Reply(0x020E);
                for (String id : p.all(784)) {
                    Record rec = records.get(Integer.valueOf(id.trim()));
                    if (rec == null || !rec.user.equals(user)) {
                        r.put(784, id).put(791, "0").put(798, "TOPUP").put(795, "Not found");
                        continue;
                    }
                    if (rec.status == 2) rec.status = 1;
                    r.put(784, id).put(791, String.valueOf(rec.status)).put(798, "TOPUP").put(795, rec.status == 1 ? "Top-up successful" : "Top-up failed");
                }
                return r;
            }
            default:
                return new Reply(0x0F0F);
        }
    }

    private static Reply status(int type, int id, int status, String message) {
        return new Reply(type).put(784, String.valueOf(id)).put(791, String.valueOf(status)).put(798, "TOPUP").put(795, message);
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    private static String price(double d) {
        return String.format(java.util.Locale.ROOT, "%.2f", d);
    }

    private Operator operator(int id) {
        for (Country c : countries.values()) for (Operator o : c.operators) if (o.id == id) return o;
        return null;
    }

    private Product product(int operator, int id, String amount) {
        Operator o = operator(operator);
        if (o != null) for (Product pr : o.products) if (pr.id == id || pr.amount.equals(amount)) return pr;
        return null;
    }
}
