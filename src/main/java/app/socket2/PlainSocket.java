package app.socket2;

import java.io.IOException;

/** A record connection that first names its server (the SNI host) in one record. */
public final class PlainSocket extends HandshakeSocket {
    public volatile boolean ready;

    /** Names the server; returns 1 once sent. */
    public int handshake(String host) throws IOException {
        byte[] b = host.getBytes("US-ASCII");
        send(b, 0, b.length);
        ready = true;
        return 1;
    }
}
