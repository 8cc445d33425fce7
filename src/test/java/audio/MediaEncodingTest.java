package audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.socket2.TlsSocket;
import codec.FrameEncoder;
import com.elvalio.itelmobiledialer.protocol.builder.ResumeWaiter;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import media.receiver.TcpReceiverThread;
import media.receiver.TlsReceiverThread;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Random;

/** The uplink's wire form (RtpPacketEncoder) is undone by the downlink's RtpPacketHandler for every setting it reads. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MediaEncodingTest {
    @Test
    public void everyEncodingRoundTrips() throws Exception {
        StunInfo info = new StunInfo();
        RtpPacketHandler handler = handler(info);
        SIPProvider sp = handler.sipProvider;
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

    @Test
    public void speechDetectionTakesAShortLastFrame() {
        assertTrue(VoiceActivityDetector.detectSpeech(new short[100], 100));
    }

    /** A handler whose player's queue the test reads (the playout thread is stopped). */
    private static RtpPacketHandler handler(StunInfo info) throws InterruptedException {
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
        return handler;
    }

    /** The stream receivers keep each frame whole: a length prefix split across segments (TCP, TLS), the header prefix on SSH (505) and MQTT (507). */
    @Test
    public void streamReceiversKeepTheFraming() throws Exception {
        StunInfo info = new StunInfo();
        info.RTP_HEADER = new ByteArray("GET /");
        RtpPacketHandler handler = handler(info);
        String[] exts = {"", "505", "507", ""};
        for (int k = 0; k < exts.length; k++) {
            info.mediaEncodeExtension = new ByteArray(exts[k]);
            handler.startPlayback();
            InetAddress lo = InetAddress.getLoopbackAddress();
            try (ServerSocket server = new ServerSocket(0, 1, lo); Socket client = new Socket(lo, server.getLocalPort()); Socket peer = server.accept()) {
                TcpReceiverThread tcp = new TcpReceiverThread(handler.sipProvider, handler.mediaDataPlayer, handler);
                TlsReceiverThread tls = new TlsReceiverThread(handler.sipProvider, handler.mediaDataPlayer, handler);
                TlsSocket conn = new TlsSocket();
                conn.socket = client;
                (k < 3 ? tcp : tls).start();
                if (k < 3) tcp.setSocket(client, 0);
                else tls.setConnection(conn, 0);
                // [header][length 172][RTP packet]
                byte[] frame = new byte[400], payload = new byte[160];
                new Random(k).nextBytes(payload);
                System.arraycopy("GET /".getBytes(), 0, frame, 0, 5);
                frame[6] = (byte) 172;
                frame[7] = (byte) 0x80;
                frame[10] = (byte) k;
                System.arraycopy(payload, 0, frame, 19, 160);
                OutputStream out = peer.getOutputStream();
                if (k == 1) {
                    out.write(frame, 7, new ResumeWaiter().encode(frame, 7, 172));
                } else if (k == 2) {
                    ByteArray b = new ByteArray(frame, 0, 179);
                    int n = FrameEncoder.encode(b);
                    out.write(b.arr, b.offset, n);
                } else {
                    out.write(frame, 0, 6);
                    out.flush();
                    Thread.sleep(300);
                    out.write(frame, 6, 173);
                }
                out.flush();
                PlayoutPacket p = null;
                for (long end = System.currentTimeMillis() + 5000; p == null && System.currentTimeMillis() < end; ) p = handler.mediaDataPlayer.packetQueue.dequeue();
                assertNotNull("framing " + k, p);
                assertArrayEquals("framing " + k, payload, Arrays.copyOfRange(p.getData(), p.payloadOffset + p.length, p.payloadOffset + p.offset));
                tcp.running = tls.running = false;
            }
        }
    }
}
