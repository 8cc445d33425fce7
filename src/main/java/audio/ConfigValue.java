package audio;

/** G.711 mu-law (codec 0): one byte per sample to 16-bit PCM. */
public final class ConfigValue {
    /** The decoder is one shared instance, built by ConfigHolder with its tag (23). */
    public ConfigValue(int tag) { }

    public static ConfigValue getInstance() { return app.config.ConfigHolder.config; }

    public void decodeFrame(byte[] src, int off, int len, short[] pcm) {
        for (int i = 0; i < len; i++) {
            int u = ~src[off + i] & 0xFF, t = ((u & 0x0F) << 3) + 0x84 << ((u & 0x70) >> 4);
            pcm[i] = (short) ((u & 0x80) != 0 ? 0x84 - t : t - 0x84);
        }
    }

    public static byte encode(short sample) {
        int s = sample, sign = s < 0 ? 0x80 : 0;
        s = Math.min(Math.abs(s), 32635) + 0x84;
        int exp = 7;
        for (int mask = 0x4000; (s & mask) == 0 && exp > 0; mask >>= 1) exp--;
        return (byte) ~(sign | exp << 4 | s >> exp + 3 & 0x0F);
    }
}
