/*
 * Keeps a target manager's queue stocked with ready sockets from a background thread, with the
 * socket kind set by the mode each constructor fixes. Every constructor stores mode and target and
 * then starts the thread, and run() hands control to one fill loop for that mode. Each loop opens
 * a socket, puts it on the target's queue and updates attempts and successCount. While paused or
 * suspended is set, the loop waits on this object's monitor. Both flags start set, so every loop
 * first blocks in wait(); restartProviding clears both, and stopProviding clears running and
 * interrupts.
 */
package app.socket;

import app.signalling.transport.ConnectionManager;
import app.signalling.transport.QuicSocketManager;
import app.socket2.HandshakeSocket;
import app.socket2.PlainSocket;
import app.socket2.RtmpConnection;
import app.socket2.TlsSocket;
import app.signalling.transport.TcpSocketManager;
import app.signalling.transport.UdpSocketManager;
import codec.FrameEncoder;
import com.elvalio.itelmobiledialer.protocol.ProtocolInfo;
import com.elvalio.itelmobiledialer.protocol.builder.ResetHandler;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.ConnectionNotifier;
import logging.Logger2;
import network.NetworkState;

import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketAddress;

public final class SocketProviderThread2 extends Thread {
    /**
     * Held as Object and cast in each loop to the manager type its mode expects; each constructor
     * pairs the mode with the matching argument type, so the casts hold: 0 SocketManager4, 3
     * QuicSocketManager, 5 and 8 TcpSocketManager, 10 UdpSocketManager, the rest
     * ConnectionManager.
     */
    public final Object target;
    /**
     * Counts connection passes, successful or failed, and only restartProviding zeroes it.
     * fillDirectTcp picks its address with it, and fillTls hands its current value to
     * dispatchToReceiver.
     */
    public int attempts = 0;
    /**
     * Zeroed when a fill loop starts and by restartProviding, then raised per queued socket;
     * fillHandshakedTcp also raises it after a handshake that returned without the socket being
     * queued.
     */
    public int successCount = 0;
    /**
     * This and suspended both start true, so the thread's first pass waits; resumeProviding clears
     * only this flag, while restartProviding clears both.
     */
    public boolean paused = true;
    /**
     * Cleared by stopProviding; each fill loop sets it back to true when it starts, then tests it
     * at the top of each pass and after each wait.
     */
    public boolean running = true;
    public boolean suspended = true;
    public final int mode; // selects which socket kind run() keeps supplying

    /**
     * Mode 10 has no case in any switch, so run(), resumeProviding, restartProviding and
     * stopProviding all take their default branches, which fill the UDP manager's queue with
     * DatagramSockets.
     */
    public SocketProviderThread2(UdpSocketManager udpManager) {
        super("UDPSocketProvider");
        this.mode = 10;
        this.target = udpManager;
        // start() comes after mode and target are set, and starting a thread makes those earlier
        // writes visible to it, so run() reads the right values even if it begins before the
        // constructor returns.
        this.start();
    }

    public SocketProviderThread2(TcpSocketManager tcpManager) {
        super("TCPSocketProvider");
        this.mode = 5;
        this.target = tcpManager;
        this.start();
    }

    public SocketProviderThread2(SocketManager4 manager) {
        super("SocketProviderTCP");
        this.mode = 0;
        this.target = manager;
        this.start();
    }

    /**
     * The second argument is never stored; its static type alone picks mode 4 among the
     * two-argument ConnectionManager overloads.
     */
    public SocketProviderThread2(ConnectionManager manager, Object o){
        super("RTMPSocketProvider");
        this.mode = 4;
        this.target = manager;
        this.start();
    }

    public SocketProviderThread2(QuicSocketManager quicManager) {
        super("UDPSocketProvider");
        this.mode = 3;
        this.target = quicManager;
        this.start();
    }

    /**
     * socketOptionsA is not read; only the argument type selects mode 7.
     */
    public SocketProviderThread2(ConnectionManager manager, SocketOptionsA socketOptionsA) {
        super("UDPSocketProvider");
        this.mode = 7;
        this.target = manager;
        this.start();
    }

    public SocketProviderThread2(ConnectionManager manager) {
        super("TCPSocketProvider");
        this.mode = 1;
        this.target = manager;
        this.start();
    }

    /**
     * accountSettings is not read; only the argument type selects mode 9.
     */
    public SocketProviderThread2(ConnectionManager manager, AccountSettings accountSettings) {
        super("TLSSocketProvider");
        this.mode = 9;
        this.target = manager;
        this.start();
    }

    /**
     * media is not read; only the argument type selects mode 6.
     */
    public SocketProviderThread2(ConnectionManager manager, android.support.v4.media.AppHelpers media) {
        super("TCPSocketProvider");
        this.mode = 6;
        this.target = manager;
        this.start();
    }

    /**
     * The int is unused; with a TcpSocketManager it selects mode 8, while the one-argument
     * TcpSocketManager constructor selects mode 5.
     */
    public SocketProviderThread2(TcpSocketManager tcpSigManager, int i) {
        super("TCPSigSocketProvider");
        this.mode = 8;
        this.target = tcpSigManager;
        this.start();
    }

    /**
     * The int is unused. Given a ConnectionManager and a primitive int, Java picks this overload
     * over the Object one because it fits without boxing, giving mode 2; a boxed Integer argument
     * would reach the Object overload and mode 4 instead.
     */
    public SocketProviderThread2(ConnectionManager manager, int index) {
        super("RTMPSocketProvider");
        this.mode = 2;
        this.target = manager;
        this.start();
    }

    /**
     * Every branch does the same thing. Clearing running makes the loop return at its next check,
     * and interrupt() breaks a wait(), sleep() or blocking put with InterruptedException, which
     * the loop catches, so it reaches that check without making another socket.
     */
    public final void stopProviding() {
        switch (mode) {
            case 0: {
                this.running = false;
                interrupt();
                return;
            }
            case 1: {
                this.running = false;
                interrupt();
                return;
            }
            case 2: {
                this.running = false;
                interrupt();
                return;
            }
            case 3: {
                this.running = false;
                interrupt();
                return;
            }
            case 4: {
                this.running = false;
                interrupt();
                return;
            }
            case 5: {
                this.running = false;
                interrupt();
                return;
            }
            case 6: {
                this.running = false;
                interrupt();
                return;
            }
            case 7: {
                this.running = false;
                interrupt();
                return;
            }
            case 8: {
                this.running = false;
                interrupt();
                return;
            }
            case 9: {
                this.running = false;
                interrupt();
                return;
            }
            default: {
                this.running = false;
                interrupt();
                return;
            }
        }
    }

    /**
     * Clears only paused and wakes the loop. If suspended is still set, the loops that test with
     * an if go on to one connection attempt before waiting again on the next pass, while
     * fillDirectTcp waits again at once.
     */
    public final void resumeProviding() {
        switch (this.mode) {
            case 0:
                resumeSlot0();
                return;
            case 1:
                resumeSlot1();
                return;
            case 2:
                resumeSlot2();
                return;
            case 3:
                resumeSlot3();
                return;
            case 4:
                resumeSlot4();
                return;
            case 5:
                resumeSlot5();
                return;
            case 6:
                resumeSlot6();
                return;
            case 7:
                resumeSlot7();
                return;
            case 8:
                resumeSlot8();
                return;
            case 9:
                resumeSlot9();
                return;
            default: {
                this.paused = false;
                // notify() must hold this object's monitor or it throws
                // IllegalMonitorStateException; the provider thread waits on that same monitor.
                synchronized (this) {
                    notify();
                }
                return;
            }
        }
    }

    /**
     * Acts only when both suspended and paused are set, as on the first call after construction:
     * it clears both, zeroes the counters and wakes the loop. A call after resumeProviding has
     * cleared paused does nothing. Mode 3 has no case and takes the default, which does the same.
     * It never starts the thread again, so it cannot revive a loop that stopProviding ended.
     */
    public final void restartProviding() {
        switch (this.mode) {
            case 0:
                resetIfPausedSlot0();
                return;
            case 1:
                resetIfPausedSlot1();
                return;
            case 2:
                resetIfPausedSlot2();
                return;
            case 4:
                resetIfPausedSlot4();
                return;
            case 5:
                resetIfPausedSlot5();
                return;
            case 6:
                resetIfPausedSlot6();
                return;
            case 7:
                resetIfPausedSlot7();
                return;
            case 8:
                resetIfPausedSlot8();
                return;
            case 9:
                resetIfPausedSlot9();
                return;
            default:
                if (this.suspended && this.paused) {
                    this.suspended = false;
                    this.paused = false;
                    this.attempts = 0;
                    this.successCount = 0;
                    synchronized (this) {
                        this.notify();
                    }
                }
                return;
        }
    }

    @Override
    public final void run() {
        // Dispatch happens once; when the chosen loop returns, run() ends and so does the thread.
        switch (this.mode) {
            case 0:
                fillDirectTcp();
                return;
            case 1:
                fillVerifiedTcp();
                return;
            case 2:
                fillPooledTcp();
                return;
            case 3:
                fillDatagram();
                return;
            case 4:
                fillChannelTcp();
                return;
            case 5:
                fillTcpFromPool();
                return;
            case 6:
                fillHandshakedTcp();
                return;
            case 7:
                fillUnverifiedTcp();
                return;
            case 8:
                fillRoundRobinTcp();
                return;
            case 9:
                fillTls();
                return;
            default: {
                this.running = true;
                this.successCount = 0;
                do {
                    if (!this.running) return;
                    // A full queue or a blocked notifier also sends the thread to wait. No code in
                    // this class notifies when space frees, so it waits for the next notify, and
                    // after waking makes one attempt without testing these conditions again.
                    if (this.suspended || this.paused || ((UdpSocketManager) this.target).sockets.remainingCapacity() == 0 || ConnectionNotifier.isBlocked()) {
                        synchronized (this) {
                            try {
                                this.wait();
                            }
                            catch (InterruptedException interruptedException) {
                                interruptedException.printStackTrace();
                            }
                        }
                        // After stopProviding's interrupt the stack trace is printed, then this
                        // check finds running false and the loop returns.
                        if (!this.running) return;
                    }
                    try {
                        // The no-argument constructor binds to any free local port; put holds the
                        // thread while the queue is full.
                        DatagramSocket datagramSocket = new DatagramSocket();
                        ((UdpSocketManager) this.target).sockets.put(datagramSocket);
                        ++this.successCount;
                        ++this.attempts;
                        // continue skips the failure increment below, so each pass adds to
                        // attempts exactly once.
                        continue;
                    }
                    catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    ++this.attempts;
                } while (true);
            }
        }
    }

    /**
     * Same logic as the default branch of restartProviding; with either flag already clear it
     * returns without touching the counters.
     */
    private void resetIfPausedSlot0() {
        if (!this.suspended) return;
        if (!this.paused) return;
        this.suspended = false;
        this.paused = false;
        this.attempts = 0;
        this.successCount = 0;
        synchronized (this) {
            this.notify();
        }
    }

    private void resetIfPausedSlot1() {
        if (!this.suspended) return;
        if (!this.paused) return;
        this.suspended = false;
        this.paused = false;
        this.attempts = 0;
        this.successCount = 0;
        synchronized (this) {
            this.notify();
        }
    }

    private void resetIfPausedSlot2() {
        if (!this.suspended) return;
        if (!this.paused) return;
        this.suspended = false;
        this.paused = false;
        this.attempts = 0;
        this.successCount = 0;
        synchronized (this) {
            this.notify();
        }
    }

    private void resetIfPausedSlot4() {
        if (!this.suspended) return;
        if (!this.paused) return;
        this.suspended = false;
        this.paused = false;
        this.attempts = 0;
        this.successCount = 0;
        synchronized (this) {
            this.notify();
        }
    }

    private void resetIfPausedSlot5() {
        if (!this.suspended) return;
        if (!this.paused) return;
        this.suspended = false;
        this.paused = false;
        this.attempts = 0;
        this.successCount = 0;
        synchronized (this) {
            this.notify();
        }
    }

    private void resetIfPausedSlot6() {
        if (!this.suspended) return;
        if (!this.paused) return;
        this.suspended = false;
        this.paused = false;
        this.attempts = 0;
        this.successCount = 0;
        synchronized (this) {
            this.notify();
        }
    }

    private void resetIfPausedSlot7() {
        if (!this.suspended) return;
        if (!this.paused) return;
        this.suspended = false;
        this.paused = false;
        this.attempts = 0;
        this.successCount = 0;
        synchronized (this) {
            this.notify();
        }
    }

    private void resetIfPausedSlot8() {
        if (!this.suspended) return;
        if (!this.paused) return;
        this.suspended = false;
        this.paused = false;
        this.attempts = 0;
        this.successCount = 0;
        synchronized (this) {
            this.notify();
        }
    }

    private void resetIfPausedSlot9() {
        if (!this.suspended) return;
        if (!this.paused) return;
        this.suspended = false;
        this.paused = false;
        this.attempts = 0;
        this.successCount = 0;
        synchronized (this) {
            this.notify();
        }
    }

    /**
     * Same as resumeProviding's default branch; paused is cleared before notify, so the woken loop
     * does not find it set.
     */
    private void resumeSlot0() {
        this.paused = false;
        synchronized (this) {
            this.notify();
        }
    }

    private void resumeSlot1() {
        this.paused = false;
        synchronized (this) {
            this.notify();
        }
    }

    private void resumeSlot2() {
        this.paused = false;
        synchronized (this) {
            this.notify();
        }
    }

    private void resumeSlot3() {
        this.paused = false;
        synchronized (this) {
            this.notify();
        }
    }

    private void resumeSlot4() {
        this.paused = false;
        synchronized (this) {
            this.notify();
        }
    }

    private void resumeSlot5() {
        this.paused = false;
        synchronized (this) {
            this.notify();
        }
    }

    private void resumeSlot6() {
        this.paused = false;
        synchronized (this) {
            this.notify();
        }
    }

    private void resumeSlot7() {
        this.paused = false;
        synchronized (this) {
            this.notify();
        }
    }

    private void resumeSlot8() {
        this.paused = false;
        synchronized (this) {
            this.notify();
        }
    }

    private void resumeSlot9() {
        this.paused = false;
        synchronized (this) {
            this.notify();
        }
    }

    /**
     * The HandshakeSocket comes from the static openSwitchConnection, not from the target
     * instance; only a connected one is queued and counted, and a pass whose socket is not
     * connected changes neither counter.
     */
    private void fillChannelTcp() {
        this.running = true;
        this.successCount = 0;
        do {
            if (!this.running) return;
            if (this.suspended || this.paused || ((ConnectionManager) this.target).queue.remainingCapacity() == 0) {
                synchronized (this) {
                    try {
                        this.wait();
                    }
                    catch (InterruptedException interruptedException) {
                        interruptedException.printStackTrace();
                    }
                }
                // After a wake-up that is not a stop, the pass goes straight to one attempt; the
                // wait conditions are tested again only on the next pass.
                if (!this.running) return;
            }
            try {
                HandshakeSocket socket = ConnectionManager.openSwitchConnection();
                if (socket.socket.isConnected()) {
                    ((ConnectionManager) this.target).queue.put(socket);
                    ++this.successCount;
                    ++this.attempts;
                }
                continue;
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
            // Reached only when the try threw, since both paths through the try end in continue.
            ++this.attempts;
        } while (true);
    }

    private void fillDatagram() {
        this.running = true;
        this.successCount = 0;
        do {
            if (!this.running) return;
            // Waits while suspended, paused or the Quic manager's queue is full.
            if (this.suspended || this.paused || ((QuicSocketManager) this.target).sockets.remainingCapacity() == 0) {
                synchronized (this) {
                    try {
                        this.wait();
                    }
                    catch (InterruptedException interruptedException) {
                        interruptedException.printStackTrace();
                    }
                }
                if (!this.running) return;
            }
            try {
                // Sockets are made only when enableSocialBypass is 1; for any other value the pass
                // just counts an attempt and goes straight back to the checks above.
                if (StunProvider.getStunInfo2().enableSocialBypass == 1) {
                    DatagramSocket datagramSocket = new DatagramSocket();
                    ((QuicSocketManager) this.target).sockets.put(datagramSocket);
                    ++this.successCount;
                }
                ++this.attempts;
                continue;
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
            ++this.attempts;
        } while (true);
    }

    /**
     * while (running) tests the flag where the other loops use a do-while with a test at the top;
     * the effect is the same.
     */
    private void fillPooledTcp() {
        this.running = true;
        this.successCount = 0;
        while (this.running) {
            if (this.suspended || this.paused || ((ConnectionManager) this.target).queue.remainingCapacity() == 0) {
                synchronized (this) {
                    try {
                        this.wait();
                    }
                    catch (InterruptedException interruptedException) {
                        interruptedException.printStackTrace();
                    }
                }
                if (!this.running) return;
            }
            try {
                RtmpConnection plainConnection = ((ConnectionManager) this.target).openPlainConnection();
                // An unconnected connection is skipped by continue before either counter moves.
                if (!plainConnection.socket.isConnected()) continue;
                ((ConnectionManager) this.target).queue.put(plainConnection);
                ++this.successCount;
                ++this.attempts;
                continue;
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
            ++this.attempts;
        }
    }

    private void fillTcpFromPool() {
        this.running = true;
        this.successCount = 0;
        while (this.running) {
            if (this.suspended || this.paused || ((TcpSocketManager) this.target).sockets.remainingCapacity() == 0) {
                synchronized (this) {
                    try {
                        this.wait();
                    }
                    catch (InterruptedException interruptedException) {
                        interruptedException.printStackTrace();
                    }
                }
                if (!this.running) return;
            }
            try {
                Socket socket = ((TcpSocketManager) this.target).connectSocket();
                // Only a connected socket goes on; it is registered with the manager's
                // resetHandler before put, so the handler has it before any consumer can take it
                // from the queue.
                if (!socket.isConnected()) continue;
                ((ResetHandler) ((TcpSocketManager) this.target).resetHandler).register(socket);
                ((TcpSocketManager) this.target).sockets.put(socket);
                ++this.successCount;
                ++this.attempts;
                continue;
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
            ++this.attempts;
        }
    }

    /**
     * Connects to the shared static SIPProvider.signalingAddress, which fillTls assigns on its
     * passes, then handshakes before queueing.
     */
    private void fillHandshakedTcp() {
        this.running = true;
        this.successCount = 0;
        while (this.running) {
            if (this.suspended || this.paused || ((ConnectionManager) this.target).queue.remainingCapacity() == 0) {
                synchronized (this) {
                    try {
                        this.wait();
                    }
                    catch (InterruptedException interruptedException) {
                        interruptedException.printStackTrace();
                    }
                }
                if (!this.running) return;
            }
            try {
                PlainSocket plainSocket = new PlainSocket();
                plainSocket.connect(SIPProvider.signalingAddress, 60000);
                // Turns off Nagle's algorithm on the underlying socket so small writes go out at
                // once.
                plainSocket.socket.setTcpNoDelay(true);
                if (!plainSocket.socket.isConnected()) continue;
                // The first duSignallingDomain entry is used as the SNI name. If the list is
                // empty, get(0) throws, or if the handshake throws, the socket is closed and the
                // pass counts as a failed attempt.
                int handShakeResult;
                try {
                    Logger2.info("Handshaking Starting. SNI:  %s", StunProvider.getStunInfo2().duSignallingDomain.get(0));
                    handShakeResult = plainSocket.handshake(StunProvider.getStunInfo2().duSignallingDomain.get(0));
                } catch (Exception e) {
                    plainSocket.close();
                    throw e;
                }
                // The socket is queued only if ready is set and the handshake result is positive;
                // otherwise it is closed.
                if (plainSocket.ready && handShakeResult > 0) {
                    Logger2.info("Handshaking successful");
                    ((ConnectionManager) this.target).queue.put(plainSocket);
                } else {
                    Logger2.error("Handshaking failed");
                    plainSocket.close();
                }
                // Both counters rise after any handshake that returns, whether the socket was
                // queued or closed; a thrown handshake skips them and counts only the attempt
                // below.
                ++this.successCount;
                ++this.attempts;
                continue;
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
            ++this.attempts;
        }
    }

    /**
     * There is no capacity test here: the loop waits only for suspended or paused, and a full
     * queue holds the thread inside put until space frees or stopProviding interrupts it.
     */
    private void fillUnverifiedTcp() {
        this.running = true;
        this.successCount = 0;
        do {
            if (!this.running) return;
            if (this.suspended || this.paused) {
                synchronized (this) {
                    try {
                        this.wait();
                    }
                    catch (InterruptedException interruptedException) {
                        interruptedException.printStackTrace();
                    }
                }
                if (!this.running) return;
            }
            try {
                Socket socket = ((ConnectionManager) this.target).openSocket();
                // An unconnected socket is neither queued nor counted.
                if (socket.isConnected()) {
                    ((ConnectionManager) this.target).queue.put(socket);
                    ++this.successCount;
                    ++this.attempts;
                }
                continue;
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
            ++this.attempts;
        } while (true);
    }

    /**
     * Also waits while NetworkState reports no network or the notifier is blocked; with no
     * capacity test, a full queue holds the thread in put.
     */
    private void fillRoundRobinTcp() {
        this.running = true;
        this.successCount = 0;
        do {
            if (!this.running) return;
            if (this.suspended || this.paused || !NetworkState.isAvailable() || ConnectionNotifier.isBlocked()) {
                synchronized (this) {
                    try {
                        this.wait();
                    }
                    catch (InterruptedException interruptedException) {
                        interruptedException.printStackTrace();
                    }
                }
                if (!this.running) return;
            }
            try {
                // The socket comes from TcpSocketManager's static createSocket(false), not from
                // the target instance.
                Socket socket = TcpSocketManager.createSocket(false);
                if (socket.isConnected()) {
                    int n = this.successCount % ((TcpSocketManager) this.target).senderCount;
                    ((TcpSocketManager) this.target).sockets.put(socket);
                    ++this.successCount;
                    ++this.attempts;
                }
                continue;
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
            ++this.attempts;
        } while (true);
    }

    /**
     * Each pass rebuilds the signaling address, connects a TlsSocket there, hands it to
     * dispatchToReceiver and then queues it.
     */
    private void fillTls() {
        this.running = true;
        this.successCount = 0;
        do {
            if (!this.running) return;
            if (this.suspended || this.paused || ((ConnectionManager) this.target).queue.remainingCapacity() == 0) {
                synchronized (this) {
                    try {
                        this.wait();
                    }
                    catch (InterruptedException interruptedException) {
                        interruptedException.printStackTrace();
                    }
                }
                if (!this.running) return;
            }
            try {
                // This assignment changes a static that fillHandshakedTcp also reads. An empty
                // address list makes get(0) throw, and the pass ends as a failed attempt.
                SIPProvider.signalingAddress = ProtocolInfo.getSocketAddress((String) StunProvider.getStunInfo2()
                        .getCurrentSignalingProtocol().getAddressList().get(0));
                TlsSocket tlsSocket = new TlsSocket();
                tlsSocket.connect(SIPProvider.signalingAddress);
                if (tlsSocket.socket.isConnected()) {
                    // Dispatch comes before put, and attempts is read before its increment, so the
                    // first socket after restartProviding is dispatched with 0 when no earlier
                    // pass threw.
                    ConnectionManager.dispatchToReceiver((ConnectionManager) this.target, tlsSocket, this.attempts);
                    ((ConnectionManager) this.target).queue.put(tlsSocket);
                    ++this.successCount;
                    ++this.attempts;
                }
                continue;
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
            ++this.attempts;
        } while (true);
    }

    /**
     * Opens sockets through the target's openSocket and checks each with FrameEncoder.verify
     * before queueing; the loop has no capacity test, so a full queue holds it in put.
     */
    private void fillVerifiedTcp() {
        this.running = true;
        this.successCount = 0;
        do {
            if (!this.running) return;
            if (this.suspended || this.paused) {
                synchronized (this) {
                    try {
                        this.wait();
                    }
                    catch (InterruptedException interruptedException) {
                        interruptedException.printStackTrace();
                    }
                }
                if (!this.running) return;
            }
            try {
                Socket socket = ((ConnectionManager) this.target).openSocket();
                // Because of short-circuit evaluation, verify runs only on a connected socket. A
                // socket that fails either test is closed, not queued and not counted.
                if (!(!socket.isConnected() || !FrameEncoder.verify(socket))) {
                    ((ConnectionManager) this.target).queue.put(socket);
                    ++this.successCount;
                    ++this.attempts;
                } else {
                    socket.close();
                }
                continue;
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
            ++this.attempts;
        } while (true);
    }

    /**
     * Rotates over the shared SIPProvider.tcpAddresses, connecting a java.net.Socket and queueing
     * it on SocketManager4's socketQueue.
     */
    private void fillDirectTcp() {
        this.running = true;
        this.successCount = 0;
        do {
            if (!this.running) return;
            // This is a while, unlike the if in the other loops. The flags, the address list and
            // the notifier are rechecked after every wake-up, and the loop moves on only when all
            // are clear; after stopProviding's interrupt, running is false and the loop ends.
            while (this.suspended || this.paused || SIPProvider.tcpAddresses.size() == 0 || ConnectionNotifier.isBlocked()) {
                synchronized (this) {
                    try {
                        this.wait();
                    }
                    catch (InterruptedException interruptedException) {
                        interruptedException.printStackTrace();
                    }
                }
                if (!this.running) return;
            }
            try {
                // The list is tested again because it is shared and may have emptied since the
                // wait loop; if it is empty, the pass sleeps 100 ms and tries again.
                if (SIPProvider.tcpAddresses.size() > 0) {
                    Socket socket = new Socket();
                    // With bypassState -1 and enableSocialBypass not 1, every pass dials the first
                    // address; otherwise attempts chooses by modulo, and since a failed pass also
                    // raises attempts, a failure moves on to the next address. Example: three
                    // addresses and attempts 4 give index 1. The connect gives up after 1000 ms.
                    socket.connect(((SocketManager4) this.target).mSipProvider.bypassState == -1
                            && StunProvider.getStunInfo2().enableSocialBypass != 1
                            ? (SocketAddress) SIPProvider.tcpAddresses.get(0)
                            : (SocketAddress) SIPProvider.tcpAddresses.get(this.attempts % SIPProvider.tcpAddresses.size()), 1000);
                    // Reads on the queued socket fail with SocketTimeoutException after 60000 ms
                    // without data.
                    socket.setSoTimeout(60000);
                    socket.setTcpNoDelay(true);
                    if (socket.isConnected()) {
                        ((SocketManager4) this.target).socketQueue.put(socket);
                        ++this.successCount;
                        ++this.attempts;
                    }
                } else {
                    Thread.sleep(100);
                }
                continue;
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
            // Reached only when the try threw; this moves the rotation on to the next address.
            ++this.attempts;
        } while (true);
    }
}
