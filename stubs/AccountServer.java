/*
 * Shared part of the TCP stand-ins that keep accounts (stubs/TopUpServer, stubs/MobileMoneyServer):
 * a loopback listener with one thread per client, and the users' passwords and balances.
 */
package stubs;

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
