/*
 * Runs a blocking receive loop over a TLS connection that another thread installs and replaces
 * through changeSocket. Each pass reads one frame: a header sized by the current STUN info, then a
 * two-byte payload length, then the payload. The payload is passed to the SIP provider when
 * non-empty. While no open connection is installed, the thread waits on its own monitor, and
 * changeSocket wakes it with both interrupt and notify. A read error closes the connection being
 * read, so the next pass waits for a replacement.
 */
package app.signalling;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import app.socket2.TlsSocket;
import logging.Logger2;

import java.net.SocketException;
import java.net.SocketTimeoutException;

public final class TcpReceiveThread3 extends Thread {
    /**
     * Volatile because changeSocket writes it from another thread while run reads it.
     */
    public volatile TlsSocket connection = null;
    /**
     * Tag of the caller of the last changeSocket, or -1 before the first one.
     */
    public int changeSource;
    public final SIPProvider provider;
    public boolean running;
    /**
     * Starts true so the loop waits until a connection is installed. changeSocket clears it, and a
     * read error on the current connection sets it again.
     */
    public volatile boolean socketClosed;
    public String threadName;
    /**
     * True during the read phase, false while parked or after the loop ends.
     */
    public boolean receiving;

    public TcpReceiveThread3(SIPProvider provider, String name) {
        super(name);
        this.threadName = "";
        this.changeSource = -1;
        this.provider = provider;
        Logger2.info(" new SIPRecvThreadPTLS() :  %s", name);
        this.socketClosed = true;
        this.threadName = name;
        this.running = true;
        this.receiving = false;
    }

    public final void changeSocket(TlsSocket newConnection, int source) {
        Logger2.info("changeSocket called from :  %s", Integer.valueOf(source));
        if (this.connection != null) {
            try {
                this.connection.close();
            } catch (Exception ignored) {
            }
        }
        try {
            Thread.sleep(5L);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.connection = newConnection;
        this.changeSource = source;
        try {
            // With a 60-second read timeout, an idle read ends in SocketTimeoutException, and run
            // retries on the same connection.
            this.connection.socket.setSoTimeout(60000);
        } catch (Exception ex2) {
            ex2.printStackTrace();
        }
        this.socketClosed = false;
        // interrupt breaks a wait already in progress, and notify wakes one begun under the
        // monitor. If the thread is not waiting, the interrupt flag stays set and makes its next
        // wait return at once with InterruptedException.
        interrupt();
        synchronized (this) {
            notify();
        }
        Logger2.info("changeSocket call finished : ");
    }

    @Override
    public final void run() {
        ByteArray recvBuf = new ByteArray(2000);
        // Both flags are checked only between passes, so a parked thread keeps waiting until it is
        // notified or interrupted.
        while (SIPProvider.active && this.running) {
            recvBuf.reset();
            // A failed read marks and closes only the connection it read from, not one a change call installed meanwhile.
            TlsSocket reading = this.connection;
            try {
                if (this.socketClosed || this.connection == null || this.connection.socket.isClosed()) {
                    synchronized (this) {
                        Logger2.verbose(" Socket closed.. going to wait");
                        this.receiving = false;
                        wait();
                    }
                    // After waking, the connection a failure is charged to is the one changeSocket
                    // installed.
                    reading = this.connection;
                }
                Logger2.verbose(" Waiting to receive data");
                this.receiving = true;
                int read = 0;
                // Loops until the full configured header length has arrived. A header length of 0
                // skips the loop.
                while (read < StunProvider.getStunInfo2().getHeaderLength()) {
                    int n = this.connection.read2(recvBuf.arr, read, StunProvider.getStunInfo2().getHeaderLength() - read);
                    read += n;
                    if (n < 0) {
                        throw new Exception(" Invalid data read : read " + n + " Bytes out of " + StunProvider.getStunInfo2().getHeaderLength());
                    }
                }
                // two-byte big-endian payload length, read until both bytes are in
                for (int lengthRead = 0; lengthRead < 2; ) {
                    // The length bytes overwrite the first two header bytes at the start of the
                    // buffer.
                    int n = this.connection.read2(recvBuf.arr, lengthRead, 2 - lengthRead);
                    if (n < 0) {
                        throw new Exception(" Invalid data read : read " + n + " Bytes out of 2");
                    }
                    lengthRead += n;
                }
                // The bytes are combined big-endian, so 0x01 and 0x2C give 300. A value above the
                // buffer's array length is rejected, so the payload reads cannot write past it.
                int byteAsInt = ((recvBuf.arr[0] & 255) << 8) | (recvBuf.arr[1] & 255);
                if (byteAsInt > recvBuf.arr.length) {
                    throw new Exception(" Invalid payload length : " + byteAsInt + " Bytes exceeds buffer of " + recvBuf.arr.length);
                }
                recvBuf.reset();
                int payloadRead = 0;
                while (payloadRead < byteAsInt) {
                    int n = this.connection.read2(recvBuf.arr, payloadRead, byteAsInt - payloadRead);
                    payloadRead += n;
                    if (n < 0) {
                        throw new Exception(" Invalid data read : read " + n + " Bytes out of " + byteAsInt);
                    }
                }
                // The payload fills the buffer from offset 0, and its length is set before the
                // header is stripped and the data delivered.
                recvBuf.length = byteAsInt;
                if (StunProvider.getStunInfo2().getHeaderLength() > 0) {
                    this.provider.getClass();
                    SIPProvider.removeHeader(recvBuf);
                }
                // A zero-length frame is consumed but not delivered.
                if (byteAsInt > 0) {
                    this.provider.processReceivedData(recvBuf);
                }
            } catch (SocketTimeoutException sktExcept) {
                Logger2.info(" SIPRecvThreadTCP->SocketTimeoutException: for Socket: " + this.connection + " Exception: " + sktExcept);
            } catch (InterruptedException iExcept) {
                // Thrown by wait when changeSocket interrupts, so the next pass picks up the new
                // connection.
                Logger2.info(" SIPRecvThreadTCP->InterruptedException: for Socket: " + this.connection + " Exception: " + iExcept);
            } catch (SocketException exc) {
                Logger2.warn(" SIPRecvThreadTCP->SocketException: for Socket: " + this.connection + " Exception: " + exc);
                if (reading == this.connection) this.socketClosed = true;
                try {
                    reading.close();
                } catch (Exception ignored) {
                }
            } catch (ArrayIndexOutOfBoundsException exc2) {
                Logger2.warn(" SIPRecvThreadTCP->ArrayIndexOutOfBoundsException: for Socket: " + this.connection + " Exception: " + exc2);
                if (reading == this.connection) this.socketClosed = true;
                try {
                    reading.close();
                } catch (Exception ignored) {
                }
            } catch (Exception ex) {
                Logger2.warn(" SIPRecvThreadTCP->Exception: for Socket: " + this.connection + " Exception: " + ex);
                if (reading == this.connection) this.socketClosed = true;
                try {
                    reading.close();
                } catch (Exception ignored) {
                }
            }
        }
        // Cleared on exit so other code sees the thread as no longer reading.
        this.receiving = false;
        Logger2.warn("Closing thread  %s", this.threadName);
    }
}
