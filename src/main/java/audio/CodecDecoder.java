/*
 * Converts between A-law bytes and 16-bit samples: decodeFrame fills pcm[0..len) from src, and the
 * static encode turns one sample back into one byte.
 */
package audio;

/** G.711 A-law (codec 8): one byte per sample to 16-bit PCM. */
public final class CodecDecoder {
    private static final CodecDecoder instance = new CodecDecoder();

    public static CodecDecoder getInstance() { return instance; }

    public void decodeFrame(byte[] src, int off, int len, short[] pcm) {
        for (int i = 0; i < len; i++) {
            int a = (src[off + i] ^ 0x55) & 0xFF, seg = (a & 0x70) >> 4, t = (a & 0x0F) << 4;
            t = seg == 0 ? t + 8 : (t + 0x108) << seg - 1;
            pcm[i] = (short) ((a & 0x80) != 0 ? t : -t);
        }
    }

    public static byte encode(short sample) {
        int s = sample, mask = s >= 0 ? 0xD5 : 0x55;
        // -s-1 mirrors negative samples so that -32768 fits. For example, 1000 stops at segment 2
        // because 1000 ≤ 0xFF<<2 = 1020, and its mantissa is (1000>>5)&0x0F = 15.
        s = Math.min(s >= 0 ? s : -s - 1, 32767);
        int seg = 0;
        while (seg < 8 && s > (0xFF << seg)) seg++;
        int a = seg >= 8 ? 0x7F : seg << 4 | (s >> (seg < 2 ? 4 : seg + 3) & 0x0F);
        return (byte) (a ^ mask);
    }
}
