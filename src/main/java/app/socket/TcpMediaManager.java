package app.socket;

import com.elvalio.itelmobiledialer.protocol.builder.HttpEncoder;
import com.elvalio.itelmobiledialer.protocol.builder.ResumeWaiter;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ConnectionNotifier;
import com.elvalio.itelmobiledialer.util.DialerUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;

import codec.FrameEncoder;
import media.receiver.TcpReceiverThread;

/**
 * Call media over TCP connections (SocketManager: MQTT, SshSocketManager: SSH-style, SocketManager3: plain).
 * Its KeepAliveTimer fills the queue; the head connection carries the uplink, bound to a TcpReceiverThread for the
 * downlink. The uplink is framed as TcpReceiverThread reads it, by mediaEncodeExtension: "504" HTTP, "505" SSH-style,
 * "507" MQTT, otherwise [RTP header][len16][payload] ("508": payload encoded). With mediaPadding the payload goes as
 * [tunnel id16][padding length16][payload][padding].
 */
public abstract class TcpMediaManager {
    public final SIPProvider provider;
    public final TcpReceiverThread[] receivers;
    public KeepAliveTimer keepAliveTimer;
    public volatile int sendBatchIndex, sentCount;
    private final ResumeWaiter sshFrames = new ResumeWaiter();
    private final byte[] frame = new byte[2200];

    TcpMediaManager(SIPProvider provider) {
        this.provider = provider;
        receivers = new TcpReceiverThread[Math.max(1, StunProvider.getStunInfo2().socialMediaSocketCount)];
        for (int i = 0; i < receivers.length; i++) {
            receivers[i] = new TcpReceiverThread(provider, provider.rtpPacketHandler.mediaDataPlayer, provider.rtpPacketHandler);
            receivers[i].start();
        }
    }

    static int capacity() { return Math.max(1, StunProvider.getStunInfo2().maxNumberOfTCPConnection); }

    abstract BlockingQueue<Socket> queue();

    public void resume() {
        sendBatchIndex = sentCount = 0;
        keepAliveTimer.unblock();
    }

    /** The call is over: the connector idles, the receivers park, the connections close. */
    public void pause() {
        keepAliveTimer.markReady();
        sentCount = 0;
        for (TcpReceiverThread r : receivers) {
            r.waiting = true;
            r.channelId = -1;
            r.interrupt();
        }
        for (Socket s : queue()) forget(s);
    }

    /** The provider stops: the connector and the receivers end. */
    public void shutdown() {
        for (TcpReceiverThread r : receivers) r.running = false;
        pause();
        keepAliveTimer.shutdown();
    }

    /** The connection leaves the queue, closed. */
    void forget(Socket s) {
        queue().remove(s);
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    /** A failed connection leaves the queue; the connector makes another. */
    void drop(Socket s) {
        forget(s);
        keepAliveTimer.wakeUp();
    }

    /** One RTP packet on the head connection; dropped while there is none. */
    public void sendPacket(DatagramPacket packet) {
        Socket s = queue().peek();
        if (s == null || s.isClosed()) {
            if (s != null) drop(s);
            keepAliveTimer.wakeUp();
            return;
        }
        TcpReceiverThread r = receivers[sendBatchIndex % receivers.length];
        if (r.socket != s) r.setSocket(s, sendBatchIndex);
        try {
            write(s.getOutputStream(), packet);
        } catch (IOException e) {
            drop(s);
            return;
        }
        StunInfo info = StunProvider.getStunInfo2();
        // bypass mode: every socialPacketSendingLimit packets the next connection takes over
        if (info.enableSocialBypass == 1 && info.socialPacketSendingLimit > 0 && ++sentCount % info.socialPacketSendingLimit == 0) {
            sentCount = 0;
            sendBatchIndex++;
            queue().remove(s);
            keepAliveTimer.wakeUp();
        }
    }

    private synchronized void write(OutputStream out, DatagramPacket packet) throws IOException {
        StunInfo info = StunProvider.getStunInfo2();
        String ext = info.mediaEncodeExtension.isEmpty() ? "" : info.mediaEncodeExtension.toString();
        int hl = info.getRtpHeaderLength(), n = packet.getLength() - hl, at = hl + 2;
        boolean padded = provider.mediaPadding > 0 || ext.equals("504");
        int pad = !padded ? 0 : info.dialerMaxRandomLength > info.dialerMinRandomLength
                ? info.dialerMinRandomLength + DialerUtil.nextRandom() % (info.dialerMaxRandomLength - info.dialerMinRandomLength) : info.dialerMinRandomLength;
        pad = Math.max(pad, 0);
        byte[] template = SIPProvider.getRtpHeaderTemplate();
        for (int i = 0; i < hl; i++) frame[i] = i < template.length ? template[i] : (byte) DialerUtil.nextRandom();
        if (padded) {
            frame[at] = (byte) (provider.mediaTunnelId >> 8);
            frame[at + 1] = (byte) provider.mediaTunnelId;
            frame[at + 2] = (byte) (pad >> 8);
            frame[at + 3] = (byte) pad;
        }
        int p = at + (padded ? 4 : 0);
        System.arraycopy(packet.getData(), packet.getOffset() + hl, frame, p, n);
        for (int i = 0; i < pad; i++) frame[p + n + i] = (byte) DialerUtil.nextRandom();
        int inner = p + n + pad - at;
        if (ext.equals("505")) {
            out.write(frame, at, sshFrames.encode(frame, at, inner));
        } else {
            if (ext.equals("508")) inner = ConnectionNotifier.encode(frame, at, inner);
            frame[hl] = (byte) (inner >> 8);
            frame[hl + 1] = (byte) inner;
            if (ext.equals("504")) {
                out.write(frame, 0, HttpEncoder.encode(frame, at + inner));
            } else if (ext.equals("507")) {
                ByteArray b = new ByteArray(frame, 0, at + inner);
                int n2 = FrameEncoder.encode(b);
                out.write(b.arr, b.offset, n2);
            } else {
                out.write(frame, 0, at + inner);
            }
        }
        out.flush();
    }
}
