package com.elvalio.itelmobiledialer.util;

import java.security.SecureRandom;

public final class RandomSource {
    static final SecureRandom random = new SecureRandom();

    /** A non-negative random int. */
    public static int nextRandom() { return random.nextInt() & Integer.MAX_VALUE; }

    public static void randomize(byte[] b, int off, int len) {
        for (int i = off; i < off + len; i++) b[i] = (byte) random.nextInt();
    }

    public static String toHex(byte[] b, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) sb.append(String.format("%02x", b[i]));
        return sb.toString();
    }
}
