/*
 * Shared part of the TCP stand-ins that keep accounts (stubs/TopUpServer, stubs/MobileMoneyServer):
 * a loopback listener with one thread per client, and the users' passwords and balances.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AccountServer<T extends AccountServer<T>> {
    public final Map<String, String> passwords = new ConcurrentHashMap<>();
    public final Map<String, Double> balances = new ConcurrentHashMap<>();
    private final ServerSocket server;
    private volatile boolean running;

    /** A reply frame: u16 type, u16 length, then fields of u16 tag, u16 length and the value. */
    static final class Reply {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        Reply(int type) { out.write(type >> 8); out.write(type); out.write(0); out.write(0); }
        Reply put(int tag, byte[] v) {
            out.write(tag >> 8); out.write(tag); out.write(v.length >> 8); out.write(v.length); out.write(v, 0, v.length);
            return this;
        }
        Reply put(int tag, String v) { return put(tag, v.getBytes()); }
        /** An id (u16) and a name in one field, as the country, operator and product lists carry them. */
        Reply entry(int tag, int id, String name) {
            byte[] n = name.getBytes();
            byte[] v = new byte[n.length + 2];
            v[0] = (byte) (id >> 8); v[1] = (byte) id;
            System.arraycopy(n, 0, v, 2, n.length);
            return put(tag, v);
        }
        /** The frame; the mobile-money length counts the 4-byte header, the top-up length only the fields. */
        byte[] bytes(boolean lengthCountsHeader) {
            byte[] b = out.toByteArray();
            int len = lengthCountsHeader ? b.length : b.length - 4;
            b[2] = (byte) (len >> 8); b[3] = (byte) len;
            return b;
        }
    }

    protected AccountServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    protected abstract void serve(Socket s);

    public void addUser(String user, String password, double balance) {
        passwords.put(user, password);
        balances.put(user, balance);
    }

    public int getPort() { return server.getLocalPort(); }

    @SuppressWarnings("unchecked")
    public T start() {
        running = true;
        Thread t = new Thread(() -> {
            while (running) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> serve(s), getClass().getSimpleName() + "-client").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, getClass().getSimpleName());
        t.setDaemon(true);
        t.start();
        return (T) this;
    }

    public void stop() {
        running = false;
        try { server.close(); } catch (IOException ignored) { }
    }
}
