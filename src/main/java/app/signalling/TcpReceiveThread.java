/*
 * Reads framed messages from a TCP socket and hands each payload to the provider's
 * processReceivedBytes. Each frame is a transport header whose length comes from the STUN info,
 * then a two-byte big-endian length, then that many payload bytes. changeSocket swaps in a new
 * socket while run keeps going, and stopReceiving clears running and closes the socket. The loop
 * runs while SIPProvider.active and running hold. A failure on the current socket stops the
 * thread; a failure on a replaced socket does not.
 */
package app.signalling;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import logging.Logger2;

import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

public final class TcpReceiveThread extends Thread {
    public final SIPProvider provider;
    public String label;
    public volatile boolean running;
    public volatile Socket socket;

    public TcpReceiveThread(SIPProvider provider, String label, Socket socket) {
        this.socket = null;
        this.running = false;
        this.label = "";
        this.provider = provider;
        Logger2.info(" new SIPRecvThreadTCP() :  %s", label);
        this.socket = socket;
        try {
            // A 1000 ms read timeout makes blocked reads return, so the loop rechecks
            // SIPProvider.active and running about once a second.
            this.socket.setSoTimeout(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.label = label;
        this.running = true;
    }

    /**
     * The new socket is stored before the old one is closed, so the read that fails on the old
     * socket finds a different current socket in run and does not stop the thread.
     */
    public final synchronized void changeSocket(Socket socket) {
        Logger2.info("changeSocket called from :  %s", "");
        Socket oldSocket = this.socket;
        this.socket = socket;
        try {
            this.socket.setSoTimeout(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (oldSocket != null) {
            try {
                oldSocket.close();
            } catch (Exception unused) {
                Logger2.error("In " + this.label + " Could not close Socket");
            }
        }
        interrupt();
    }

    public final void stopReceiving() {
        this.running = false;
        try {
            this.socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        interrupt();
        try {
            Thread.sleep(100);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * One read from the frame's socket. The one-second timeout ends it only before a frame begins;
     * once part of a frame is in, the read goes on while the thread runs.
     */
    private int read(Socket socket, byte[] buf, int off, int len, boolean inFrame) throws IOException {
        while (true) {
            try {
                return socket.getInputStream().read(buf, off, len);
            } catch (SocketTimeoutException e) {
                // A timeout before any byte of a frame is rethrown so run can restart its pass.
                // Inside a frame the read is retried so the partial bytes already read are not
                // lost, unless the provider went inactive or the thread was stopped.
                if (!inFrame || !SIPProvider.active || !this.running) {
                    throw e;
                }
            }
        }
    }

    public final void run() {
        ByteArray byteArray = new ByteArray(2000);
        this.running = true;
        while (SIPProvider.active && this.running) {
            int payloadRead = 0;
            byteArray.reset();
            // The frame is read from this socket; its failure stops the thread only while it is still the current one.
            final Socket reading = this.socket;
            try {
                if (this.socket == null || this.socket.isClosed()) {
                    Logger2.error("In " + this.label + " socket is null or closed. So closing thread in SIPProvider line number 5442");
                    break;
                } else {
                    // Skip the transport header before the framed message
                    int headerRead = 0;
                    // Header bytes go to offset 0 and are later overwritten by the length bytes,
                    // so they are discarded; a header length of 0 skips this loop.
                    while (headerRead < StunProvider.getStunInfo2().getHeaderLength()) {
                        int n = read(reading, byteArray.arr, headerRead, StunProvider.getStunInfo2().getHeaderLength() - headerRead, headerRead > 0);
                        if (n < 0) {
                            throw new EOFException();
                        }
                        headerRead += n;
                    }
                    // Two-byte big-endian length prefix
                    int lengthRead = 0;
                    while (lengthRead < 2) {
                        // The read counts as inside a frame once a header was consumed or one
                        // length byte has already arrived.
                        int n = read(reading, byteArray.arr, lengthRead, 2 - lengthRead, StunProvider.getStunInfo2().getHeaderLength() > 0 || lengthRead > 0);
                        if (n < 0) {
                            throw new EOFException();
                        }
                        lengthRead += n;
                    }
                    byte[] bArr = byteArray.arr;
                    // Example: bytes 0x01 0x2C give (1 << 8) | 44 = 300. Masking with 255 stops
                    // sign extension of bytes above 0x7F.
                    int frameLength = ((bArr[0] & 255) << 8) | (bArr[1] & 255);
                    // A 16-bit length can reach 65535, more than the buffer may hold, so a larger
                    // frame raises an IOException and takes the failure path.
                    if (frameLength > byteArray.arr.length) {
                        throw new IOException("Frame length " + frameLength + " exceeds buffer size " + byteArray.arr.length);
                    }
                    byteArray.reset();
                    while (payloadRead < frameLength) {
                        int n = read(reading, byteArray.arr, payloadRead, frameLength - payloadRead, true);
                        if (n < 0) {
                            throw new EOFException();
                        }
                        payloadRead += n;
                    }
                    byteArray.length = frameLength;
                    this.provider.processReceivedBytes(byteArray.arr, frameLength);
                }
            } catch (SocketTimeoutException e) {
            } catch (Exception e2) {
                e2.printStackTrace();
                // Only a failure on the socket that is still installed stops the thread; a socket
                // closed by changeSocket just leads the next pass to read from its replacement.
                if (reading == this.socket) {
                    stopReceiving();
                }
            }
        }
        Logger2.error("grrrr:(");
    }
}
