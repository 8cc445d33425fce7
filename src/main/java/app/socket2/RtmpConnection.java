package app.socket2;

import com.elvalio.itelmobiledialer.util.RandomSource;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * An RTMP-looking connection: the simple handshake (C0 0x03 + C1 1536 bytes, S0+S1+S2, C2 = S1),
 * then each message as a type-0 chunk on stream 3 (12-byte header, payload in 128-byte chunks
 * joined by 0xC3).
 */
public final class RtmpConnection {
    public static final int SIZE = 1536, CHUNK = 128;
    public Socket socket;
    public volatile boolean connected;

    public void connectAndHandshake(InetSocketAddress address, int timeout) throws IOException {
        socket = new Socket();
        socket.connect(address, timeout);
        byte[] c1 = new byte[SIZE + 1], s = new byte[2 * SIZE + 1];
        c1[0] = 3;
        RandomSource.randomize(c1, 9, SIZE - 8);
        socket.getOutputStream().write(c1);
        new DataInputStream(socket.getInputStream()).readFully(s);
        socket.getOutputStream().write(s, 1, SIZE);
        connected = s[0] == 3;
    }

    public void setTimeout(int ms) throws IOException { socket.setSoTimeout(ms); }

    public void send(byte[] b, int off, int len) throws IOException { writePacket(b, off, len); }

    public synchronized void writePacket(byte[] b, int off, int len) throws IOException {
        byte[] out = new byte[12 + len + (len - 1) / CHUNK];
        out[0] = 3;
        out[4] = (byte) (len >> 16);
        out[5] = (byte) (len >> 8);
        out[6] = (byte) len;
        out[7] = 0x12;
        for (int i = 0, p = 12; i < len; i += CHUNK) {
            if (i > 0) out[p++] = (byte) 0xc3;
            int n = Math.min(CHUNK, len - i);
            System.arraycopy(b, off + i, out, p, n);
            p += n;
        }
        OutputStream o = socket.getOutputStream();
        o.write(out);
        o.flush();
    }

    /** A tunnelled call's message: tunnel id (2 bytes), padding length (2 bytes), payload, pad random bytes. */
    public void writeMediaPacket(byte[] b, int off, int len, int tunnelId, int pad) throws IOException {
        byte[] m = new byte[4 + len + pad];
        packet.PacketWriter.putTunnelled(m, 0, b, off, len, tunnelId, pad);
        writePacket(m, 0, m.length);
    }

    /** Reads one message written by writeMediaPacket; its payload goes to buf[0..]; returns the payload length. */
    public int readMessage(byte[] buf) throws IOException {
        return packet.PacketWriter.takeTunnelled(buf, readPacket(buf));
    }

    /** Reads one message into buf; returns its length. */
    public int readPacket(byte[] buf) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] h = new byte[12];
        in.readFully(h);
        int len = (h[4] & 0xff) << 16 | (h[5] & 0xff) << 8 | (h[6] & 0xff);
        if (len > buf.length) throw new IOException("message too long: " + len);
        for (int i = 0; i < len; i += CHUNK) {
            if (i > 0) in.readUnsignedByte();
            in.readFully(buf, i, Math.min(CHUNK, len - i));
        }
        return len;
    }

    public void close() {
        connected = false;
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
    }
}
