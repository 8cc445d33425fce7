package colorstate;

import com.elvalio.itelmobiledialer.util.RandomSource;

/**
 * Media encoding extension 117: each packet rides behind a WireGuard transport-data header:
 * [4][0 0 0][receiver index 32][counter 64, little-endian][data].
 */
public final class Extension117Codec {
    public static final int HEADER = 16;
    private static final int receiver = RandomSource.nextRandom();
    private static long counter;

    /** Unwraps in place (data moved to offset); returns its length, 0 when it is no such packet. */
    public static int decode(byte[] data, int offset, int length) {
        if (length < HEADER || data[offset] != 4 || data[offset + 1] != 0 || data[offset + 2] != 0 || data[offset + 3] != 0) return 0;
        System.arraycopy(data, offset + HEADER, data, offset, length - HEADER);
        return length - HEADER;
    }

    /** Wraps in place (the array needs HEADER more bytes); returns the new length. */
    public static synchronized int encode(byte[] data, int offset, int length) {
        System.arraycopy(data, offset, data, offset + HEADER, length);
        long c = counter++;
        data[offset] = 4;
        data[offset + 1] = data[offset + 2] = data[offset + 3] = 0;
        for (int i = 0; i < 4; i++) data[offset + 4 + i] = (byte) (receiver >> 8 * i);
        for (int i = 0; i < 8; i++) data[offset + 8 + i] = (byte) (c >> 8 * i);
        return length + HEADER;
    }
}
