/*
 * Receives UDP datagrams on a socket that changeSocket can replace. Each datagram is decoded in
 * place through ConnectionNotifier.decode and handed to the provider's STUN handler, labelled with
 * the sender's address. The loop parks on its own monitor while the socket is changing, missing or
 * closed, and changeSocket wakes it. Every exception, including 30-second receive timeouts, is
 * swallowed and the loop goes on.
 */
package app.signalling;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ConnectionNotifier;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public final class UdpReceiveThread2 extends Thread {
    public volatile DatagramSocket socket = null;
    /**
     * A separate monitor that changeSocket also notifies, for any thread waiting on it.
     */
    public final Object lock;
    public final SIPProvider provider;
    public volatile boolean running;
    public volatile boolean socketChanging;

    public UdpReceiveThread2(SIPProvider provider, String name, DatagramSocket socket) {
        super(name);
        this.lock = new Object();
        this.provider = provider;
        this.socket = socket;
        this.socket = socket;
        try {
            this.socket.setSoTimeout(30000);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.socketChanging = false;
        this.running = true;
    }

    public final void changeSocket(DatagramSocket socket) {
        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (Exception unused) {
            }
            // Cleared before the pause, so a pass that starts during the swap waits instead of
            // receiving on the closed socket.
            this.socket = null;
        }
        try {
            Thread.sleep(5L);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.socket = socket;
        try {
            this.socket.setSoTimeout(30000);
        } catch (Exception ex2) {
            ex2.printStackTrace();
        }
        this.socketChanging = false;
        synchronized (this) {
            notify();
        }
        synchronized (this.lock) {
            this.lock.notify();
        }
    }

    @Override
    public final void run() {
        ByteArray recvBuf = new ByteArray(2000);
        DatagramPacket recvPkt = new DatagramPacket(recvBuf.arr, 2000);
        while (SIPProvider.active && this.running) {
            recvBuf.reset();
            try {
                synchronized (this) {
                    if (this.socketChanging || this.socket == null || this.socket.isClosed()) {
                        wait();
                    }
                }
                // receive shrinks the packet length to the last datagram's size. Resetting it to
                // 2000 each time keeps a later, larger datagram from being truncated.
                recvPkt.setLength(2000);
                this.socket.receive(recvPkt);
                int len = recvPkt.getLength();
                recvBuf.length = len;
                // decode returns the length of the decoded data, which replaces the received
                // length.
                recvBuf.length = ConnectionNotifier.decode(recvBuf.arr, recvBuf.offset, len);
                this.provider.stunProvider.processStunResponse(recvBuf.arr, recvBuf.length, 2, "Base64 " + recvPkt.getSocketAddress().toString());
            } catch (Exception ex) {
            }
        }
    }
}
