/*
 * Sends signalling datagrams over UDP through a one-slot socket queue refilled by a
 * SocketProviderThread2, with one UdpReceiveThread that follows whichever socket is current. The
 * manager starts paused and opens no socket itself. resume restarts the provider and sets the
 * receiver's port mark to -1 so that the first send attaches the queued socket. Each send
 * reattaches the receiver when needed, sends the packet and wakes the receiver. With social bypass
 * on, every sendLimit sends the generation advances and the socket leaves the queue.
 */
package app.signalling.transport;

import app.socket.SocketProviderThread2;

import app.signalling.ConnectionSender;
import app.signalling.UdpReceiveThread;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ConnectionNotifier;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;

import logging.Logger2;

public final class UdpSocketManager implements ConnectionSender {
    public final int sendLimit;
    public final SocketProviderThread2 resetter;
    /**
     * One-slot queue; its head is the socket every send uses.
     */
    public ArrayBlockingQueue sockets;
    public UdpReceiveThread receiver;
    public volatile boolean paused;
    /**
     * Grows only with social bypass on and a positive sendLimit, so the modulo in send never
     * divides by zero.
     */
    public volatile int sentCount;
    /**
     * Compared with the receiver's port field, which holds the generation it was attached with; -1
     * there matches no generation.
     */
    public volatile int generation;

    @Override
    public final void init() {
    }

    /**
     * No socket is opened here; the provider is what fills the queue.
     */
    public UdpSocketManager(SIPProvider provider) {
        this.sockets = null;
        this.receiver = null;
        this.sendLimit = StunProvider.getStunInfo2().signallingPacketSendingLimit;
        this.sockets = new ArrayBlockingQueue(1);
        this.receiver = new UdpReceiveThread(provider, "SIPRecvThreadDU", null, true);
        this.receiver.start();
        this.sentCount = this.generation = 0;
        this.resetter = new SocketProviderThread2(this);
        this.paused = true;
    }

    public final void resume() {
        this.paused = false;
        // Resetting generation to 0 while the receiver's port is -1 makes the first send find a
        // mismatch and attach the queued socket.
        this.generation = 0;
        this.resetter.restartProviding();
        if (this.receiver != null) {
            this.receiver.paused = true;
            this.receiver.port = -1;
        }

        Logger2.debug("SocketManager resume time:  %s", System.currentTimeMillis());
    }

    public final void close() {
        this.paused = true;
        if (this.receiver != null) {
            this.receiver.paused = true;
            this.receiver.port = -1;
        }

        // Closes every queued socket, then empties the queue and stops the provider.
        Iterator iterator = this.sockets.iterator();

        while(iterator.hasNext()) {
            DatagramSocket socket = (DatagramSocket)iterator.next();
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        this.sockets.clear();
        this.resetter.stopProviding();
    }

    /** A DNS answer closes the receiver's socket; it leaves the queue and the provider queues a fresh one before the next send (else that send is lost). */
    @Override
    public final void requestNewSocket() {
        DatagramSocket socket = (DatagramSocket) this.sockets.peek();
        if (socket != null && socket.isClosed()) this.sockets.remove(socket);
        this.resetter.resumeProviding();
    }

    public final boolean isPaused() {
        return this.paused;
    }

    public final void send(ByteArray array, InetSocketAddress address) throws IOException {
        // Packets are dropped without an error while ConnectionNotifier reports blocked.
        if (ConnectionNotifier.isBlocked()) {
            return;
        }

        DatagramSocket socket = (DatagramSocket)this.sockets.peek();
        int generation = this.generation;
        if (!ConnectionNotifier.isBlocked()) {
            // Reattach when the receiver is paused, has no socket or a closed one, or was attached
            // for another generation while the queued socket is open.
            if (this.receiver != null && socket != null && (this.receiver.paused || this.receiver.socket == null || this.receiver.socket.isClosed() || this.receiver.port != generation && !socket.isClosed())) {

                try {
                    this.receiver.paused = true;
                    this.receiver.changeSocket(socket, generation);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (socket != null) {
            if (socket.isClosed()) {
                // A closed head is dropped and the provider resumed; this packet is not sent.
                this.sockets.remove(socket);
                this.resetter.resumeProviding();
                return;
            }

            try {
                if (socket.isClosed()) {
                    try {
                        this.sockets.remove(socket);
                    } catch (Exception ignored) {
                    }

                    this.resetter.resumeProviding();
                } else {
                    DatagramPacket packet = new DatagramPacket(array.arr, array.offset, array.length);
                    Logger2.debug("server address  %s", address);
                    packet.setSocketAddress(address);
                    socket.send(packet);
                    UdpReceiveThread receiver = this.receiver;
                    // received is cleared and the receiver woken through its lock only after a
                    // successful send.
                    receiver.received = false;
                    synchronized (receiver.lock) {
                        receiver.lock.notify();
                    }

                    if (StunProvider.getStunInfo2().enableSocialBypass == 1 && this.sendLimit > 0) {
                        ++this.sentCount;
                    }
                }
            } catch (Exception e) {

                try {
                    // The no-argument remove drops the queue head, with an empty queue's exception
                    // ignored, and the send error is rethrown after the provider resumes.
                    this.sockets.remove();
                } catch (Exception ignored) {
                }

                this.resetter.resumeProviding();
                throw e;
            }
        } else {
            this.resetter.resumeProviding();
        }

        // Example: with sendLimit 4 the fourth send zeroes the counter, resumes the provider,
        // bumps the generation and dequeues the socket, so the next send attaches the receiver to
        // the new head.
        if (this.sentCount > 0 && this.sentCount % this.sendLimit == 0) {
            this.sentCount = 0;
            this.resetter.resumeProviding();
            ++this.generation;
            if (socket != null) {
                this.sockets.remove(socket);
            }
        }

    }
}
