package audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.DatagramPacket;
import java.util.Arrays;
import java.util.Random;

/** The uplink's wire form (RtpPacketEncoder) is undone by the downlink's RtpPacketHandler for every setting it reads. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MediaEncodingTest {
    @Test
    public void everyEncodingRoundTrips() throws Exception {
        StunInfo info = new StunInfo();
        info.enableSocialBypass = 1;
        StunProvider.cachedStunInfo = info;
        SIPProvider sp = new SIPProvider();
        sp.context = RuntimeEnvironment.getApplication();
        RtpPacketHandler handler = new RtpPacketHandler();
        handler.sipProvider = sp;
        handler.mediaDataPlayer = new MediaDataPlayer(sp);
        while (!handler.mediaDataPlayer.running) Thread.sleep(5);
        handler.mediaDataPlayer.running = false;
        handler.mediaDataPlayer.join();
        handler.protocolDecoder = new com.elvalio.itelmobiledialer.protocol.builder.ConnectionWatchdog();
        sp.extension119Codec = sp.extension123Codec = sp.extension124Codec = handler.protocolDecoder;
        RtpPacketEncoder encoder = new RtpPacketEncoder(sp);
        Random r = new Random(7);
        String[] exts = {"", "112", "113", "114", "115", "117", "118", "119", "120", "121", "122", "123", "124", "125", "126", "127",
                "128", "129", "130", "131", "132", "133", "134"};
        // plain RTP behind a header mode; byte saver with XOR, one-byte sequence and duplicates; byte saver with random length
        for (int mode = 0; mode < 3; mode++) {
            for (String ext : exts) {
                info.mediaEncodeExtension = new ByteArray(ext);
                info.RTP_HEADER = new ByteArray(mode == 0 ? "" : "GET /");
                info.byteSaver = mode == 0 ? 0 : 1;
                info.useXorRTP = info.useOneByteSequence = mode == 1 ? 1 : 0;
                info.duplicateOutgoingPacket = mode == 0 ? 0 : 1;
                info.dialerMinRandomLength = mode == 2 ? 2 : 0;
                info.dialerMaxRandomLength = mode == 2 ? 20 : 0;
                sp.mediaHeaderMode = mode == 0 ? 0 : -1;
                handler.startPlayback();
                for (int seq = 250; seq < 260; seq++) {
                    byte[] rtp = new byte[172], payload = new byte[160];
                    r.nextBytes(payload);
                    // a payload ending in 253 tests the duplicate marker's bound
                    payload[159] = (byte) (seq == 253 ? 253 : payload[159]);
                    rtp[0] = (byte) 0x80;
                    rtp[2] = (byte) (seq >> 8);
                    rtp[3] = (byte) seq;
                    System.arraycopy(payload, 0, rtp, 12, 160);
                    byte[] wire = new byte[1600];
                    handler.onPacketReceived(new DatagramPacket(wire, encoder.encode(rtp, rtp.length, wire)));
                    PlayoutPacket p = handler.mediaDataPlayer.packetQueue.dequeue();
                    String what = "mode " + mode + " ext " + ext + " seq " + seq;
                    assertNotNull(what, p);
                    assertArrayEquals(what, payload, Arrays.copyOfRange(p.getData(), p.payloadOffset + p.length, p.payloadOffset + p.offset));
                }
            }
        }
    }
}
