package codec;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Unwraps a reply carried in a DNS answer: TXT text "key" + sep + Base64(payload). */
public final class DnsCodec {
    public static byte[] decode(String sep, String key, byte[] msg) {
        try {
            int pos = 12, qd = (msg[4] & 0xff) << 8 | (msg[5] & 0xff), an = (msg[6] & 0xff) << 8 | (msg[7] & 0xff);
            for (int i = 0; i < qd; i++) pos = skipName(msg, pos) + 4;
            StringBuilder txt = new StringBuilder();
            for (int i = 0; i < an; i++) {
                pos = skipName(msg, pos);
                int type = (msg[pos] & 0xff) << 8 | (msg[pos + 1] & 0xff), len = (msg[pos + 8] & 0xff) << 8 | (msg[pos + 9] & 0xff);
                pos += 10;
                for (int p = pos; type == 16 && p < pos + len; p += 1 + (msg[p] & 0xff))
                    txt.append(new String(msg, p + 1, msg[p] & 0xff, StandardCharsets.US_ASCII));
                pos += len;
            }
            String s = txt.toString(), prefix = (key == null ? "" : key) + sep;
            if (!s.startsWith(prefix)) return null;
            return Base64.getDecoder().decode(s.substring(prefix.length()));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static int skipName(byte[] m, int pos) {
        while (m[pos] != 0) {
            if ((m[pos] & 0xc0) == 0xc0) return pos + 2;
            pos += 1 + (m[pos] & 0xff);
        }
        return pos + 1;
    }
}
