/*
 * Receives one datagram per installed socket, decodes it with the current key and hands the result
 * to the provider's STUN response handler. A caller supplies a socket and key through
 * changeSocket, which wakes run if it is waiting. run receives a single packet, decodes and
 * forwards it, then closes the socket in its finally block so the next pass waits again. The
 * socket, key and receivedCount are shared between the caller's thread and this one.
 */
package app.signalling;

import codec.DnsCodec;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import logging.Logger2;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public final class StunReceiveThread extends Thread {
    /**
     * Shared across instances and post-incremented in the constructor, so the first thread is
     * named STUNRecvThreadDFProv_0 and the next _1.
     */
    public static int count = 0;
    public volatile String key;
    public final SIPProvider provider;
    /**
     * Counts packets received since the last changeSocket, which resets it; the count appears in
     * the exception log.
     */
    public int receivedCount;
    public DatagramSocket socket;
    public volatile boolean running;

    public StunReceiveThread(SIPProvider provider, String key, DatagramSocket socket) {
        super("STUNRecvThreadDFProv_" + count++);
        this.receivedCount = 0;
        this.socket = socket;
        this.key = key;
        this.provider = provider;
        this.running = true;
        Logger2.verbose("Receiver created");
    }

    /**
     * A socket that differs from the current one makes the current one close first, which ends any
     * receive pending on it; passing the current socket again leaves it open.
     */
    public final void changeSocket(DatagramSocket socket, String key) {
        DatagramSocket oldSocket = this.socket;
        if (oldSocket != null && !oldSocket.equals(socket)) {
            try {
                this.socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.socket = null;
        }
        try {
            Thread.sleep(5);
        } catch (Exception unused) {
        }
        this.socket = socket;
        this.key = key;
        try {
            DatagramSocket datagramSocket = this.socket;
            if (datagramSocket != null) {
                // With a 60000 ms timeout, a receive that gets no reply ends with an exception,
                // which run logs before its finally block closes the socket.
                datagramSocket.setSoTimeout(60000);
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        // notify must hold this monitor; it wakes run if run is blocked in wait() for a socket.
        synchronized (this) {
            notify();
        }
        this.receivedCount = 0;
    }

    public final void run() {
        this.running = true;
        byte[] bArr = new byte[1600];
        DatagramPacket datagramPacket = new DatagramPacket(bArr, 1600);
        Logger2.debug("Receiver started :  %s", getName());
        while (this.running) {
            synchronized (this) {
                DatagramSocket datagramSocket = this.socket;
                if (datagramSocket == null || datagramSocket.isClosed()) {
                    try {
                        Logger2.debug("Going to wait");
                        wait();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger2.logException(e, "Receiver crashed while resuming: ");
                    }
                    Logger2.debug("Receiver resumed");
                }
            }
            // Restores the 1600-byte buffer, because a decoded packet replaces the packet's data
            // with the decoded array; without this the next receive would write into that array
            // and keep its length.
            datagramPacket.setData(bArr);
            try {
                this.socket.receive(datagramPacket);
                Logger2.debug("receiving data Length: " + datagramPacket.getLength() + " from local port: " + this.socket.getLocalPort() + " from remote address: " + datagramPacket.getSocketAddress());
                this.receivedCount++;
                // A null result means the datagram is not a valid response; it is logged and
                // dropped, and the socket is still closed below.
                byte[] x = DnsCodec.decode("###", this.key, datagramPacket.getData());
                if (x != null) {
                    datagramPacket.setData(x);
                    Logger2.debug("receiving data Length: " + datagramPacket.getLength() + " (after removing DNS headers) ");
                    this.provider.stunProvider.processStunResponse(datagramPacket.getData(), datagramPacket.getLength(), 2, "DNS " + datagramPacket.getSocketAddress());
                } else {
                    Logger2.debug("Invalid DNS Response from Provisioning");
                }
            } catch (Exception e2) {
                Logger2.logException(e2, "ReceivedPacket: " + this.receivedCount + " Exception reading data: Exception: ");
            } finally {
                // The socket is used for a single response and then waits for the next changeSocket call
                DatagramSocket datagramSocket4 = this.socket;
                if (datagramSocket4 != null && !datagramSocket4.isClosed()) {
                    this.socket.close();
                }
            }
        }
    }
}
