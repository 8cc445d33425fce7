/*
 * Runs a background loop that receives UDP datagrams on a replaceable socket and passes each,
 * unchanged, to a packet handler. The thread starts paused. setSocket installs a socket and wakes
 * it. shutdown stops it by clearing running, interrupting the thread and closing the socket so
 * that a blocked receive returns. While the provider reports ringback playing, the loop plays
 * ringback frames instead of reading.
 */
package media.receiver;

import app.socket.SocketManager4;

import audio.MediaDataPlayer;
import audio.RtpPacketHandler;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import logging.Logger2;

public final class PacketReceiverThread extends Thread {
    public DatagramSocket socket;
    public final MediaDataPlayer rbtPlayer;
    public final RtpPacketHandler packetSink;
    public final SIPProvider provider;
    public volatile boolean running;
    public volatile boolean paused;
    public static int threadCount = 0;


    public PacketReceiverThread(SIPProvider provider, MediaDataPlayer rbtPlayer, RtpPacketHandler packetSink,
                         DatagramSocket socket) {
        // The name takes the counter's value before the increment, so the first thread is
        // ReceiverThread_0.
        super("ReceiverThread_" + threadCount++);

        this.socket = socket;
        this.provider = provider;
        this.rbtPlayer = rbtPlayer;
        this.packetSink = packetSink;
        running = true;
        // The thread starts paused, so run waits until setSocket clears the flag, even when a
        // socket was passed here.
        paused = true;
        Logger2.info("Receiver created");
    }

    /**
     * running is cleared first so the catch in run sees it and breaks. interrupt ends a wait, and
     * closing the socket makes a blocked receive throw.
     */
    public void shutdown() {
        Logger2.info("Requested for closing..");
        running = false;
        interrupt();
        if (this.socket != null)
            this.socket.close();
    }

    /**
     * The old socket is closed only when a different one is passed. A null socket still clears
     * paused, but the loop waits again at once.
     */
    public void setSocket(DatagramSocket socket) {
        if (this.socket != null) {
            if (!this.socket.equals(socket)) {
                try {
                    this.socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.socket = null;
            }
        }
        try {
            Thread.sleep(5);
        } catch (Exception e) {
        }
        this.socket = socket;
        {
            try {
                // A receive idle for 60000 ms throws a timeout, which the loop logs before
                // retrying.
                if (this.socket != null)
                    this.socket.setSoTimeout(60000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Signalled under the monitor the loop waits on, matching its rechecked condition.
        synchronized (this) {
            paused = false;
            notify();
        }
        packetCount=0;
    }

    public int packetCount=0;
    @Override
    public void run() {
        // running is set here as well as in the constructor, so the loop starts even if the flag
        // was cleared before start.
        running = true;

        byte data[] = new byte[1600];
        DatagramPacket packet = new DatagramPacket(data, data.length);

        Logger2.verbose("Receiver started :  %s", getName());

        while (running) {
            if (provider.playingRingback) {
                Logger2.verbose("Play RBT");
                rbtPlayer.playRingbackFrame();
                continue;
            }
            if (paused || socket == null || socket.isClosed()) {
                synchronized (this) {
                    try {
                        Logger2.verbose("Going to wait");
                        // rechecked under the lock, so a setSocket between the test above and here is not lost
                        if (paused || socket == null || socket.isClosed())
                            wait();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger2.error("Receiver crashed while resuming:  %s", e.getMessage());
                    }
                    Logger2.verbose("Receiver resumed");
                    // A ringback that began during the wait is served before any read.
                    if (provider.playingRingback)
                        continue;
                }
            }
            // Resets the length to the full 1600 bytes, because receive shrank it to the previous
            // datagram's size and would otherwise truncate the next one.
            packet.setData(data);
            try {
                if (socket != null) {
                    socket.receive(packet);

                    Logger2.verbose("receiving data Length: " + packet.getLength() + " Seq No: " + packet.getData()[packet.getLength() - 1] + " from local port: " + socket.getLocalPort() + " from remote address: " + packet.getSocketAddress());
                    packetCount++;

                    // Each received datagram sets the shared flag SocketManager4.active.
                    SocketManager4.active = true;
                    packetSink.onPacketReceived(packet);
                }
            } catch (Exception e) {
                // Failures after shutdown end the loop; any other failure is logged with the
                // packet count and reading continues.
                if (!running)
                    break;
                Logger2.exception(e, "ReceivedPacket: " + packetCount + " Exception reading data: Exception: ");
            }
        }
    }
}
