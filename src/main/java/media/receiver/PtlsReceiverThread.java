/*
 * Runs a background loop that reads records from a HandshakeSocket transport into a 1600-byte
 * buffer and passes each, wrapped in a datagram packet, to a packet handler. The thread starts
 * paused. switchTransport installs a transport and payload type and wakes it. A failed read other
 * than a timeout pauses the loop again, unless the transport was switched during that read. While
 * the provider reports ringback playing, the loop plays ringback frames instead of reading.
 */
package media.receiver;

import app.socket2.HandshakeSocket;

import audio.MediaDataPlayer;
import audio.RtpPacketHandler;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.DatagramPacket;
import java.net.SocketTimeoutException;

public final class PtlsReceiverThread extends Thread {
    public volatile HandshakeSocket transport = null;
    public final MediaDataPlayer rbtPlayer;
    public final RtpPacketHandler packetSink;
    public final SIPProvider provider;
    public volatile boolean running;
    public volatile boolean paused;
    public int payloadType = -1;
    public static int threadCount = 0;


    public PtlsReceiverThread(SIPProvider provider, MediaDataPlayer rbtPlayer, RtpPacketHandler packetSink) {
        // The counter is pre-incremented, so the first thread is named ReceiverThreadPTLS_1.
        super("ReceiverThreadPTLS_" + ++threadCount);
        transport = null;
        try {
            if (transport != null)
                transport.setTimeout(60000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.provider = provider;
        this.rbtPlayer = rbtPlayer;
        this.packetSink = packetSink;
        running = true;
        paused = true;
    }

    /**
     * Passing the current transport keeps it open; a different one closes the old one first. The
     * argument must be non-null, because the equals call below would otherwise throw before paused
     * is cleared.
     */
    public void switchTransport(HandshakeSocket transport, int payloadType) {
        if (this.transport != null) {
            if (!this.transport.equals(transport)) {
                try {
                    this.transport.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.transport = null;
            }
        }
        try {
            Thread.sleep(5);
        } catch (Exception e) {
        }
        // After the block above, the kept transport is either null or equal to the argument. So
        // the assignment and the 60000 ms timeout apply only to a transport that differs.
        if (!transport.equals(this.transport)) {
            this.transport = transport;
            try {
                if (this.transport != null)
                    this.transport.setTimeout(60000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // payloadType is updated even when the transport stays the same.
        this.payloadType = payloadType;

        // Clearing paused and notifying under this monitor pairs with the rechecked wait in run.
        synchronized (this) {
            paused = false;
            notify();
        }
    }

    @Override
    public void run() {
        running = true;

        byte data[] = new byte[1600];
        DatagramPacket packet = new DatagramPacket(data, data.length);
        while (running) {
            if (provider.playingRingback) {
                rbtPlayer.playRingbackFrame();
                continue;
            }
            if (paused || transport == null || transport.socket.isClosed()) {
                synchronized (this) {
                    try {
                        // rechecked under the lock, so a switchTransport between the test above and here is not lost
                        if (paused || transport == null || transport.socket.isClosed())
                            wait();
                    } catch (Exception e) {
                    }

                }
                if (provider.playingRingback)
                    continue;
            }
            // This snapshot lets the error paths tell whether switchTransport replaced the
            // transport while the read was failing.
            HandshakeSocket current = transport;
            try {

                if (transport != null && !transport.socket.isClosed()) {
                    int len;
                    // mediaPadding above zero selects the extended record format.
                    if (provider.mediaPadding > 0) {
                        len = transport.readRecordExtended(data);
                    } else {
                        len = transport.readRecord(data);
                    }
                    // A reported length above the buffer size is skipped without delivery. For
                    // example, 1700 is dropped and the next record is read.
                    if (len > 1600) {
                        continue;
                    }
                    // setData resets the length to the whole buffer, so setLength must come after
                    // it to trim the packet to the record, for example 200 bytes.
                    packet.setData(data);
                    packet.setLength(len);
                    packetSink.onPacketReceived(packet);
                }
            } catch (SocketTimeoutException e) {
                // a read timeout keeps the receiver active
                if (!running)
                    break;
            } catch (ArrayIndexOutOfBoundsException e) {
                if (!running)
                    break;
                synchronized (this) {
                    // a transport handed over meanwhile is read, not parked on
                    if (transport == current) paused = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (!running)
                    break;
                synchronized (this) {
                    // a transport handed over meanwhile is read, not parked on
                    if (transport == current) paused = true;
                }
            }
        }
    }
}
