package protocol;

import com.bumptech.glide.AccountProtocol;
import com.elvalio.itelmobiledialer.util.ByteArray;

/** Mobile-money request fields: a u16 tag, u16 length, value field, and the login digest. */
public final class FrameEncoder {
    public static void appendField(String value, ByteArray array, int tag) {
        byte[] b = (value == null ? "" : value).getBytes();
        array.appendByte(tag >> 8);
        array.appendByte(tag & 0xff);
        array.appendByte(b.length >> 8);
        array.appendByte(b.length & 0xff);
        for (byte x : b)
            array.appendByte(x & 0xff);
    }

    public static String digest(String[] parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts)
            sb.append(p);
        return AccountProtocol.md5Hex(sb.toString());
    }
}
