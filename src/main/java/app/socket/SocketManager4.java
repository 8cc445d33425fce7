package app.socket;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import media.receiver.PacketReceiverThread;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;

/** UDP media in bypass mode: UdpSocketProviderThread binds fresh sockets for the workers; the uplink goes out of the newest one. Set once media arrives on a receiver; SocketProviderThread2 mode 0 fills socketQueue. */
public final class SocketManager4 {
    public static volatile boolean active;
    public SIPProvider mSipProvider;
    public BlockingQueue<Socket> socketQueue;
    public PacketReceiverThread[] workers;
    public UdpSocketProviderThread provider;
    public volatile DatagramSocket current;

    public SocketManager4(SIPProvider sipProvider) {
        mSipProvider = sipProvider;
        workers = new PacketReceiverThread[Math.max(1, StunProvider.getStunInfo2().socialMediaSocketCount)];
        for (int i = 0; i < workers.length; i++) {
            workers[i] = new PacketReceiverThread(sipProvider, sipProvider.rtpPacketHandler.mediaDataPlayer, sipProvider.rtpPacketHandler, null);
            workers[i].start();
        }
        provider = new UdpSocketProviderThread(this);
    }

    /** The new socket opens its way to the media address with one byte; the uplink moves to it. */
    public static void sendProbe(SocketManager4 hub, DatagramSocket socket, InetSocketAddress to) throws IOException {
        socket.send(new DatagramPacket(new byte[1], 1, to));
        hub.current = socket;
    }

    public void send(DatagramPacket packet) throws IOException {
        DatagramSocket s = current;
        if (s != null) s.send(packet);
    }

    public void resume() {
        synchronized (provider) {
            provider.paused = false;
            provider.notify();
        }
    }

    public void pause() {
        provider.paused = true;
        active = false;
        current = null;
        for (PacketReceiverThread w : workers) w.setSocket(null);
    }
}
