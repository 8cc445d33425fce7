/*
 * Sends signalling packets over UDP in a QUIC-shaped form, working with a receive thread and a
 * socket provider thread that refills a one-slot queue. The constructor opens the first socket,
 * gives it to the receiver as generation 0 and queues it. Each send may take the queue head as the
 * current socket and sends a client hello, built from the builder's connection state, once per
 * socket. It then wraps the payload with the builder and sends it. With social bypass on, after
 * sendLimit packets the generation advances and the socket leaves the queue, so a later send moves
 * to whatever socket the provider queued.
 */
package app.signalling.transport;

import app.socket.SocketProviderThread2;

import app.signalling.ConnectionSender;
import app.signalling.QuicReceiveThread;
import com.elvalio.itelmobiledialer.protocol.builder.ConnectionWatchdog;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.RandomSource;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;

import logging.Logger2;

public final class QuicSocketManager implements ConnectionSender {
    public final int sendLimit;
    public final SocketProviderThread2 resetter;
    public final byte[] helloBuffer;
    /**
     * One-slot queue whose head is the socket in use; entries leave on a close, a failure or a
     * rotation, and the provider refills it.
     */
    public ArrayBlockingQueue sockets;
    public QuicReceiveThread receiver;
    public final ConnectionWatchdog quicBuilder;
    /**
     * Cleared each time a socket is taken from the queue, so a hello goes out before the first
     * payload on it.
     */
    public boolean helloSent;
    public DatagramSocket socket;
    /**
     * Grows only while social bypass is on and sendLimit is positive, so the modulo at the end of
     * send never divides by zero.
     */
    public volatile int sentCount;
    /**
     * Generation tag handed to the receiver with each socket; bumping it on rotation makes
     * restartReceiver switch the receiver on the next call.
     */
    public volatile int generation;

    @Override
    public final void init() {
    }

    public QuicSocketManager(SIPProvider provider) {
        this.sockets = null;
        this.receiver = null;
        this.helloSent = false;
        this.socket = null;
        this.sendLimit = StunProvider.getStunInfo2().signallingPacketSendingLimit;
        this.sockets = new ArrayBlockingQueue(1);
        this.receiver = new QuicReceiveThread(provider);
        this.receiver.start();
        this.sentCount = this.generation = 0;
        this.resetter = new SocketProviderThread2(this);
        this.quicBuilder = new ConnectionWatchdog();
        this.quicBuilder.reset();
        this.helloBuffer = new byte[4096];

        try {
            this.socket = new DatagramSocket();
            // The receiver gets the socket before it is queued; if anything here throws, the first
            // send finds no usable socket and asks the provider.
            this.restartReceiver(this.socket, this.generation);
            this.sockets.put(this.socket);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final void restartReceiver(DatagramSocket socket, int index) {
        // The receiver switches only if it is waiting, has no socket, has a closed one, or holds
        // another generation while the new socket is open; a null receiver or socket skips the
        // switch.
        if (this.receiver != null && socket != null && (this.receiver.waiting || this.receiver.socket == null || this.receiver.socket.isClosed() || this.receiver.socketIndex != index && !socket.isClosed())) {

            try {
                // Because waiting is set first, the condition above holds again on the next call
                // unless changeSocket clears it.
                this.receiver.waiting = true;
                this.receiver.changeSocket(socket, index);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public final void send(ByteArray array, InetSocketAddress address) throws IOException {
        if (this.socket != null) {
            // With bypass on, every send re-reads the queue head and resets the builder, so a
            // hello precedes each payload; with it off, a non-null current socket is kept.
            if (StunProvider.getStunInfo2().enableSocialBypass == 1) {
                DatagramSocket next = (DatagramSocket) this.sockets.peek();
                this.socket = next;
                this.restartReceiver(next, this.generation);
                this.quicBuilder.reset();
                this.helloSent = false;
            }
        } else {
            DatagramSocket next = (DatagramSocket) this.sockets.peek();
            this.socket = next;
            this.restartReceiver(next, this.generation);
            this.quicBuilder.reset();
            this.helloSent = false;
        }

        if (!this.helloSent) {
            DatagramSocket helloSocket = this.socket;
            byte[] template = ConnectionWatchdog.helloTemplate;
            byte[] buffer = this.helloBuffer;
            // Only template.length bytes are filled and sent; the rest of the 4096-byte buffer is
            // not used.
            System.arraycopy(template, 0, buffer, 0, template.length);
            if (buffer == null) {
                Logger2.debug("data null");
            } else if (this.quicBuilder.connectionId == null) {
                Logger2.debug("CID null");
            }

            // connection id goes to bytes 1-8, header bytes to 9-12
            for (int i = 0; i < 8; i++) {
                buffer[i + 1] = this.quicBuilder.connectionId[i];
            }

            for (int i = 0; i < 4; i++) {
                // headerIndex picks which 4-byte row of headerBytes is written to bytes 9 through
                // 12.
                buffer[i + 9] = ConnectionWatchdog.headerBytes[this.quicBuilder.headerIndex][i];
            }

            // Writes 12 random bytes at offsets 14 through 25, so consecutive hellos differ even
            // with the same connection id.
            RandomSource.randomize(buffer, 14, 12);
            this.quicBuilder.packetCount += 1L;
            int length = template.length;
            if (helloSocket != null) {
                try {
                    if (!helloSocket.isClosed()) {
                        DatagramPacket packet = new DatagramPacket(buffer, 0, length);
                        Logger2.debug("server address  %s", address);
                        packet.setSocketAddress(address);
                        helloSocket.send(packet);
                    }
                } catch (Exception e) {
                    Logger2.error("Error in sending client hello using QUIC:  %s", e);
                }
            }

            Logger2.debug("QUIC Client Hello sent");
            // Set even when the socket was null or closed or the send threw, so the hello is not
            // retried on this socket.
            this.helloSent = true;
        }

        DatagramSocket current = this.socket;
        if (current != null) {
            if (current.isClosed()) {
                // A closed socket is dequeued and dropped, so the next send takes the queued one,
                // and the resetter is asked for another; this packet is not sent.
                this.sockets.remove(this.socket);
                this.socket = null;
                this.resetter.resumeProviding();
                return;
            }

            Logger2.debug("Before quic:  %s", RandomSource.toHex(array.arr, array.length));
            // wrap rewrites the payload in place and returns the new length, which must replace
            // array.length before the packet is built.
            array.length = this.quicBuilder.wrap(array.arr, array.offset, array.length);
            Logger2.debug("After quic:  %s", RandomSource.toHex(array.arr, array.length));
            DatagramSocket target = this.socket;

            try {
                if (target != null && !target.isClosed()) {
                    DatagramPacket packet = new DatagramPacket(array.arr, array.offset, array.length);
                    Logger2.debug("server address  %s", address);
                    packet.setSocketAddress(address);
                    target.send(packet);
                    QuicReceiveThread receiver = this.receiver;
                    // The receive thread is woken through socketLock after every successful send.
                    synchronized (receiver.socketLock) {
                        receiver.socketLock.notify();
                    }

                    if (StunProvider.getStunInfo2().enableSocialBypass == 1 && this.sendLimit > 0) {
                        ++this.sentCount;
                    }
                } else {
                    try {
                        this.sockets.remove(target);
                    } catch (Exception ignored) {
                    }

                    this.resetter.resumeProviding();
                }
            } catch (Exception e) {
                try {
                    // The no-argument remove drops the queue head, and an empty queue's exception
                    // is ignored; the provider is resumed before the send error is rethrown.
                    this.sockets.remove();
                } catch (Exception ignored) {
                }

                this.resetter.resumeProviding();
                throw e;
            }
        } else {
            this.resetter.resumeProviding();
        }

        // Example: with sendLimit 5 a rotation follows sends 5, 10 and so on. The counter is
        // zeroed, the provider restarted and resumed, the generation bumped and the current socket
        // dequeued.
        if (this.sentCount > 0 && this.sentCount % this.sendLimit == 0) {
            this.sentCount = 0;
            // Restarts the provider, which, suspended, gives a socket only when a notify finds it waiting.
            this.resetter.restartProviding();
            this.resetter.resumeProviding();
            ++this.generation;
            // this.socket still refers to the dequeued socket; since rotation only happens with
            // bypass on, the next send replaces it with the new queue head.
            DatagramSocket last = this.socket;
            if (last != null) {
                this.sockets.remove(last);
            }
        }

    }
}
