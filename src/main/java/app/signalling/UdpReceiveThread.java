/*
 * Receives datagrams on a replaceable socket and hands each one to the provider's
 * processReceivedPacket. run waits on this while the thread is paused or has no open socket.
 * changeSocket and changeSocketWithKey close the current socket, install a new one with a 30000 ms
 * timeout, clear paused and notify both this and lock. For server type 106 or signaling extension
 * 110, each datagram is first decoded with the key and reported as coming from
 * SIPProvider.signalingAddress, and then the socket is closed so run waits for the next one.
 * Otherwise the sender's own address is passed on.
 */
package app.signalling;

import codec.DnsCodec;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public final class UdpReceiveThread extends Thread {
    public volatile String key;
    public final Object lock;
    public volatile boolean paused;
    /**
     * Recorded by the changeSocket methods; it stays -1 until one of them runs.
     */
    public int port;
    public final SIPProvider provider;
    /**
     * Set after every received datagram and never cleared in this class.
     */
    public volatile boolean received;
    public volatile boolean running;
    public volatile DatagramSocket socket;

    public UdpReceiveThread(SIPProvider provider, String name, DatagramSocket socket, String key) {
        super(name);
        this.socket = null;
        this.port = -1;
        this.lock = new Object();
        this.provider = provider;
        this.socket = socket;
        this.key = key;
        this.socket = socket;
        try {
            // A receive that times out throws, the catch in run swallows it, and the loop rechecks
            // SIPProvider.active and running.
            this.socket.setSoTimeout(30000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.paused = false;
        this.running = true;
    }

    public final void changeSocket(DatagramSocket datagramSocket, int i) {
        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (Exception unused) {
            }
            this.socket = null;
        }
        try {
            Thread.sleep(5);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.socket = datagramSocket;
        this.port = i;
        try {
            this.socket.setSoTimeout(30000);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        // paused is cleared before the notify, so run goes on to receive after waking instead of
        // waiting again on its next pass.
        this.paused = false;
        synchronized (this) {
            notify();
        }
        synchronized (this.lock) {
            this.lock.notify();
        }
    }

    public final void changeSocketWithKey(DatagramSocket datagramSocket, int i, String key) {
        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (Exception unused) {
            }
            this.socket = null;
        }
        try {
            Thread.sleep(5);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.socket = datagramSocket;
        this.key = key;
        this.port = i;
        try {
            this.socket.setSoTimeout(30000);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        this.paused = false;
        synchronized (this) {
            notify();
        }
        synchronized (this.lock) {
            this.lock.notify();
        }
    }

    public final void stopReceiving() {
        // running is cleared before the wake-ups, so run leaves its loop once the woken wait or
        // the failing receive on the closed socket returns.
        this.running = false;
        try {
            this.socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        synchronized (this) {
            notify();
        }
        synchronized (this.lock) {
            this.lock.notify();
        }
        interrupt();
        try {
            Thread.sleep(100);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    public final void run() {
        ByteArray byteArray = new ByteArray(2000);
        // The packet wraps byteArray.arr, so received bytes land directly in the ByteArray that is
        // passed on.
        DatagramPacket datagramPacket = new DatagramPacket(byteArray.arr, 2000);
        while (SIPProvider.active && this.running) {
            byteArray.reset();
            try {
                synchronized (this) {
                    if (this.paused || this.socket == null || this.socket.isClosed()) {
                        wait();
                    }
                }
                // receive shrinks the packet length to the last datagram's size, so it is restored
                // on each pass; after a 300-byte datagram, a longer one would otherwise be cut to
                // 300 bytes.
                datagramPacket.setLength(2000);
                this.socket.receive(datagramPacket);
                byteArray.length = datagramPacket.getLength();
                this.received = true;
                // Wrapped responses must be decoded first and are then handed over as coming from the signaling address
                if (DialerService.serverType == 106 || StunProvider.getStunInfo2().getCurrentSignalingExtension().equalsIgnoreCase("110")) {
                    byte[] bArr;
                    // altDecryptionEnabled selects xor with the key instead of DnsCodec decoding.
                    if (SIPProvider.altDecryptionEnabled) {
                        bArr = com.bumptech.glide.AccountProtocol.xor(byteArray.arr, this.key);
                    } else {
                        bArr = DnsCodec.decode("###", this.key, byteArray.arr);
                    }
                    // A null or empty result drops the datagram and leaves the socket open.
                    if (bArr != null && bArr.length > 0) {
                        byteArray.copy(bArr);
                        this.provider.processReceivedPacket(byteArray, SIPProvider.signalingAddress);
                        // Closing here means the next pass waits until a new socket is installed.
                        this.socket.close();
                        if (this.provider.transport != null) this.provider.transport.requestNewSocket(); // the transport queues a fresh socket for the closed one
                    }
                } else {
                    this.provider.processReceivedPacket(byteArray, (InetSocketAddress) datagramPacket.getSocketAddress());
                }
            } catch (Exception unused) {
            }
        }
    }

    /**
     * A null socket starts the thread paused until changeSocket supplies one. When watchReplies is true, a
     * further thread is started with this instance.
     */
    public UdpReceiveThread(SIPProvider provider, String name, DatagramSocket socket, boolean watchReplies) {
        super(name);
        this.socket = null;
        this.port = -1;
        this.lock = new Object();
        this.provider = provider;
        this.socket = socket;
        this.key = null;
        if (socket != null) {
            this.socket = socket;
            try {
                this.socket.setSoTimeout(30000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.paused = false;
        } else {
            this.paused = true;
        }
        this.running = true;
        if (watchReplies) {
            new Thread(new androidx.activity.j_2(25, this)).start();
        }
    }
}
