package com.elvalio.itelmobiledialer.protocol.builder;

import com.elvalio.itelmobiledialer.util.RandomSource;

/**
 * QUIC-like datagram wrapping. The hello is a long-header Initial (0xc3, connection id at 1..8,
 * version at 9..12, padded to 1200 bytes); each payload then goes in a short-header packet
 * [0x40 | key phase][connection id 8][packet number 2][payload].
 */
public final class ConnectionWatchdog {
    public static final byte[] helloTemplate = new byte[1200];
    public static final byte[][] headerBytes = {{0, 0, 0, 1}, {(byte) 0xff, 0, 0, 0x1d}, {0x6b, 0x33, 0x43, (byte) 0xcf}};
    public static final int HEADER = 11;
    public byte[] connectionId = new byte[8];
    public int headerIndex;
    public long packetCount;

    static {
        helloTemplate[0] = (byte) 0xc3;
        helloTemplate[13] = 8;
    }

    /** A new connection: fresh id, version and packet numbers. */
    public void reset() {
        RandomSource.randomize(connectionId, 0, 8);
        headerIndex = RandomSource.nextRandom() % headerBytes.length;
        packetCount = 0;
    }

    public void init() { reset(); }

    /** Wraps buf[off..off+len) in place; returns the new length. */
    public int wrap(byte[] buf, int off, int len) {
        System.arraycopy(buf, off, buf, off + HEADER, len);
        buf[off] = (byte) (0x40 | (int) (packetCount & 4));
        System.arraycopy(connectionId, 0, buf, off + 1, 8);
        buf[off + 9] = (byte) (packetCount >> 8);
        buf[off + 10] = (byte) packetCount++;
        return len + HEADER;
    }

    /** Unwraps a short-header packet in place (payload moved to off); a long-header packet gives 0. */
    public int decode(byte[] buf, int off, int len) {
        if (len < HEADER || (buf[off] & 0xc0) != 0x40) return 0;
        System.arraycopy(buf, off + HEADER, buf, off, len - HEADER);
        return len - HEADER;
    }
}
