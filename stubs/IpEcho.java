/*
 * Stand-in for the public IP-echo HTTP services NetworkDetector asks (NetworkProbe mode 0: ip-api.com/json
 * and ipinfo.io/json, JSON with the address and the network's "org"; the OkHttp request read by
 * MultiHandler.handleIpResponse, ipinfo.io/ip: the address as plain text). It answers GET with the caller's address,
 * by path: JSON for /json (ip-api.com's or ipinfo.io's form, by host), plain text for any other path.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class IpEcho {
    private final HttpServer server;
    private volatile String org = "AS0 Loopback Network";

    public IpEcho(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The network's owner name reported in the JSON answers (NetworkDetector matches operators by it). */
    public void setOrg(String org) {
        this.org = org;
    }

    public IpEcho start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            if (!"GET".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(405, -1);
                return;
            }
            String ip = ex.getRemoteAddress().getAddress().getHostAddress();
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).toLowerCase();
            String o = org.replace("\\", "\\\\").replace("\"", "\\\"");
            String body;
            String type = "application/json";
            if (host.startsWith("ip-api.com")) {
                body = "{\"status\":\"success\",\"org\":\"" + o + "\",\"query\":\"" + ip + "\"}";
            } else if (ex.getRequestURI().getPath().equals("/json")) {
                body = "{\n  \"ip\": \"" + ip + "\",\n  \"org\": \"" + o + "\"\n}";
            } else {
                body = ip;
                type = "text/plain";
            }
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
    }
}
