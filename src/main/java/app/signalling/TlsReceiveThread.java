/*
 * Reads records from a HandshakeSocket and hands each to the provider's processReceivedBytes,
 * looping while SIPProvider.active and running hold. A read timeout is ignored, so the loop
 * rechecks those flags. On an IOException whose underlying socket is closed or not connected, run
 * connects a fresh HandshakeSocket to signupServerAddress, stores it in the provider and installs
 * it through changeSocket.
 */
package app.signalling;

import app.socket2.HandshakeSocket;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import logging.Logger2;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

public final class TlsReceiveThread extends Thread {
    public final SIPProvider provider;
    public String label;
    public boolean running;
    public volatile HandshakeSocket tlsSocket;

    public TlsReceiveThread(SIPProvider provider, HandshakeSocket handshakeSocket) {
        this.tlsSocket = null;
        this.label = "";
        this.provider = provider;
        Logger2.info(" new SIPRecvThreadPTLS() :  %s", "TLSAutoSignupReceiver");
        this.tlsSocket = handshakeSocket;
        try {
            this.tlsSocket.setTimeout(3000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.label = "TLSAutoSignupReceiver";
        this.running = true;
    }

    /**
     * The new socket is stored before the old one is closed, so a close that fails is only logged
     * and later reads go to the new socket.
     */
    public final void changeSocket(HandshakeSocket handshakeSocket, String caller) {
        Logger2.info("changeSocket called from :  %s", caller);
        HandshakeSocket oldSocket = this.tlsSocket;
        this.tlsSocket = handshakeSocket;
        try {
            this.tlsSocket.setTimeout(3000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (oldSocket != null) {
            try {
                oldSocket.close();
            } catch (Exception unused) {
                Logger2.error(android.support.v4.media.AppHelpers.append(new StringBuilder("In "), this.label, " Could not close Socket"));
            }
        }
        interrupt();
        Logger2.info("Socket changing Done");
    }

    public final void run() {
        ByteArray byteArray = new ByteArray(2000);
        while (SIPProvider.active && this.running) {
            byteArray.reset();
            try {
                if (this.tlsSocket != null) {
                    // readRecord fills arr and returns the record length, which bounds the bytes
                    // passed on.
                    byteArray.length = this.tlsSocket.readRecord(byteArray.arr);
                    this.provider.processReceivedBytes(byteArray.arr, byteArray.length);
                } else {
                    Logger2.error("In " + this.label + " socket is null in SIPProvider");
                }
            } catch (SocketTimeoutException unused) {
            } catch (Exception e) {
                Logger2.error("In " + this.label + " AutoSignupRecvThreadTLS->Exception: " + e.getMessage());
                e.printStackTrace();
                // Other exceptions are only logged, and the loop continues with the same socket.
                if (e instanceof IOException) {
                    HandshakeSocket handshakeSocket = this.tlsSocket;
                    Socket socket = handshakeSocket.socket;
                    // Reconnect only when the underlying socket is gone and the thread is still active
                    if ((socket == null || socket.isClosed() || !handshakeSocket.socket.isConnected()) && this.running) {
                        try {
                            // The provider's field is replaced too, so it refers to the same
                            // socket this thread reads.
                            this.provider.tlsAutoSignupSocket = new HandshakeSocket();
                            this.provider.tlsAutoSignupSocket.connect(SIPProvider.signupServerAddress);
                            changeSocket(this.provider.tlsAutoSignupSocket, "IOException");
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                }
            }
        }
        Logger2.error("Closing thread  %s", this.label);
    }
}
