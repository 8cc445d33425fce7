/*
 * Runs a read loop for one connection until it is interrupted or the stream fails. Kind 1 frames
 * packets itself and passes each one to ConnectionManager.handleResponse. Any other kind lets
 * TopUpConnection read and handle packets while it stays connected.
 */
package reader;

import app.dialer.ConnectionManager;
import app.topup.ui.TopUpConnection;
import logging.Logger2;

import java.io.DataInputStream;

/** Reads reply packets off a server socket: kind 1 for the mobile-money ConnectionManager, kind 2 for the TopUpConnection. */
public final class ReaderThread extends Thread {
    public final int kind;
    public final Object target;

    public ReaderThread(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        try {
            if (kind == 1) {
                ConnectionManager manager = (ConnectionManager) target;
                DataInputStream in = new DataInputStream(manager.socket.getInputStream());
                // Interruption is checked only between packets. A thread blocked in readFully
                // stops when the socket closes and the read throws.
                while (!isInterrupted()) {
                    byte[] header = new byte[4];
                    in.readFully(header);
                    // The length field counts the whole packet, header included: 10 gives a
                    // 10-byte packet with 6 more bytes read. Math.max keeps that count from going
                    // negative.
                    int length = (header[2] & 0xff) << 8 | header[3] & 0xff;
                    byte[] packet = new byte[Math.max(length, 4)];
                    System.arraycopy(header, 0, packet, 0, 4);
                    in.readFully(packet, 4, packet.length - 4);
                    manager.handleResponse(packet);
                }
            } else {
                TopUpConnection connection = (TopUpConnection) target;
                while (connection.connected && !isInterrupted() && connection.socket != null)
                    connection.handleMessage(connection.readPacket());
            }
        } catch (Exception e) {
            // An end of stream or a closed socket ends the thread, logged at debug level.
            Logger2.debug("Reader stopped: " + e);
        }
    }
}
