package audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunProvider;

import java.net.DatagramPacket;
import java.net.InetSocketAddress;

import logging.Logger2;

/**
 * The call's uplink: the microphone through AudioRecord, G.711 encoded, sent as RTP every 20 ms to the
 * other party's media address; silence while muted; keypad digits as RFC 4733 telephone-events (type 101).
 */
public final class DtmfSender extends Thread {
    public volatile boolean muted, running = true;
    public volatile int sentPackets;
    private final SIPProvider provider;
    private final InetSocketAddress to;
    private final int ssrc = SIPProvider.random.nextInt();
    private int sequence = SIPProvider.random.nextInt(30000), timestamp;
    private final RtpPacketEncoder encoder;
    private final byte[] wire = new byte[2048];

    public DtmfSender(SIPProvider provider, InetSocketAddress to) {
        super("DtmfSender");
        this.provider = provider;
        this.to = to;
        encoder = new RtpPacketEncoder(provider);
    }

    private synchronized void send(int type, boolean marker, byte[] payload, int len, int ts) {
        byte[] p = new byte[12 + len];
        p[0] = (byte) 0x80;
        p[1] = (byte) (type | (marker ? 0x80 : 0));
        p[2] = (byte) (sequence >> 8);
        p[3] = (byte) sequence++;
        for (int i = 0; i < 4; i++) {
            p[4 + i] = (byte) (ts >> 24 - 8 * i);
            p[8 + i] = (byte) (ssrc >> 24 - 8 * i);
        }
        System.arraycopy(payload, 0, p, 12, len);
        try {
            DatagramPacket d = new DatagramPacket(wire, encoder.encode(p, p.length, wire), to);
            for (int i = StunProvider.getStunInfo2().duplicateOutgoingPacket != 0 ? 2 : 1; i > 0; i--) {
                if (provider.dnsMedia != null) provider.sendDnsMedia(d);
                else provider.sendMedia(d);
            }
            sentPackets++;
        } catch (Exception e) {
            if (running) Logger2.error(e, "rtp send");
        }
    }

    /** Digit 0-9, 10 = *, 11 = #: three event packets, the last with the end bit. */
    public void sendDigit(int digit) {
        int ts = timestamp;
        for (int i = 1; i <= 3; i++) send(101, i == 1, new byte[] {(byte) digit, (byte) (i == 3 ? 0x8A : 0x0A), 0, (byte) (160 * i)}, 4, ts);
    }

    public void shutdown() {
        running = false;
        interrupt();
    }

    @Override
    public void run() {
        int frame = 160, type = SIPProvider.codecType == 8 ? 8 : 0;
        AudioRecord record = null;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), frame * 4));
            record.startRecording();
        } catch (Exception e) {
            Logger2.error(e, "microphone");
        }
        short[] pcm = new short[frame];
        byte[] out = new byte[frame];
        long next = System.currentTimeMillis();
        while (running) {
            // a phone (GSM) call holds the SIP call: no audio either way
            provider.onHold = provider.gsmCallActive;
            int n = record == null ? 0 : record.read(pcm, 0, frame);
            if (n < frame || muted || provider.onHold) java.util.Arrays.fill(pcm, Math.max(muted || provider.onHold ? 0 : n, 0), frame, (short) 0);
            int gain = StunProvider.getStunInfo2().terVoiceGain;
            if (gain > 1) MediaDataPlayer.applyGain(pcm, frame, gain);
            for (int i = 0; i < frame; i++) out[i] = type == 8 ? CodecDecoder.encode(pcm[i]) : ConfigValue.encode(pcm[i]);
            send(type, false, out, frame, timestamp);
            timestamp += frame;
            next += 20;
            try {
                Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                break;
            }
        }
        if (record != null) record.release();
    }
}
