package com.bumptech.glide;

/** The alternate unwrapping of wrapped UDP replies: bytes xored with the key (its own inverse). */
public final class c_2 {
    public static byte[] n(byte[] data, String key) {
        byte[] k = key == null || key.isEmpty() ? new byte[] {0} : key.getBytes();
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) out[i] = (byte) (data[i] ^ k[i % k.length]);
        return out;
    }
}
