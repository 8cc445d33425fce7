package com.elvalio.itelmobiledialer.protocol.builder;

import com.elvalio.itelmobiledialer.signalling.SignalingCipher;

/** Round keys for SignalingCipher: n random bytes. */
public final class KeyBuilder {
    public static byte[] generateKey(int n) {
        byte[] key = new byte[n];
        SignalingCipher.random.nextBytes(key);
        return key;
    }
}
