package packet;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.RandomSource;

import java.io.IOException;
import java.io.OutputStream;

public final class PacketWriter {
    public static volatile SIPProvider sipProvider;

    /**
     * A tunnelled call's media as one record (0x17 0x03 0x03, length): tunnel id (2 bytes), padding
     * length (2 bytes), the payload, pad random bytes. HandshakeSocket.readRecordExtended reads it.
     */
    public static void writeMediaPacket(byte[] b, int off, int len, OutputStream out, int tunnelId, int pad) throws IOException {
        int n = 4 + len + pad;
        byte[] rec = new byte[5 + n];
        rec[0] = 0x17;
        rec[1] = rec[2] = 3;
        rec[3] = (byte) (n >> 8);
        rec[4] = (byte) n;
        putTunnelled(rec, 5, b, off, len, tunnelId, pad);
        out.write(rec);
        out.flush();
    }

    /** A tunnelled call's message from at: tunnel id (2 bytes), padding length (2 bytes), the payload, pad random bytes. */
    public static void putTunnelled(byte[] to, int at, byte[] b, int off, int len, int tunnelId, int pad) {
        to[at] = (byte) (tunnelId >> 8);
        to[at + 1] = (byte) tunnelId;
        to[at + 2] = (byte) (pad >> 8);
        to[at + 3] = (byte) pad;
        System.arraycopy(b, off, to, at + 4, len);
        RandomSource.randomize(to, at + 4 + len, pad);
    }

    /** Undoes putTunnelled on the len bytes of buf: the payload moves to buf[0..]; returns its length. */
    public static int takeTunnelled(byte[] buf, int len) throws IOException {
        int pad = (buf[2] & 0xff) << 8 | (buf[3] & 0xff), n = len - 4 - pad;
        if (n < 0) throw new IOException("bad media message: " + len + ", padding " + pad);
        System.arraycopy(buf, 4, buf, 0, n);
        return n;
    }
}
