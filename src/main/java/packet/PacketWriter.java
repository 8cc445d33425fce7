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
        rec[5] = (byte) (tunnelId >> 8);
        rec[6] = (byte) tunnelId;
        rec[7] = (byte) (pad >> 8);
        rec[8] = (byte) pad;
        System.arraycopy(b, off, rec, 9, len);
        RandomSource.randomize(rec, 9 + len, pad);
        out.write(rec);
        out.flush();
    }
}
