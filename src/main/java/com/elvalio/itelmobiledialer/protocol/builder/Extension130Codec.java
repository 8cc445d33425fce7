package com.elvalio.itelmobiledialer.protocol.builder;

import com.elvalio.itelmobiledialer.util.RandomSource;

/** Media encoding extension 130: each packet rides as an OpenVPN P_DATA_V2 packet: [0x48][peer id 24][packet id 32][data]. */
public final class Extension130Codec {
    public static final int HEADER = 8;
    private static final int peer = RandomSource.nextRandom() & 0xffffff;
    private static int packetId;

    /** Unwraps in place (data moved to offset); returns its length, 0 when it is no such packet. */
    public static int decode(byte[] data, int offset, int length) {
        if (length < HEADER || data[offset] != 0x48) return 0;
        System.arraycopy(data, offset + HEADER, data, offset, length - HEADER);
        return length - HEADER;
    }

    /** Wraps in place (the array needs HEADER more bytes); returns the new length. */
    public static synchronized int encode(byte[] data, int offset, int length) {
        System.arraycopy(data, offset, data, offset + HEADER, length);
        int id = ++packetId;
        data[offset] = 0x48;
        for (int i = 0; i < 3; i++) data[offset + 1 + i] = (byte) (peer >> 16 - 8 * i);
        for (int i = 0; i < 4; i++) data[offset + 4 + i] = (byte) (id >> 24 - 8 * i);
        return length + HEADER;
    }
}
