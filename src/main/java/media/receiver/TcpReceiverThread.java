/*
 * Reads framed media from a TCP socket and rebuilds RTP packets for packetSink. Each pass picks a
 * framing from StunProvider.getStunInfo2().mediaEncodeExtension. "504" uses
 * HttpEncoder.readMessage, "505" uses frameBuilder.readFrame (logged as SSH), and "507" uses
 * FrameEncoder.readFrame (logged as MQTT). Any other value, or none, takes a plain path of an RTP
 * header, a two-byte length and a payload, where "508" adds a ConnectionNotifier.decode step.
 * Every path puts the payload right after the header room at the start of buffer. setSocket swaps
 * sockets and wakes run, which parks on the object monitor while waiting is set or no open socket
 * is held.
 */
package media.receiver;

import com.elvalio.itelmobiledialer.protocol.builder.HttpEncoder;
import com.elvalio.itelmobiledialer.protocol.builder.ResumeWaiter;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.ConnectionNotifier;

import audio.MediaDataPlayer;
import audio.RtpPacketHandler;
import logging.Logger2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import codec.FrameEncoder;

/**
 * Reads packets from one connected RTP-over-TCP socket and passes them to
 * {@link RtpPacketHandler}.
 */
public final class TcpReceiverThread extends Thread {

    public static int threadCount;

    public final SIPProvider provider;
    public final MediaDataPlayer session;
    public final RtpPacketHandler packetSink;

    public volatile boolean running;
    public volatile boolean waiting;

    /**
     * Written by setSocket; run copies it into current each pass to tell whether a failure belongs
     * to the socket still held.
     */
    public Socket socket = null;
    public int channelId = -1;
    /**
     * Created once and reused for every socket and frame on the "505" framing.
     */
    public final ResumeWaiter frameBuilder;

    public TcpReceiverThread(SIPProvider provider,
                             MediaDataPlayer session,
                             RtpPacketHandler packetSink) {
        // Post-increment, so the first thread is named ReceiverThreadTCP_0.
        super("ReceiverThreadTCP_" + threadCount++);
        this.provider = provider;
        this.session = session;
        this.packetSink = packetSink;
        this.running = true;
        // Starting with waiting set keeps run parked until the first setSocket.
        this.waiting = true;
        this.frameBuilder = new ResumeWaiter();
        if (SIPProvider.debug) ;
    }

    /** Replaces the active socket and wakes the reader. */
    public final void setSocket(Socket s, int channel_id) {
        if (SIPProvider.debug) ;
        // Closing the held socket also makes a read that run is blocked on throw. run's catch then
        // parks only if socket still refers to that closed socket.
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            socket = null;
        }
        try {
            Thread.sleep(5);
        } catch (Exception e) {
        }
        socket = s;
        try {
            if (socket != null) {
                // Socket reads now block for at most 60 seconds, then throw
                // SocketTimeoutException, which run treats as a retry.
                socket.setSoTimeout(60000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (SIPProvider.debug) ;
        channelId = channel_id;
        // Done under the monitor run waits on, pairing with its recheck so the wake-up is never
        // missed.
        synchronized (this) {
            waiting = false;
            notify();
        }
        System.currentTimeMillis();
    }

    /** Reads and drops {@code count} bytes so the stream stays on a frame boundary. */
    private static void discard(InputStream in, byte[] scratch, int count) throws IOException {
        // Reads in chunks no bigger than scratch, so a 2000-byte frame with a 1600-byte scratch
        // takes at least two reads. Reaching end of stream early throws EOFException.
        while (count > 0) {
            int n = in.read(scratch, 0, Math.min(count, scratch.length));
            if (n < 0) {
                throw new EOFException();
            }
            count -= n;
        }
    }

    @Override
    public final void run() {
        running = true;
        // buffer holds the rebuilt packet given to packetSink; temp receives raw frames before
        // their payload is copied into buffer.
        byte[] buffer = new byte[1600];
        byte[] temp = new byte[1600];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        if (SIPProvider.debug) ;
        while (running) {
            if (SIPProvider.debug) ;
            // During ringback each pass plays one frame and reads nothing.
            if (provider.playingRingback == true) {
                session.playRingbackFrame();
                continue;
            }
            if (!waiting && socket != null && !socket.isClosed()) {
            } else {
                synchronized (this) {
                    try {
                        // rechecked under the lock, so a setSocket between the test above and here is not lost
                        if (waiting || socket == null || socket.isClosed())
                            wait();
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (SIPProvider.debug) ;
                    }
                }
                if (provider.playingRingback == true) {
                    continue;
                }
            }
            // current pins the socket this pass reads, so the catch blocks park only if setSocket
            // did not replace it meanwhile.
            Socket current = socket;
            try {
                int bytesRead = 0;
                // RTP header bytes at the start of buffer (the 504 path counts them in bytesRead).
                int headerLength = 0;
                // Reached when woken without an open socket: sleep 5 ms and go back to the park
                // check.
                if (socket == null || socket.isClosed()) {
                    Logger2.debug("Socket is null or closed waiting 5 ms");
                    Thread.sleep(5);
                    continue;
                }
                // The "504" framing: readMessage fills temp with the header, a 6-byte block whose
                // bytes 4 and 5 hold a big-endian trailing count, then the payload. Example:
                // header 12, 200 bytes read, count 10 gives len 184, so 12 header bytes and then
                // 172 bytes from temp[18] are copied.
                if (!StunProvider.getStunInfo2().mediaEncodeExtension.isEmpty() && StunProvider.getStunInfo2().mediaEncodeExtension.toString().equals("504")) {
                    bytesRead = HttpEncoder.readMessage(socket.getInputStream(), temp);
                    // Messages shorter than the 6-byte block are skipped.
                    if (bytesRead < 6) {
                        continue;
                    }
                    int len = bytesRead - ((temp[StunProvider.getStunInfo2().getRtpHeaderLength() + 4] & 255) << 8 | (temp[StunProvider.getStunInfo2().getRtpHeaderLength() + 5] & 255)) - 6;
                    // len must cover at least the header and fit buffer; otherwise the message is
                    // dropped.
                    if (len < StunProvider.getStunInfo2().getRtpHeaderLength() || len > buffer.length) {
                        continue;
                    }
                    System.arraycopy(temp, 0, buffer, 0, StunProvider.getStunInfo2().getRtpHeaderLength());
                    System.arraycopy(temp, StunProvider.getStunInfo2().getRtpHeaderLength() + 6, buffer, StunProvider.getStunInfo2().getRtpHeaderLength(), len - StunProvider.getStunInfo2().getRtpHeaderLength());
                    bytesRead = len;
                } else if (StunProvider.getStunInfo2().mediaEncodeExtension.isEmpty() || !StunProvider.getStunInfo2().mediaEncodeExtension.toString().equals("505")) {
                    if (StunProvider.getStunInfo2().mediaEncodeExtension.isEmpty() || !StunProvider.getStunInfo2().mediaEncodeExtension.toString().equals("507")) {
                        // Plain framing: the header is read straight into the start of buffer,
                        // looping over short reads until it is complete; the end of stream throws
                        // EOFException.
                        while (headerLength < StunProvider.getStunInfo2().getRtpHeaderLength() && socket.getInputStream().available() >= 0) {
                            int bytesRead2 = socket.getInputStream().read(buffer, headerLength, StunProvider.getStunInfo2().getRtpHeaderLength() - headerLength);
                            if (bytesRead2 < 0) throw new EOFException();
                            headerLength += bytesRead2;
                        }
                        byte[] frame_header = new byte[2];
                        // Big-endian frame length: bytes 0x01 0x2C give 300.
                        // Both bytes are read, however the stream splits them. The end of the
                        // stream (-1) ends this socket as discard() does.
                        for (int got = 0, n; got < 2; got += n) {
                            if ((n = socket.getInputStream().read(frame_header, got, 2 - got)) < 0) throw new EOFException();
                        }
                        int bytes_read = ((frame_header[0] & 255) << 8) | (frame_header[1] & 255);
                        // A frame longer than temp is drained by discard, so the next pass starts
                        // on the next header instead of inside this frame.
                        if (bytes_read > temp.length) {
                            discard(socket.getInputStream(), temp, bytes_read);
                            continue;
                        }
                        int index = 0;
                        while (index < bytes_read && socket.getInputStream().available() >= 0) {
                            int read_bytes = socket.getInputStream().read(temp, index, bytes_read - index);
                            if (read_bytes < 0) throw new EOFException();
                            index += read_bytes;
                        }
                        // With "508", decode rewrites temp in place, and its result replaces
                        // bytes_read as the frame length.
                        if (!StunProvider.getStunInfo2().mediaEncodeExtension.isEmpty() && StunProvider.getStunInfo2().mediaEncodeExtension.toString().equals("508")) {
                            bytes_read = ConnectionNotifier.decode(temp, 0, bytes_read);
                        }
                        // With padding, bytes 2 and 3 of temp hold a big-endian pad count, and the
                        // payload starts at temp[4]. Example: a 180-byte frame with pad count 16
                        // leaves 180 - 16 - 4 = 160 bytes copied from temp[4].
                        int start_index = provider.mediaPadding > 0 ? 4 : 0;
                        if (provider.mediaPadding > 0) {
                            bytes_read -= (((temp[2] & 255) << 8) | (temp[3] & 255)) + 4;
                        }
                        // A negative length from a large pad count, or one overrunning temp or the
                        // room after the header, drops the frame. The stream is already past it,
                        // so the next read starts on the next frame.
                        if (bytes_read < 0 || start_index + bytes_read > temp.length
                                || StunProvider.getStunInfo2().getRtpHeaderLength() + bytes_read > buffer.length) {
                            continue;
                        }
                        System.arraycopy(temp, start_index, buffer, StunProvider.getStunInfo2().getRtpHeaderLength(), bytes_read);
                        bytesRead = bytes_read;
                    } else {
                        Logger2.debug("MQTT Receiving media data");
                        // readFrame fills temp from offset 0, and a result of 0 or less is treated
                        // as an empty packet and skipped.
                        int packLen = FrameEncoder.readFrame(socket.getInputStream(), temp, 0);
                        Logger2.debug("MQTT readBytes media data packLen:  %s", packLen);
                        if (packLen > 0) {
                            // The two bytes after the header give a big-endian length. With
                            // padding, the value at header+4..+5 plus 4 more is subtracted, and
                            // the copy starts at temp[header+6].
                            int rh_plus_pl_plus_4 = (temp[StunProvider.getStunInfo2().getRtpHeaderLength()] & 255) << 8 | (temp[StunProvider.getStunInfo2().getRtpHeaderLength() + 1] & 255);
                            Logger2.debug("MQTT first2Bytes media data packLen:  %s", rh_plus_pl_plus_4);
                            // Example with header 12 and temp[12..13] holding 160: without
                            // padding, 160 bytes are copied from temp[14]. With padding and
                            // temp[16..17] holding 8, 148 bytes are copied from temp[18].
                            int start_index2 = StunProvider.getStunInfo2().getRtpHeaderLength() + (provider.mediaPadding > 0 ? 6 : 2);
                            if (provider.mediaPadding > 0) {
                                rh_plus_pl_plus_4 -= ((temp[StunProvider.getStunInfo2().getRtpHeaderLength() + 4] & 255) << 8 | (temp[StunProvider.getStunInfo2().getRtpHeaderLength() + 5] & 255)) + 4;
                            }
                            if (rh_plus_pl_plus_4 < 0 || start_index2 + rh_plus_pl_plus_4 > temp.length
                                    || StunProvider.getStunInfo2().getRtpHeaderLength() + rh_plus_pl_plus_4 > buffer.length) {
                                continue;
                            }
                            headerLength = StunProvider.getStunInfo2().getRtpHeaderLength();
                            System.arraycopy(temp, 0, buffer, 0, headerLength);
                            System.arraycopy(temp, start_index2, buffer, headerLength, rh_plus_pl_plus_4);
                            bytesRead = rh_plus_pl_plus_4;
                        } else {
                            Logger2.debug("MQTT empty media packet received");
                            continue;
                        }
                    }
                } else {
                    Logger2.debug("SSH Receiving media data");
                    // readFrame's result is taken as the frame length in temp. With padding, the
                    // 4-byte prefix and pad count come off as on the plain path.
                    int readBytes = frameBuilder.readFrame(socket.getInputStream(), temp, 0);
                    if (provider.mediaPadding > 0) {
                        readBytes -= ((temp[2] & 255) << 8 | (temp[3] & 255)) + 4;
                        if (readBytes < 0 || 4 + readBytes > temp.length
                                || StunProvider.getStunInfo2().getRtpHeaderLength() + readBytes > buffer.length) {
                            continue;
                        }
                        System.arraycopy(temp, 4, buffer, StunProvider.getStunInfo2().getRtpHeaderLength(), readBytes);
                    } else {
                        // A negative result, or one that overruns temp or the room after the
                        // header, drops the frame.
                        if (readBytes < 0 || readBytes > temp.length
                                || StunProvider.getStunInfo2().getRtpHeaderLength() + readBytes > buffer.length) {
                            continue;
                        }
                        System.arraycopy(temp, 0, buffer, StunProvider.getStunInfo2().getRtpHeaderLength(), readBytes);
                    }
                    bytesRead = readBytes;
                    // No header comes on this framing: its room in buffer counts in the length.
                    headerLength = StunProvider.getStunInfo2().getRtpHeaderLength();
                }
                if (bytesRead > buffer.length) {
                    continue;
                }
                packet.setData(buffer);
                // headerLength counts the header in buffer on the plain, MQTT and SSH paths, where
                // bytesRead counts the payload alone. The 504 path's len already includes the header.
                packet.setLength(headerLength + bytesRead);
                // buffer and packet are reused, so the sink must finish with the bytes before the
                // next frame overwrites them.
                packetSink.onPacketReceived(packet);

            } catch (SocketTimeoutException e) {
                // A timeout keeps the socket and waiting as they are, and the loop reads again
                // unless running was cleared.
                if (running == false) {
                    break;
                }

            } catch (ArrayIndexOutOfBoundsException e) {
                // An index error while taking a frame apart parks the thread like other failures,
                // unless it is stopping.
                if (running == false) {
                    break;
                }
                synchronized (this) {
                    // a socket handed over meanwhile is read, not parked on
                    if (socket == current) waiting = true;
                }

            } catch (Exception e) {
                // EOFException from the end of stream lands here too, so a closed peer parks the
                // reader until setSocket supplies another socket.
                e.printStackTrace();
                if (running == false) {
                    break;
                }
                synchronized (this) {
                    // a socket handed over meanwhile is read, not parked on
                    if (socket == current) waiting = true;
                }

            }

            if (SIPProvider.debug) ;
        }
    }
}
