/*
 * Runs a background loop that receives UDP media datagrams, decodes each with the media key and
 * hands the result to a packet handler. restart installs a socket and key and wakes the loop.
 * Otherwise the loop waits while it is paused or has no open socket. While the provider reports
 * ringback playing, the loop plays ringback frames instead of reading. A datagram that arrives
 * while the call state is IDLE or INVITE pauses the thread again.
 */
package media.receiver;

import audio.MediaDataPlayer;
import audio.RtpPacketHandler;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CallState;

import codec.DnsCodec;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import logging.Logger2;

public final class DnsPacketReceiverThread extends Thread {
    public DatagramSocket socket;
    public String mediaKey;
    public SIPProvider provider;
    public MediaDataPlayer rbtPlayer;
    public RtpPacketHandler packetSink;
    /**
     * Both flags are read by the loop and written from other threads, hence volatile.
     */
    public volatile boolean running;
    public volatile boolean paused;
    public static int threadCount = 0;
    public int packetCount = 0;

    public DnsPacketReceiverThread(String name) {
        super(name);
    }

    /**
     * The old socket is closed only when a different one is passed, so passing the same socket
     * keeps it open. A null socket is accepted, but the loop then goes straight back to waiting
     * after the wake-up.
     */
    public void restart(DatagramSocket socket, String key) {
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
        this.mediaKey = key;
        {
            try {
                // With this setting, a receive that gets no data for 60000 ms throws
                // SocketTimeoutException, which the loop's catch logs before the loop goes round
                // again.
                if (this.socket != null)
                    this.socket.setSoTimeout(60000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The flag is cleared and notify is sent under the same monitor the loop waits on, so the
        // wake-up cannot slip past the loop's rechecked condition.
        synchronized (this) {
            paused = false;
            notify();
        }
        // The count starts again from zero with each new socket and appears only in the error log.
        packetCount = 0;
    }

    @Override
    public void run() {
        running = true;

        byte data[] = new byte[1600];
        DatagramPacket packet = new DatagramPacket(data, data.length);

        Logger2.verbose("Receiver started :  %s", getName());

        while (running) {
            // During ringback each pass plays one frame and skips the socket entirely, so no
            // datagrams are read until ringback ends.
            if (provider.playingRingback) {
                Logger2.verbose("Play RBT");
                rbtPlayer.playRingbackFrame();
                continue;
            }
            if (paused || socket == null || socket.isClosed()) {
                synchronized (this) {
                    try {
                        Logger2.verbose("Going to wait");
                        // rechecked under the lock, so a restart between the test above and here is not lost
                        if (running && (paused || socket == null || socket.isClosed()))
                            wait();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger2.error("Receiver crashed while resuming:  %s", e.getMessage());
                    }
                    Logger2.verbose("Receiver resumed");
                    if (provider.playingRingback)
                        continue;
                }
            }
            // receive shrinks the packet length to the last datagram, and decoding may have
            // swapped in another array. This line restores the 1600-byte buffer and its full
            // length.
            packet.setData(data);
            try {
                if (socket != null) {
                    socket.receive(packet);
                    // A datagram received before the call moves past IDLE or INVITE is dropped,
                    // and the loop waits for the next restart.
                    if (SIPProvider.callState == CallState.IDLE || SIPProvider.callState == CallState.INVITE) {
                        paused = true;
                        continue;
                    }
                    // The logged sequence number is just the last byte of the datagram. An empty
                    // datagram makes the index -1 and throws, and the catch then logs it.
                    Logger2.verbose("receiving data Length: " + packet.getLength() + " Seq No: "
                            + packet.getData()[packet.getLength() - 1] + " from local port: " + socket.getLocalPort()
                            + " from remote address: " + packet.getSocketAddress());
                    packetCount++;

                    // altDecryptionEnabled selects the xor with the key; otherwise DnsCodec.decode
                    // runs with "###" and the key. A null result drops the packet with an error
                    // log.
                    byte[] dnsRemovedData = SIPProvider.altDecryptionEnabled
                            ? com.bumptech.glide.AccountProtocol.xor(packet.getData(), mediaKey)
                            : DnsCodec.decode("###", mediaKey, packet.getData());

                    if (dnsRemovedData != null) {
                        packet.setData(dnsRemovedData);
                        Logger2.verbose("receiving data Length: " + packet.getLength() + " Seq No: "
                                + packet.getData()[packet.getLength() - 1] + " (after removing DNS headers) ");

                        // Decoded payloads of 15 bytes or fewer are logged and not delivered. A
                        // 16-byte result, for example, reaches the handler.
                        if (packet.getLength() > 15) {
                            packetSink.onPacketReceived(packet);
                        } else
                            Logger2.warn("No Voice");
                    } else
                        Logger2.error("Invalid DNS Response from Media");
                }
            } catch (Exception e) {
                // An exception thrown after running was cleared ends the loop quietly; any other
                // exception is logged and the loop continues.
                if (!running)
                    break;
                Logger2.error("ReceivedPacket: " + packetCount + " Exception reading data: Exception: " + e);
            } finally {
                if (socket != null && !socket.isClosed()) {
                    socket.close();
                }
            }
        }
    }
}
