package com.elvalio.itelmobiledialer.util;

import java.security.SecureRandom;

public final class RandomSource {
    static final SecureRandom random = new SecureRandom();

    /** A non-negative random int. */
    public static int nextRandom() { return random.nextInt() & Integer.MAX_VALUE; }
}
