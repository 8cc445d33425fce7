/*
 * Runs a reader loop that pulls one record at a time from the current PlainSocket into a 1600-byte
 * buffer, wraps it in a reused DatagramPacket and hands it to packetSink. setConnection is called
 * from another thread. It swaps in a connection, clears waiting and notifies under the object
 * lock. run parks on wait() while waiting is set, no connection is held or its socket is closed.
 * While provider.playingRingback is true, each pass plays a ringback frame instead of reading. The
 * constructor only names the thread, so provider, session and packetSink must be assigned directly
 * before start().
 */
package media.receiver;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import audio.MediaDataPlayer;
import audio.RtpPacketHandler;
import app.socket2.PlainSocket;

import java.net.DatagramPacket;
import java.net.SocketTimeoutException;

public final class GenericReceiverThread extends Thread {

    public static int threadCount;

    public SIPProvider provider;
    public MediaDataPlayer session;
    public RtpPacketHandler packetSink;

    /**
     * Set true when run begins. The loop ends once another thread clears it, or when a read times
     * out or fails afterwards, since every catch checks it before going on.
     */
    public volatile boolean running;
    /**
     * Set by run after a failed read on the connection it was reading and cleared by
     * setConnection; while it is true, run stays in wait() until notified.
     */
    public volatile boolean waiting;

    public volatile PlainSocket connection;
    public int channelId;

    public GenericReceiverThread(String threadName) {
        super(threadName);
    }

    public final void setConnection(PlainSocket conn, int channel_id) {
        if (SIPProvider.debug);

        // Only a different connection is closed, so handing over the same object again keeps it
        // open. Passing null closes the old one and leaves run parked, because the woken loop
        // finds no connection and waits again.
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
                connection.setTimeout(60000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        channelId = channel_id;

        // notify is called under the same monitor that run waits on. Together with the recheck
        // inside run's synchronized block, this means the wake-up cannot fall between run's test
        // and its wait().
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

            // Ringback comes first: each pass plays one frame and reads nothing from the
            // connection until playingRingback turns false.
            if (provider.playingRingback == true) {
                session.playRingbackFrame();
                continue;
            }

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

                // A wake-up during ringback sends the loop back to playing frames instead of
                // reading.
                if (provider.playingRingback == true) {
                    continue;
                }
            }

            // current pins the connection this pass reads, so a failure parks the thread only if
            // setConnection has not replaced it meanwhile.
            PlainSocket current = connection;
            try {
                if (connection != null && !connection.socket.isClosed()) {
                    // A positive mediaPadding selects the extended record reader. Either reader
                    // fills buffer from offset 0, and its result becomes the packet length.
                    int bytes_read = provider.mediaPadding > 0
                            ? connection.readRecordExtended(buffer)
                            : connection.readRecord(buffer);

                    // A count larger than the 1600-byte buffer cannot be a valid length, so that
                    // record is dropped and the next one read.
                    if (bytes_read > buffer.length) {
                        continue;
                    }

                    // buffer and packet are reused every pass, so a sink that keeps the packet
                    // sees its bytes overwritten by the next read.
                    packet.setData(buffer);
                    packet.setLength(bytes_read);
                    packetSink.onPacketReceived(packet);
                }
            } catch (SocketTimeoutException e) {
                // A timeout leaves waiting clear and the connection in place, so the loop simply
                // reads again unless running was cleared.
                if (running == false) {
                    break;
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                // An index error is treated like any other read failure: unless stopping, the
                // thread parks until a new connection arrives.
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
