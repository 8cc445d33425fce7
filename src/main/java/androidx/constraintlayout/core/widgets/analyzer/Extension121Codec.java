package androidx.constraintlayout.core.widgets.analyzer;

/** Media encoding extension 121: each packet rides as a TLS 1.3 application-data record (RFC 8446 §5.2): [0x17][0x03 0x03][length 16][data]. */
public final class Extension121Codec {
    public static final int HEADER = 5;

    /** Unwraps in place (data moved to offset); returns its length, 0 when it is no such record. */
    public static int decode(byte[] data, int offset, int length) {
        if (length < HEADER || data[offset] != 0x17 || data[offset + 1] != 3) return 0;
        int n = (data[offset + 3] & 0xff) << 8 | data[offset + 4] & 0xff;
        if (n > length - HEADER) return 0;
        System.arraycopy(data, offset + HEADER, data, offset, n);
        return n;
    }

    /** Wraps in place (the array needs HEADER more bytes); returns the new length. */
    public static int encode(byte[] data, int offset, int length) {
        System.arraycopy(data, offset, data, offset + HEADER, length);
        data[offset] = 0x17;
        data[offset + 1] = data[offset + 2] = 3;
        data[offset + 3] = (byte) (length >> 8);
        data[offset + 4] = (byte) length;
        return length + HEADER;
    }
}
