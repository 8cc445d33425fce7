package com.elvalio.itelmobiledialer.protocol.builder;

/**
 * Media encoding extension 115: each packet rides as a DTLS 1.2 application-data record (RFC 6347 §4.1):
 * [0x17][0xfe 0xfd][epoch 16][sequence number 48][length 16][data].
 */
public final class DialerSettings {
    public static final int HEADER = 13;
    private static long sequence;

    /** Unwraps in place (data moved to offset); returns its length, 0 when it is no such record. */
    public static int decode(byte[] data, int offset, int length) {
        if (length < HEADER || data[offset] != 0x17 || (data[offset + 1] & 0xff) != 0xfe) return 0;
        int n = (data[offset + 11] & 0xff) << 8 | data[offset + 12] & 0xff;
        if (n > length - HEADER) return 0;
        System.arraycopy(data, offset + HEADER, data, offset, n);
        return n;
    }

    /** Wraps in place (the array needs HEADER more bytes); returns the new length. */
    public static synchronized int encode(byte[] data, int offset, int length) {
        System.arraycopy(data, offset, data, offset + HEADER, length);
        long seq = ++sequence;
        data[offset] = 0x17;
        data[offset + 1] = (byte) 0xfe;
        data[offset + 2] = (byte) 0xfd;
        data[offset + 3] = 0;
        data[offset + 4] = 1;
        for (int i = 0; i < 6; i++) data[offset + 5 + i] = (byte) (seq >> 40 - 8 * i);
        data[offset + 11] = (byte) (length >> 8);
        data[offset + 12] = (byte) length;
        return length + HEADER;
    }
}
