package com.elvalio.itelmobiledialer.protocol.builder;

import com.elvalio.itelmobiledialer.util.RandomSource;

/**
 * Media encoding extension 132: each packet rides in the DATA attribute (0x0013) of a TURN Data
 * indication (RFC 8656 §11.6, STUN header of RFC 8489): [0x0017][message length 16][0x2112A442]
 * [transaction id 96] then attributes [type 16][length 16][value][padding to 4].
 */
public final class Extension132Codec {
    public static final int HEADER = 20;

    /** Takes the DATA attribute's value to offset; returns its length, 0 when there is none. */
    public static int decode(byte[] data, int offset, int length) {
        if (length < HEADER || data[offset] != 0 || data[offset + 1] != 0x17 || ByteFields.readField(data, offset + 4) != 0x2112A442) return 0;
        for (int p = offset + HEADER; p + 4 <= offset + length; ) {
            int type = ByteFields.readHeaderField(data, p), n = ByteFields.readHeaderField(data, p + 2);
            if (p + 4 + n > offset + length) return 0;
            if (type == 0x13) {
                System.arraycopy(data, p + 4, data, offset, n);
                return n;
            }
            p += 4 + (n + 3 & ~3);
        }
        return 0;
    }

    /** Wraps in place (the array needs HEADER + 7 more bytes); returns the new length. */
    public static int encode(byte[] data, int offset, int length) {
        System.arraycopy(data, offset, data, offset + HEADER + 4, length);
        int padded = length + 3 & ~3, body = 4 + padded;
        data[offset] = 0;
        data[offset + 1] = 0x17;
        data[offset + 2] = (byte) (body >> 8);
        data[offset + 3] = (byte) body;
        data[offset + 4] = 0x21;
        data[offset + 5] = 0x12;
        data[offset + 6] = (byte) 0xA4;
        data[offset + 7] = 0x42;
        RandomSource.randomize(data, offset + 8, 12);
        data[offset + 20] = 0;
        data[offset + 21] = 0x13;
        data[offset + 22] = (byte) (length >> 8);
        data[offset + 23] = (byte) length;
        for (int i = length; i < padded; i++) data[offset + 24 + i] = 0;
        return HEADER + body;
    }
}
