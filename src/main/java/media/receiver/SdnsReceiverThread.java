/*
 * Pulls media over HTTPS. Each pass reads the whole response body of httpConnection as text and
 * joins its quoted data values with extractMediaData. It then decodes the result in place with
 * ConnectionNotifier.decode and hands it to packetSink as a DatagramPacket. run parks on the
 * object monitor while httpConnection is null. To get a fetch, a caller must assign httpConnection
 * and notify on this object. The finally block disconnects and clears httpConnection after every
 * attempt, so each connection serves a single fetch.
 */
package media.receiver;

import android.os.Process;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ConnectionNotifier;

import audio.MediaDataPlayer;
import audio.RtpPacketHandler;
import logging.Logger2;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;

import javax.net.ssl.HttpsURLConnection;

/**
 * Fetches SDNS media chunks over HTTPS, extracts and decodes the payload, then
 * passes the decoded bytes to {@link RtpPacketHandler}.
 */
public final class SdnsReceiverThread extends Thread {

    public static int threadCount;

    public final SIPProvider provider;
    public final MediaDataPlayer session;
    public final RtpPacketHandler packetSink;

    public volatile boolean running;
    /**
     * Set true by the constructor and again when run's loop ends.
     */
    public volatile boolean done;

    public HttpsURLConnection httpConnection = null;

    static {
        System.currentTimeMillis();
    }

    public SdnsReceiverThread(SIPProvider provider,
                              MediaDataPlayer session,
                              RtpPacketHandler packetSink) {
        super("ReceiverThreadSDNS_" + (++threadCount));
        this.provider = provider;
        this.session = session;
        this.packetSink = packetSink;
        this.running = true;
        this.done = true;

        if (SIPProvider.debug);
    }

    /**
     * Splits raw on each pair of double quotes and, for every piece but the last, takes the text
     * from just after the 11-character marker "data": "\" up to, but not including, the piece's
     * final character. Example: the piece x"data": "\"AB\ has its marker at index 1, so
     * substring(12, 14) gives AB. A piece without the marker starts at index 10 instead, and one
     * too short for that throws. An empty raw string yields an empty result.
     */
    public static String extractMediaData(String raw) {
        // Joins the quoted "data" values of each record in the response text.
        String[] json = raw.split("\\\"\"");
        String data = "";

        for (int i = 0; i < json.length - 1; ++i) {
            data = data + json[i].substring(
                    json[i].indexOf("\"data\": \"\\\"") + 11,
                    json[i].length() - 1);
        }

        return data;
    }

    @Override
    public final void run() {
        // The no-tid form of setThreadPriority applies to the calling thread, which is why it is
        // set here inside run and not in the constructor.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

        running = true;

        byte[] buffer = new byte[1600];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

        // Scratch buffer, decoded in place before setting the length.
        ByteArray response = new ByteArray(1600);

        if (SIPProvider.debug);

        while (running) {
            if (SIPProvider.debug);

            // During ringback each pass plays one frame and does no fetch.
            if (provider.playingRingback == true) {
                session.playRingbackFrame();
                continue;
            }

            // The outer test also looks at done, but the recheck under the lock waits only while
            // httpConnection is null.
            if (done || httpConnection == null) {
                synchronized (this) {
                    try {
                        // rechecked under the lock, so a connection handed over before this wait is fetched
                        if (httpConnection == null)
                            wait();
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (SIPProvider.debug);
                    }

                    // Still inside the lock: if ringback began while parked, the loop returns to
                    // playing frames.
                    if (provider.playingRingback == true) {
                        continue;
                    }
                }
            }

            try {
                BufferedReader reader = null;
                try {
                    // If opening the stream fails, reader stays null. The readLine loop then
                    // throws, and its catch prints it, so the later steps run on an empty body.
                    InputStream in = new BufferedInputStream(httpConnection.getInputStream());
                    reader = new BufferedReader(new InputStreamReader(in));
                } catch (IOException e) {
                    e.printStackTrace();
                }

                StringBuilder body = new StringBuilder();
                String line = null;
                try {
                    while ((line = reader.readLine()) != null) {
                        // Lines are rejoined with \n, so only the line endings of the body may
                        // differ from what was sent.
                        body.append(line).append("\n");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Logger2.debug("Raw Data (Media DNS)  :  %s", body.toString());
                String extracted = extractMediaData(body.toString());
                Logger2.debug("Raw Data (Media Data) :  %s", extracted);

                // getBytes() with no argument uses the default charset, and the bytes go into the
                // scratch ByteArray.
                response.copy(extracted.getBytes());
                Logger2.debug("Raw Data (Media Check):  %s", response.toString());

                // decode works on response.arr from offset 0. Its result becomes both
                // response.length and the packet length.
                int dataLen = ConnectionNotifier.decode(response.arr, 0, response.length);
                response.length = dataLen;
                Logger2.debug("Raw Len: " + extracted.length() + " Decoded Len: " + dataLen);

                // The packet is pointed at response.arr, so the 1600-byte buffer only backs the
                // packet until the first fetch.
                packet.setData(response.arr);
                packet.setLength(dataLen);

                if (SIPProvider.debug);
                packetSink.onPacketReceived(packet);

            } catch (Exception e) {
                e.printStackTrace();

                if (SIPProvider.debug);

            } finally {
                try {
                    if (httpConnection != null) {
                        httpConnection.disconnect();
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                httpConnection = null;
            }
        }

        // Reached only when running is cleared, since no path in the loop breaks out.
        done = true;
    }
}
