package com.elvalio.itelmobiledialer.protocol.builder;

import com.elvalio.itelmobiledialer.util.RandomSource;

/**
 * Media encoding extensions 112 and 113: each packet rides as TURN ChannelData (RFC 8656 §12.4):
 * [channel number 0x4000..0x4FFF][length 16][data][zero padding to a multiple of 4].
 */
public final class Extension112Codec {
    /** Unwraps data[0..length) in place; returns the data's length, 0 when it is no ChannelData. */
    public static int decode(byte[] data, int length) {
        if (length < 4 || (data[0] & 0xf0) != 0x40) return 0;
        int n = (data[2] & 0xff) << 8 | data[3] & 0xff;
        if (n > length - 4) return 0;
        System.arraycopy(data, 4, data, 0, n);
        return n;
    }

    /** Wraps data[0..length) in place (the array needs 7 more bytes); returns the new length. */
    public static int encode(byte[] data, int length) {
        System.arraycopy(data, 0, data, 4, length);
        data[0] = (byte) (0x40 | RandomSource.nextRandom() & 0x0f);
        data[1] = (byte) RandomSource.nextRandom();
        data[2] = (byte) (length >> 8);
        data[3] = (byte) length;
        int end = 4 + length;
        while ((end & 3) != 0) data[end++] = 0;
        return end;
    }
}
