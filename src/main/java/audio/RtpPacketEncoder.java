package audio;

import androidx.constraintlayout.core.widgets.analyzer.Extension121Codec;

import colorstate.Extension117Codec;

import com.elvalio.itelmobiledialer.protocol.builder.ConnectionWatchdog;
import com.elvalio.itelmobiledialer.protocol.builder.DialerSettings;
import com.elvalio.itelmobiledialer.protocol.builder.Extension112Codec;
import com.elvalio.itelmobiledialer.protocol.builder.Extension130Codec;
import com.elvalio.itelmobiledialer.protocol.builder.Extension132Codec;
import com.elvalio.itelmobiledialer.protocol.builder.Extension133Codec;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.util.RandomSource;

/**
 * The uplink's wire form, the inverse of RtpPacketHandler.onPacketReceived: the RTP_HEADER prefix, then
 * either the RTP packet or (byteSaver) the payload with the sequence number at its end (one byte with
 * useOneByteSequence), XORed with the first byte (useXorRTP) or put behind a keyed random-length field
 * (dialerMin/MaxRandomLength), ended by the ..., 254, 255 marker (duplicateOutgoingPacket); then the
 * extension header (mediaHeaderMode) and the media encoding extension.
 */
public final class RtpPacketEncoder {
    private final SIPProvider provider;
    private final ConnectionWatchdog quic = new ConnectionWatchdog();
    private int headerCounter;

    public RtpPacketEncoder(SIPProvider provider) {
        this.provider = provider;
        quic.reset();
    }

    /** rtp[0..len) (12-byte header, payload) in wire form into out (room for len + 200); returns its length. */
    public int encode(byte[] rtp, int len, byte[] out) {
        StunInfo s = SIPProvider.getSettings();
        int h = s.getRtpHeaderLength(), n = h;
        System.arraycopy(s.RTP_HEADER.arr, s.RTP_HEADER.offset, out, 0, h);
        if (s.byteSaver <= 0) {
            System.arraycopy(rtp, 0, out, h, len);
            n += len;
        } else {
            boolean random = s.dialerMaxRandomLength > 0 && s.dialerMaxRandomLength - s.dialerMinRandomLength > 0
                    && (s.useFixedPortMedia != 1 || s.randomOutgoingPacket);
            int start = random ? h + 4 : h;
            n = start;
            System.arraycopy(rtp, 12, out, n, len - 12);
            n += len - 12;
            out[n++] = rtp[3];
            if (s.useOneByteSequence == 0) out[n++] = rtp[2];
            if (random) {
                int tail = s.dialerMinRandomLength + RandomSource.nextRandom() % (s.dialerMaxRandomLength - s.dialerMinRandomLength);
                if (s.duplicateOutgoingPacket != 0) tail = Math.max(tail, 3);
                RandomSource.randomize(out, n, tail);
                out[h] = (byte) RandomSource.nextRandom();
                out[h + 1] = (byte) RandomSource.nextRandom();
                out[h + 2] = (byte) (tail >> 8);
                out[h + 3] = (byte) tail;
                n += tail;
                for (int i = h + 2; i < n; i++) out[i] ^= out[h];
                if (s.duplicateOutgoingPacket != 0) {
                    out[n - 2] = (byte) 254;
                    out[n - 1] = (byte) 255;
                }
            } else {
                if (s.useXorRTP != 0) for (int i = 1; i < n; i++) out[i] ^= out[0];
                // the marker's run must not go on into the packet: 253 before it makes it 253, 254, 255
                if (s.duplicateOutgoingPacket != 0) {
                    if ((out[n - 1] & 255) == 253) out[n++] = (byte) 253;
                    out[n++] = (byte) 254;
                    out[n++] = (byte) 255;
                }
            }
        }
        String ext = s.mediaEncodeExtension.toString();
        if (ext.isEmpty()) return n;
        if (provider.mediaHeaderMode >= 0 && !ext.startsWith("5")) {
            System.arraycopy(out, 0, out, 4, n);
            out[0] = out[1] = out[2] = out[3] = 0;
            n += 4;
        }
        return wrap(ext, out, n);
    }

    private int wrap(String ext, byte[] b, int n) {
        switch (ext) {
            case "112": case "113": return Extension112Codec.encode(b, n);
            case "114": case "119": case "123": case "124": return quic.wrap(b, 0, n);
            case "115": return DialerSettings.encode(b, 0, n);
            case "117": return Extension117Codec.encode(b, 0, n);
            case "118": return prefix(b, n, 52);
            case "120": return prefix(b, n, 16);
            case "121": return Extension121Codec.encode(b, 0, n);
            case "122": return prefix(b, n, 30);
            case "125":
                System.arraycopy(b, 0, b, 57, n);
                RandomSource.randomize(b, 0, 57);
                for (int i = 57; i < 57 + n; i++) b[i]++;
                b[57 + n] = (byte) RandomSource.nextRandom();
                return n + 58;
            case "126": return prefix(b, n, 18);
            case "127":
                n = prefix(b, n, 21);
                int v = ++headerCounter;
                for (int i = 0; i < 4; i++) b[8 + i] = (byte) (v >> 24 - 8 * i);
                return n;
            case "128": return prefix(b, n, 10);
            case "129": return prefix(b, n, 36);
            case "130": return Extension130Codec.encode(b, 0, n);
            case "131":
                n = prefix(b, n, 43);
                b[1] = 1;
                b[2] = (byte) (++headerCounter >> 8);
                b[3] = (byte) headerCounter;
                return n;
            case "132": return Extension132Codec.encode(b, 0, n);
            case "133": return Extension133Codec.encode(b, 0, n);
            default: return n;
        }
    }

    /** count random bytes in front. */
    private static int prefix(byte[] b, int n, int count) {
        System.arraycopy(b, 0, b, count, n);
        RandomSource.randomize(b, 0, count);
        return n + count;
    }
}
