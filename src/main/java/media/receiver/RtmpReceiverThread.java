/*
 * Runs a reader loop over an RtmpConnection. Each pass reads one message or packet into a
 * 1600-byte buffer and passes it to packetSink in a reused DatagramPacket. The constructor takes
 * the provider, session and packetSink and starts with waiting set. Because of that, run parks on
 * the object monitor until setConnection supplies a connection, clears waiting and calls notify. A
 * failed read on the current connection sets waiting again. While provider.playingRingback is
 * true, the loop plays ringback frames instead of reading.
 */
package media.receiver;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import audio.MediaDataPlayer;
import audio.RtpPacketHandler;
import app.socket2.RtmpConnection;

import java.net.DatagramPacket;
import java.net.SocketTimeoutException;

/**
 * Reads packets from one active {@link RtmpConnection} and passes them to
 * {@link RtpPacketHandler}.
 */
public final class RtmpReceiverThread extends Thread {

    /**
     * Shared by all instances and incremented before use in the constructor, so thread names run
     * ReceiverThreadRTMP_1, ReceiverThreadRTMP_2 and so on.
     */
    public static int threadCount;

    public final SIPProvider provider;
    public final MediaDataPlayer session;
    public final RtpPacketHandler packetSink;

    public volatile boolean running;
    public volatile boolean waiting;

    public volatile RtmpConnection connection = null;
    public int channelId = -1;

    public RtmpReceiverThread(SIPProvider provider,
                              MediaDataPlayer session,
                              RtpPacketHandler packetSink) {
        super("ReceiverThreadRTMP_" + (++threadCount));
        this.connection = null;
        try {
            if (this.connection != null) {
                this.connection.setTimeout(60000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.provider = provider;
        this.session = session;
        this.packetSink = packetSink;
        this.running = true;
        // Starting with waiting set keeps run parked on its first pass until setConnection clears
        // it.
        this.waiting = true;

        if (SIPProvider.debug);
    }

    /** Replaces the active RTMP connection and wakes the reader. */
    public final void setConnection(RtmpConnection conn, int channel_id) {
        if (SIPProvider.debug);

        // A different connection is closed before the new one is stored. Passing the same object
        // keeps it open, and passing null closes the old one and leaves run parked.
        if (connection != null && connection != conn) {
            try {
                connection.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            connection = null;
        }

        try {
            Thread.sleep(5);
        } catch (Exception e) {
        }

        connection = conn;
        try {
            if (connection != null) {
                // The 60000 timeout is applied to every new connection, so a read that times out
                // surfaces as SocketTimeoutException, which run treats as a retry.
                connection.setTimeout(60000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        channelId = channel_id;

        // Clearing waiting and notifying under the monitor pairs with the recheck in run, so this
        // wake-up is never lost.
        synchronized (this) {
            waiting = false;
            notify();
        }

        if (connection != null);
        if (SIPProvider.debug);
    }

    @Override
    public final void run() {
        running = true;

        byte[] buffer = new byte[1600];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

        if (SIPProvider.debug);

        while (running) {
            if (SIPProvider.debug);

            // During ringback each pass plays one frame and reads nothing from the connection.
            if (provider.playingRingback == true) {
                session.playRingbackFrame();
                continue;
            }

            // Parks when a failure flagged waiting, no connection has been handed over yet, or its
            // socket is closed.
            if (waiting || connection == null || connection.socket.isClosed()) {
                synchronized (this) {
                    try {
                        // rechecked under the lock, so a setConnection between the test above and here is not lost
                        if (waiting || connection == null || connection.socket.isClosed())
                            wait();
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (SIPProvider.debug);
                    }
                }

                // If ringback started while parked, the loop goes back to playing frames before
                // reading.
                if (provider.playingRingback == true) {
                    continue;
                }
            }

            // current pins the connection this pass reads, so the catch blocks park only if no new
            // connection arrived during the read.
            RtmpConnection current = connection;
            try {
                if (connection != null && !connection.socket.isClosed()) {
                    // A positive mediaPadding selects readMessage, otherwise readPacket. Both fill
                    // buffer from offset 0, and the result is taken as the packet length.
                    int bytes_read = provider.mediaPadding > 0
                            ? connection.readMessage(buffer)
                            : connection.readPacket(buffer);

                    // A length past the 1600-byte buffer is dropped and the next message read.
                    if (bytes_read > buffer.length) {
                        continue;
                    }

                    // buffer and packet are reused, so the sink must take what it needs before the
                    // next read overwrites them.
                    packet.setData(buffer);
                    packet.setLength(bytes_read);
                    packetSink.onPacketReceived(packet);
                }
            } catch (SocketTimeoutException e) {
                // A timeout keeps the connection and waiting unchanged; the loop reads again
                // unless running was cleared.
                if (running == false) {
                    break;
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                // An index error parks the thread as any other failure does, unless the thread is
                // stopping.
                if (running == false) {
                    break;
                }
                synchronized (this) {
                    // a connection handed over meanwhile is read, not parked on
                    if (connection == current) waiting = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (running == false) {
                    break;
                }
                synchronized (this) {
                    // a connection handed over meanwhile is read, not parked on
                    if (connection == current) waiting = true;
                }
            }

            if (SIPProvider.debug);
        }
    }
}
