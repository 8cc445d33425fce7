/*
 * Opens TCP with a 10 s connect timeout, wraps it in TLS from the default SSLContext using the
 * address's host string and port, and completes the handshake before returning. read2 passes on
 * the stream's result, including -1 at end of stream.
 */
package app.socket2;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;

/** A TLS connection (the platform's default trust), read and written as a plain stream. */
public final class TlsSocket {
    public Socket socket;

    public void connect(InetSocketAddress address) throws IOException {
        Socket tcp = new Socket();
        tcp.connect(address, 10000);
        try {
            socket = SSLContext.getDefault().getSocketFactory().createSocket(tcp, address.getHostString(), address.getPort(), true);
        } catch (java.security.GeneralSecurityException e) {
            tcp.close();
            throw new IOException(e);
        }
        ((javax.net.ssl.SSLSocket) socket).startHandshake();
    }

    public int read2(byte[] buf, int off, int len) throws IOException { return socket.getInputStream().read(buf, off, len); }

    public void close() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
    }
}
