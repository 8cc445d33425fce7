package app.socket2;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/** A TCP connection carrying records: 0x17 0x03 0x03, length (2 bytes), payload. */
public class HandshakeSocket {
    public Socket socket;
    public volatile boolean connected, ready;

    public void connect(InetSocketAddress address) throws IOException { connect(address, 10000); }

    public void connect(InetSocketAddress address, int timeout) throws IOException {
        socket = new Socket();
        socket.connect(address, timeout);
        connected = ready = true;
    }

    public void send(byte[] b, int off, int len) throws IOException {
        byte[] rec = new byte[len + 5];
        rec[0] = 0x17;
        rec[1] = rec[2] = 3;
        rec[3] = (byte) (len >> 8);
        rec[4] = (byte) len;
        System.arraycopy(b, off, rec, 5, len);
        socket.getOutputStream().write(rec);
        socket.getOutputStream().flush();
    }

    /** Reads one record's payload into buf; returns its length. */
    public int readRecord(byte[] buf) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] hdr = new byte[5];
        in.readFully(hdr);
        int len = (hdr[3] & 0xff) << 8 | (hdr[4] & 0xff);
        if (len > buf.length) throw new IOException("record too long: " + len);
        in.readFully(buf, 0, len);
        return len;
    }

    /**
     * Reads one record of a tunnelled call (packet.PacketWriter.writeMediaPacket): tunnel id (2 bytes),
     * padding length (2 bytes), payload, padding; the payload goes to buf[0..]; returns its length.
     */
    public int readRecordExtended(byte[] buf) throws IOException {
        return packet.PacketWriter.takeTunnelled(buf, readRecord(buf));
    }

    public void setTimeout(int ms) throws IOException { socket.setSoTimeout(ms); }

    public void close() {
        connected = false;
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
    }
}
