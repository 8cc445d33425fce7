package com.elvalio.itelmobiledialer.protocol.builder;

import com.elvalio.itelmobiledialer.util.RandomSource;

/**
 * Media encoding extension 133: each packet rides as UDP-encapsulated ESP (RFC 3948) with the NULL
 * cipher (RFC 2410): [SPI 32][sequence 32][data][padding 1, 2, ..][pad length][next header 17].
 */
public final class Extension133Codec {
    public static final int HEADER = 8;
    private static final int spi = RandomSource.nextRandom() | 0x100;
    private static int sequence;

    /** Takes the data to offset; returns its length, 0 when it is no such packet. */
    public static int decode(byte[] data, int offset, int length) {
        if (length < HEADER + 2 || ByteFields.readField(data, offset) == 0) return 0;
        int n = length - HEADER - 2 - (data[offset + length - 2] & 0xff);
        if (n < 0) return 0;
        System.arraycopy(data, offset + HEADER, data, offset, n);
        return n;
    }

    /** Wraps in place (the array needs HEADER + 5 more bytes); returns the new length. */
    public static synchronized int encode(byte[] data, int offset, int length) {
        System.arraycopy(data, offset, data, offset + HEADER, length);
        int seq = ++sequence, end = offset + HEADER + length, pad = 4 - (length + 2 & 3) & 3;
        for (int i = 0; i < 4; i++) {
            data[offset + i] = (byte) (spi >> 24 - 8 * i);
            data[offset + 4 + i] = (byte) (seq >> 24 - 8 * i);
        }
        for (int i = 1; i <= pad; i++) data[end++] = (byte) i;
        data[end++] = (byte) pad;
        data[end++] = 17;
        return end - offset;
    }
}
