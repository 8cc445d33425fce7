/*
 * Reads RTP over a TlsSocket. Each frame is an RTP header read straight into buffer, then a
 * two-byte big-endian length and that many bytes. Those bytes may begin with a 4-byte padding
 * block, and the payload is copied right after the header before going to packetSink.
 * setConnection closes any different old connection, sets a 60-second socket timeout on the new
 * one, clears waiting and notifies. run parks on the object monitor while waiting is set or no
 * open connection is held. A failure on the current connection sets waiting again, and during
 * ringback the loop plays frames instead of reading.
 */
package media.receiver;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunProvider;

import audio.MediaDataPlayer;
import audio.RtpPacketHandler;
import app.socket2.TlsSocket;
import logging.Logger2;

import java.io.EOFException;
import java.net.DatagramPacket;
import java.net.SocketTimeoutException;

/**
 * Reads RTP packets from one active {@link TlsSocket} and passes them to
 * {@link RtpPacketHandler}.
 */
public final class TlsReceiverThread extends Thread {

    public static int threadCount;

    public final SIPProvider provider;
    public final MediaDataPlayer session;
    public final RtpPacketHandler packetSink;

    public volatile boolean running;
    public volatile boolean waiting;

    public volatile TlsSocket connection = null;
    public int channelId = -1;

    public TlsReceiverThread(SIPProvider provider,
                             MediaDataPlayer session,
                             RtpPacketHandler packetSink) {
        // Pre-increment, so the first thread is named ReceiverThreadTLS_1.
        super("ReceiverThreadTLS_" + (++threadCount));
        this.connection = null;
        try {
            if (this.connection != null) {
                this.connection.socket.setSoTimeout(60000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.provider = provider;
        this.session = session;
        this.packetSink = packetSink;
        this.running = true;
        // Starting with waiting set keeps run parked until the first setConnection.
        this.waiting = true;

        if (SIPProvider.debug);
    }

    /** Replaces the active TLS connection and wakes the reader. */
    public final void setConnection(TlsSocket conn, int channel_id) {
        if (SIPProvider.debug);

        // The old connection is closed before the new one is published (not when it is handed the same one again).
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
                // The underlying socket's reads block for at most 60 seconds, then throw
                // SocketTimeoutException, which run treats as a retry.
                connection.socket.setSoTimeout(60000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        channelId = channel_id;

        // Under the same monitor run waits on, pairing with its recheck so the wake-up is not
        // missed.
        synchronized (this) {
            waiting = false;
            notify();
        }

        if (connection != null);
        if (SIPProvider.debug);
    }

    /** Reads and drops {@code count} bytes so the stream stays on a frame boundary. */
    private static void discard(TlsSocket conn, byte[] scratch, int count) throws Exception {
        // Drains in chunks of at most scratch's length until count bytes are gone; an early end of
        // stream throws EOFException.
        while (count > 0) {
            int n = conn.read2(scratch, 0, Math.min(count, scratch.length));
            if (n < 0) {
                throw new EOFException();
            }
            count -= n;
        }
    }

    @Override
    public final void run() {
        running = true;
        byte[] buffer = new byte[1600];
        // temp_buffer receives the length-prefixed body; only its payload is copied into buffer
        // after the header.
        byte[] temp_buffer = new byte[1600];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

        if (SIPProvider.debug);

        while (running) {
            if (SIPProvider.debug);

            // During ringback each pass plays one frame and reads nothing.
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

                if (provider.playingRingback == true) {
                    continue;
                }
            }

            // current pins the connection this pass reads, so a failure parks the thread only if
            // no new connection arrived during it.
            TlsSocket current = connection;
            try {
                if (connection != null && !connection.socket.isClosed()) {
                    int bytes_read = 0;

                    // Reads exactly the RTP header into the start of buffer, looping because read2
                    // may return short counts; the end of the stream (-1) ends this connection.
                    while (bytes_read < StunProvider.getStunInfo2().getRtpHeaderLength()) {
                        int n = connection.read2(buffer, bytes_read, StunProvider.getStunInfo2().getRtpHeaderLength() - bytes_read);
                        if (n < 0) throw new EOFException();
                        bytes_read += n;
                    }

                    if (SIPProvider.debug);

                    byte[] frame_header = new byte[2];
                    // Both bytes are read, however the stream splits them. The end of the stream (-1)
                    // ends this connection as discard() does.
                    for (int got = 0, n; got < 2; got += n) {
                        if ((n = connection.read2(frame_header, got, 2 - got)) < 0) throw new EOFException();
                    }

                    // Big-endian frame length: bytes 0x00 0xC8 give 200.
                    int bytes_remaining = (frame_header[0] & 0xFF);
                    bytes_remaining = bytes_remaining << 8;
                    bytes_remaining = bytes_remaining | (frame_header[1] & 0xFF);

                    // A frame longer than temp_buffer is drained by discard, so the next pass
                    // starts on the next header.
                    if (bytes_remaining > temp_buffer.length) {
                        discard(connection, temp_buffer, bytes_remaining);
                        continue;
                    }

                    int index = 0;
                    while (index < bytes_remaining) {
                        int read_bytes = connection.read2(temp_buffer, index, bytes_remaining - index);
                        if (read_bytes < 0) throw new EOFException();
                        index += read_bytes;
                    }

                    if (SIPProvider.debug);

                    if (bytes_remaining > buffer.length) {
                        continue;
                    }

                    int start_index = 0;
                    int rtp_header_length = 0;
                    rtp_header_length = StunProvider.getStunInfo2().getRtpHeaderLength();

                    // With padding, bytes 2 and 3 of temp_buffer hold a pad count, and the payload
                    // starts at index 4. Example: a 200-byte frame with pad count 20 leaves 200 -
                    // 20 - 4 = 176 bytes.
                    if (provider.mediaPadding > 0) {
                        bytes_remaining -= ((temp_buffer[2] & 0xFF) << 8 | (temp_buffer[3] & 0xFF));
                        start_index = 4;
                        bytes_remaining -= 4;
                        rtp_header_length = StunProvider.getStunInfo2().getRtpHeaderLength();
                    }

                    // A negative length or one overrunning either buffer drops the frame; the
                    // stream is already past it.
                    if (bytes_remaining < 0 || start_index + bytes_remaining > temp_buffer.length
                            || rtp_header_length + bytes_remaining > buffer.length) {
                        continue;
                    }

                    System.arraycopy(temp_buffer, start_index, buffer, rtp_header_length, bytes_remaining);
                    packet.setData(buffer);
                    // bytes_read still holds the header length read earlier, so the packet covers
                    // header plus payload: 12 + 176 gives 188.
                    packet.setLength(bytes_read + bytes_remaining);
                    packetSink.onPacketReceived(packet);
                } else {
                    // Reached when woken without an open connection: sleep 5 ms and go back to the
                    // park check.
                    Logger2.debug("Socket is null or closed waiting 5 ms");
                    Thread.sleep(5);
                }
            } catch (SocketTimeoutException e) {
                // A timeout leaves the connection and waiting unchanged, and the loop reads again
                // unless running was cleared.
                if (running == false) {
                    break;
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                // An index error parks the thread like other failures, unless it is stopping.
                if (running == false) {
                    break;
                }
                synchronized (this) {
                    // a connection handed over meanwhile is read, not parked on
                    if (connection == current) waiting = true;
                }
            } catch (Exception e) {
                // EOFException from a short read lands here, so the end of stream parks the reader
                // until setConnection supplies a new connection.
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
