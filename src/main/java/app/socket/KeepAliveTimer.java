package app.socket;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunProvider;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import app.socket2.HandshakeSocket;
import app.socket2.PlainSocket;
import app.socket2.RtmpConnection;
import app.socket2.TlsSocket;
import codec.FrameEncoder;
import logging.Logger2;

/**
 * One connector thread per socket manager. The mode picks which connect loop run() drives, and the
 * loop fills the manager's socket queue. ready=true means a socket was delivered and the loop
 * should idle. paused=true means the thread is held back until unblock(). attemptCount picks the
 * next server address, and rotation picks the timestamp slot.
 */
public final class KeepAliveTimer extends Thread {
    public boolean ready;
    public boolean running;
    public final int mode;
    public final Object provider;
    public int rotation;
    public int attemptCount;
    public boolean paused;

    /**
     * Each constructor sets the flags before start(), so the new thread first sees paused and
     * ready as true and waits. It stays idle until unblock() is called. The overloads differ only
     * in parameter types, which fix the mode and the thread name.
     */
    public KeepAliveTimer(SocketManager manager) {
        super("SocketProviderTCPMedia");
        this.mode = 0;
        this.running = false;
        this.paused = true;
        this.ready = true;
        this.provider = manager;

        int socialMediaSocketCount = StunProvider.getStunInfo2().socialMediaSocketCount;
        this.rotation = 0;
        this.attemptCount = 0;
        this.running = true;
        this.paused = true;
        // start() must stay last. The thread reads mode, provider and the flags as soon as it
        // runs.
        this.start();
    }

    public KeepAliveTimer(SocketManager2 manager) {
        super("SocketProviderTLS");
        this.mode = 1;
        this.running = false;
        this.paused = true;
        this.ready = true;
        this.provider = manager;

        int socialMediaSocketCount = StunProvider.getStunInfo2().socialMediaSocketCount;
        this.rotation = 0;
        this.attemptCount = 0;
        this.running = true;
        this.paused = true;
        this.start();
    }

    public KeepAliveTimer(SocketManager2 manager, int variant) {
        super("SocketProviderRTMP");
        this.mode = 2;
        this.running = false;
        this.paused = true;
        this.ready = true;
        this.provider = manager;

        int socialMediaSocketCount = StunProvider.getStunInfo2().socialMediaSocketCount;
        this.rotation = 0;
        this.attemptCount = 0;
        this.running = true;
        this.paused = true;
        this.start();
    }

    /**
     * Mode 6 has no case in run(), so it falls through to the inline TLS loop at the end of run().
     */
    public KeepAliveTimer(SocketManager2 manager, android.support.v4.media.AppHelpers variant) {
        super("SocketProviderTLS");
        this.mode = 6;
        this.running = false;
        this.paused = true;
        this.ready = true;
        this.provider = manager;

        int socialMediaSocketCount = StunProvider.getStunInfo2().socialMediaSocketCount;
        this.rotation = 0;
        this.attemptCount = 0;
        this.running = true;
        this.paused = true;
        this.start();
    }

    public KeepAliveTimer(SshSocketManager manager) {
        super("SocketProviderSSH-Media");
        this.mode = 3;
        this.running = false;
        this.paused = true;
        this.ready = true;
        this.provider = manager;

        int socialMediaSocketCount = StunProvider.getStunInfo2().socialMediaSocketCount;
        this.rotation = 0;
        this.attemptCount = 0;
        this.running = true;
        this.paused = true;
        this.start();
    }

    public KeepAliveTimer(SocketManager2 manager, Object variant) {
        super("SocketProviderTLS");
        this.mode = 4;
        this.running = false;
        this.paused = true;
        this.ready = true;
        this.provider = manager;

        int socialMediaSocketCount = StunProvider.getStunInfo2().socialMediaSocketCount;
        this.rotation = 0;
        this.attemptCount = 0;
        this.running = true;
        this.paused = true;
        this.start();
    }

    public KeepAliveTimer(SocketManager3 manager) {
        super("SocketProviderTCPMedia");
        this.mode = 5;
        this.running = false;
        this.paused = true;
        this.ready = true;
        this.provider = manager;

        int socialMediaSocketCount = StunProvider.getStunInfo2().socialMediaSocketCount;
        this.rotation = 0;
        this.attemptCount = 0;
        this.running = true;
        this.paused = true;
        this.start();
    }

    /**
     * Clears ready and wakes the waiting loop. Unlike the unblock helpers, it leaves paused and
     * both counters unchanged.
     */
    private void resumeTcpMedia() {
        Object mRuntime = this;
        synchronized (mRuntime) {
            this.ready = false;
            // notify() must be called while holding this object's monitor, or it throws
            // IllegalMonitorStateException.
            this.notify();
        }
    }

    private void resumeTls() {
        this.ready = false;
        Object mRuntime = this;
        synchronized (mRuntime) {   // wait/notify
            this.notify();
        }
    }

    private void resumeRtmp() {

        Object mRuntime = this;
        synchronized (mRuntime) {
            this.ready = false;
            this.notify();
        }
    }

    private void resumeSsh() {
        Object mRuntime = this;
        synchronized (mRuntime) {
            this.ready = false;
            this.notify();
        }
    }

    private void resumeTlsAlt() {
        Object mRuntime = this;
        synchronized (mRuntime) {
            this.ready = false;
            this.notify();
        }
    }

    private void resumeTcpAlt() {
        Object mRuntime = this;
        synchronized (mRuntime) {
            this.ready = false;
            this.notify();
        }
    }

    /**
     * Acts only when the thread is both paused and ready, so repeated calls while a loop is
     * connecting do nothing.
     */
    private void unblockTcpMedia() {
        if (this.paused && this.ready) {

            Object mRuntime = this;
            synchronized (mRuntime) {
                this.paused = false;
                this.ready = false;
                // Resetting attemptCount means address selection starts again at the first entry.
                // Resetting rotation restarts the timestamp slots at 0.
                this.attemptCount = 0;
                this.rotation = 0;
                this.notify();
            }
        }
    }

    private void unblockTls() {
        if (this.paused && this.ready) {

            Object mRuntime = this;
            synchronized (mRuntime) {
                this.paused = false;
                this.ready = false;
                this.attemptCount = 0;
                this.rotation = 0;
                this.notify();
            }
        }
    }

    private void unblockRtmp() {
        if (this.paused && this.ready) {

            Object mRuntime = this;
            synchronized (mRuntime) {
                this.paused = false;
                this.ready = false;
                this.attemptCount = 0;
                this.rotation = 0;
                this.notify();
            }
        }
    }

    private void unblockSsh() {
        if (this.paused && this.ready) {

            Object mRuntime = this;
            synchronized (mRuntime) {
                this.paused = false;
                this.ready = false;
                this.attemptCount = 0;
                this.rotation = 0;
                this.notify();
            }
        }
    }

    private void unblockTlsAlt() {
        if (this.paused && this.ready) {

            Object mRuntime = this;
            synchronized (mRuntime) {
                this.paused = false;
                this.ready = false;
                this.attemptCount = 0;
                this.rotation = 0;
                this.notify();
            }
        }
    }

    private void unblockTcpAlt() {
        if (this.paused && this.ready) {

            Object mRuntime = this;
            synchronized (mRuntime) {
                this.paused = false;
                this.ready = false;
                this.attemptCount = 0;
                this.rotation = 0;
                this.notify();
            }
        }
    }

    private void runTcpMediaConnector() {

        this.running = true;
        this.rotation = 0;

        while (this.running) {
            // Idles while paused, while a socket has just been delivered, while there is no server
            // address, or while the pool has no free room. A full pool would otherwise leave a
            // freshly opened socket blocked in put().
            if (this.paused || this.ready || SIPProvider.socketAddresses.size() == 0
                    || ((SocketManager) this.provider).socketPool.remainingCapacity() == 0) {
                synchronized (this) {
                    try {

                        // paused and ready are set under this lock and rechecked here, so a wakeUp() or
                        // unblock() between the guard and this wait is not lost; the other conditions
                        // have no notify and are polled. shutdown() interrupts this wait. The exception
                        // is caught below, and continue then sees running=false and exits; any other
                        // wake-up goes back through the guard.
                        this.wait(this.paused || this.ready ? 0 : 100);
                    } catch (InterruptedException e) {

                        e.printStackTrace();
                    }
                }
                continue;
            }

            try {

                // With no addresses, the loop sleeps 100 ms below instead of spinning. After any
                // connect attempt, continue skips that sleep.
                if (SIPProvider.socketAddresses.size() > 0) {
                    System.currentTimeMillis();
                    Socket socket = new Socket();
                    // When bypassState is -1 and social bypass is off, only the first address is
                    // used. Otherwise addresses rotate by attemptCount. For example, with 3
                    // addresses and attemptCount 4, index 4 % 3 = 1 is used.
                    socket.connect(
                            ((SocketManager) this.provider).provider.bypassState == -1
                                    && StunProvider.getStunInfo2().enableSocialBypass != 1
                                    ? (SocketAddress) SIPProvider.socketAddresses.get(0)
                                    : (SocketAddress) SIPProvider.socketAddresses.get(this.attemptCount % SIPProvider.socketAddresses.size()),
                            1000);
                    // Reads on the pooled socket fail after 60 s without data.
                    socket.setSoTimeout(60000);
                    // Turns off Nagle batching so small frames are sent at once.
                    socket.setTcpNoDelay(true);
                    // If prepareSocket returns false, the socket is closed, not queued, and
                    // attemptCount is not advanced, so the same address is tried again.
                    if (socket.isConnected() && FrameEncoder.verify(socket)) {
                        // The slot is taken before put(). With rotation 5 and socketCount 4, the
                        // timestamp goes to slot 1. A socketCount of 0 throws ArithmeticException
                        // here, and the catch treats that as a failed attempt.
                        int slot = this.rotation
                                % ((SocketManager) this.provider).socketCount;
                        ((SocketManager) this.provider).socketPool.put(socket);
                        ((SocketManager) this.provider).timestamps[slot] = System.currentTimeMillis();

                        // With social bypass on, the loop keeps producing sockets and moves to the
                        // next slot. With it off, one socket is enough, and ready=true sends the
                        // loop back to waiting until wakeUp() or unblock().
                        if (StunProvider.getStunInfo2().enableSocialBypass == 1) {
                            ++this.rotation;
                        } else {
                            this.ready = true;
                        }

                        ++this.attemptCount;
                    } else {
                        socket.close();
                    }

                    continue;
                }

                Thread.sleep(100L);
            } catch (Exception e) {

                e.printStackTrace();
                ++this.attemptCount;
            }
        }

    }

    private void runTlsConnector() {

        this.running = true;
        this.rotation = 0;

        while (this.running) {
            // Unlike the TCP media loop, this guard does not check queue capacity, so put() below
            // can block while the queue is full.
            if (this.paused || this.ready || SIPProvider.socketAddresses.size() == 0) {
                synchronized (this) {
                    try {

                        this.wait(this.paused || this.ready ? 0 : 100);
                    } catch (InterruptedException e) {

                        e.printStackTrace();
                    }
                }
                continue;
            }

            try {

                if (SIPProvider.socketAddresses.size() > 0) {
                    System.currentTimeMillis();
                    HandshakeSocket socket = new HandshakeSocket();
                    // Address choice follows the same rule as the TCP media loop: the first entry
                    // when bypassState is -1 and bypass is off, otherwise attemptCount modulo the
                    // list size.
                    socket.connect((InetSocketAddress) (
                            ((SocketManager2) this.provider).sipProvider.bypassState == -1
                                    && StunProvider.getStunInfo2().enableSocialBypass != 1
                                    ? SIPProvider.socketAddresses.get(0)
                                    : SIPProvider.socketAddresses
                                    .get(this.attemptCount % SIPProvider.socketAddresses.size())),
                            1000);

                    socket.setTimeout(60000);
                    socket.socket.setTcpNoDelay(true);
                    // Only a connected socket is queued. Otherwise attemptCount stays the same and
                    // the same address is tried again.
                    if (socket.connected) {
                        int slot = this.rotation
                                % ((SocketManager2) this.provider).socketCount;
                        ((SocketManager2) this.provider).packetQueue.put(socket);
                        ((SocketManager2) this.provider).sendCounters[slot] = System.currentTimeMillis();
                        // Bypass on keeps the loop producing. Bypass off stops it after one
                        // socket.
                        if (StunProvider.getStunInfo2().enableSocialBypass == 1) {
                            ++this.rotation;
                        } else {
                            this.ready = true;
                        }

                        ++this.attemptCount;
                    }

                    continue;
                }

                Thread.sleep(100L);
            } catch (Exception e) {

                e.printStackTrace();
                ++this.attemptCount;
            }
        }

    }

    private void runRtmpConnector() {

        this.running = true;
        this.rotation = 0;

        while (this.running) {
            if (this.paused || this.ready || SIPProvider.socketAddresses.size() == 0) {
                synchronized (this) {
                    try {

                        this.wait(this.paused || this.ready ? 0 : 100);
                    } catch (InterruptedException e) {

                        e.printStackTrace();
                    }
                }
                continue;
            }

            try {

                if (SIPProvider.socketAddresses.size() > 0) {
                    System.currentTimeMillis();
                    RtmpConnection connection = new RtmpConnection();
                    // RTMP connect and handshake get a 2000 ms limit, where the TLS and TCP loops
                    // use 1000 ms.
                    connection.connectAndHandshake((InetSocketAddress) (((SocketManager2) this.provider).sipProvider.bypassState == -1
                            && StunProvider.getStunInfo2().enableSocialBypass != 1
                                    ? SIPProvider.socketAddresses.get(0)
                                    : SIPProvider.socketAddresses.get(this.attemptCount % SIPProvider.socketAddresses.size())),
                                    2000);

                    connection.setTimeout(60000);
                    connection.socket.setTcpNoDelay(true);

                    // The connection is queued only if connectAndHandshake left it connected;
                    // otherwise it is closed.
                    if (connection.connected) {
                        int slot = this.rotation % ((SocketManager2) this.provider).socketCount;
                        ((SocketManager2) this.provider).packetQueue.put(connection);
                        ((SocketManager2) this.provider).sendCounters[slot] = System.currentTimeMillis();
                        if (StunProvider.getStunInfo2().enableSocialBypass == 1) {
                            ++this.rotation;
                        } else {
                            this.ready = true;
                        }

                        ++this.attemptCount;
                    } else {
                        connection.close();
                    }

                    continue;
                }

                Thread.sleep(100L);
            } catch (Exception e) {

                e.printStackTrace();
                ++this.attemptCount;
            }
        }

    }

    private void runSshMediaConnector() {

        this.running = true;
        this.rotation = 0;

        while (this.running) {
            if (this.paused || this.ready || SIPProvider.socketAddresses.size() == 0) {
                synchronized (this) {
                    try {

                        this.wait(this.paused || this.ready ? 0 : 100);
                    } catch (InterruptedException e) {

                        e.printStackTrace();
                    }
                }
                continue;
            }

            try {

                // Connects while the handshake has not yet succeeded, or at any time when social
                // bypass is on. Once the handshake is done and bypass is off, the loop only sleeps
                // in 100 ms steps.
                if (SIPProvider.socketAddresses.size() > 0 && (!((SshSocketManager) this.provider).handshakeDone
                        || StunProvider.getStunInfo2().enableSocialBypass == 1)) {
                    System.currentTimeMillis();
                    Socket socket = new Socket();
                    // SSH media connects are allowed 20000 ms, much longer than the other modes.
                    socket.connect(
                            (InetSocketAddress) (((SshSocketManager) this.provider).provider.bypassState == -1
                                    && StunProvider.getStunInfo2().enableSocialBypass != 1
                                    ? SIPProvider.socketAddresses.get(0) : SIPProvider.socketAddresses.get(this.attemptCount % SIPProvider.socketAddresses.size())),
                            20000);
                    socket.setSoTimeout(60000);
                    socket.setTcpNoDelay(true);

                    if (socket.isConnected()) {
                        int slot = this.rotation % ((SshSocketManager) this.provider).workerCount;
                        ((SshSocketManager) this.provider).handshakeDone = ((SshSocketManager) this.provider).handshaker.handshake(socket);

                        if (((SshSocketManager) this.provider).handshakeDone) {
                            Logger2.log("Media Handshaking successful. isHandshakingDone:  %s", ((SshSocketManager) this.provider).handshakeDone);
                        } else {
                            Logger2.log("Media Handshaking failed. isHandshakingDone:  %s", ((SshSocketManager) this.provider).handshakeDone);
                        }

                        ((SshSocketManager) this.provider).socketQueue.put(socket);
                        ((SshSocketManager) this.provider).sendTimes[slot] = System.currentTimeMillis();

                        if (StunProvider.getStunInfo2().enableSocialBypass == 1) {
                            ++this.rotation;
                        } else {
                            this.ready = true;
                        }

                        ++this.attemptCount;
                    }

                    continue;
                }

                Thread.sleep(100L);
            } catch (Exception e) {

                e.printStackTrace();
                ++this.attemptCount;
            }
        }

    }

    /**
     * Mode 4 runs a connector that adds a handshake step. A socket counts as delivered only after
     * that handshake succeeds.
     */
    private void runHandshakeConnector() {

        this.running = true;
        this.rotation = 0;

        while (this.running) {
            if (this.paused || this.ready || SIPProvider.socketAddresses.size() == 0) {
                synchronized (this) {
                    try {

                        this.wait(this.paused || this.ready ? 0 : 100);
                    } catch (InterruptedException e) {

                        e.printStackTrace();
                    }
                }
                continue;
            }

            try {

                if (SIPProvider.socketAddresses.size() > 0) {
                    System.currentTimeMillis();
                    PlainSocket socket = new PlainSocket();
                    socket.connect(
                            (InetSocketAddress) (((SocketManager2) this.provider).sipProvider.bypassState == -1
                                    && StunProvider.getStunInfo2().enableSocialBypass != 1
                                    ? SIPProvider.socketAddresses.get(0) : SIPProvider.socketAddresses.get(this.attemptCount % SIPProvider.socketAddresses.size())),
                            1000);
                    socket.setTimeout(60000);
                    socket.socket.setTcpNoDelay(true);
                    if (socket.socket.isConnected()) {

                        /* handshake */
                        int result;
                        try {
                            result = socket.handshake(StunProvider.getStunInfo2().duMediaDomain.get(0));
                        } catch (Exception e) {
                            socket.close();
                            throw e;
                        }
                        // Both the ready flag and a positive result are required. On any other
                        // outcome the socket is closed, not queued; a handshake that throws also
                        // counts as a failed attempt in the catch below.
                        if (socket.ready && result > 0) {
                            int slot = this.rotation
                                    % ((SocketManager2) this.provider).socketCount;
                            ((SocketManager2) this.provider).packetQueue.put(socket);
                            ((SocketManager2) this.provider).sendCounters[slot] = System.currentTimeMillis();
                            if (StunProvider.getStunInfo2().enableSocialBypass == 1) {
                                ++this.rotation;
                            } else {
                                this.ready = true;
                            }

                            ++this.attemptCount;
                        } else {
                            Logger2.debug("Handshaking pending");
                            socket.close();
                        }
                    }

                    continue;
                }

                Thread.sleep(100L);
            } catch (Exception e) {

                e.printStackTrace();
                ++this.attemptCount;
            }
        }

    }

    private void runTcpSecondaryConnector() {

        this.running = true;
        this.rotation = 0;

        while (this.running) {
            // Like mode 0, this waits while socketQueue has no free room. It also uses workerCount
            // rather than socketCount for the slot.
            if (this.paused || this.ready || SIPProvider.socketAddresses.size() == 0
                    || ((SocketManager3) this.provider).socketQueue.remainingCapacity() == 0) {
                synchronized (this) {
                    try {

                        this.wait(this.paused || this.ready ? 0 : 100);
                    } catch (InterruptedException e) {

                        e.printStackTrace();
                    }
                }
                continue;
            }

            try {

                if (SIPProvider.socketAddresses.size() > 0) {
                    System.currentTimeMillis();
                    Socket socket = new Socket();
                    socket.connect(
                            ((SocketManager3) this.provider).provider.bypassState == -1
                                    && StunProvider.getStunInfo2().enableSocialBypass != 1
                                    ? (SocketAddress) SIPProvider.socketAddresses.get(0)
                                    : (SocketAddress) SIPProvider.socketAddresses.get(this.attemptCount % SIPProvider.socketAddresses.size()),
                            1000);
                    socket.setSoTimeout(60000);
                    socket.setTcpNoDelay(true);
                    if (socket.isConnected()) {
                        // With rotation 7 and workerCount 3, the timestamp goes to slot 1.
                        int slot = this.rotation
                                % ((SocketManager3) this.provider).workerCount;
                        ((SocketManager3) this.provider).socketQueue.put(socket);
                        ((SocketManager3) this.provider).sendTimes[slot] = System.currentTimeMillis();
                        if (StunProvider.getStunInfo2().enableSocialBypass == 1) {
                            ++this.rotation;
                        } else {
                            this.ready = true;
                        }

                        ++this.attemptCount;
                    }

                    continue;
                }

                Thread.sleep(100L);
            } catch (Exception e) {

                e.printStackTrace();
                ++this.attemptCount;
            }
        }

    }

    /**
     * The same for every mode. running=false ends the loop at its next check, and interrupt()
     * breaks it out of wait().
     */
    public final void shutdown() {
        switch (this.mode) {
            case 0 : {

                this.running = false;
                this.interrupt();
                break;
            } case 1: {

                this.running = false;
                this.interrupt();
                break;
            } case 2: {

                this.running = false;
                this.interrupt();
                break;
            } case 3: {

                this.running = false;
                this.interrupt();
                break;
            } case 4: {

                this.running = false;
                this.interrupt();
                break;
            } case 5: {

                this.running = false;
                this.interrupt();
                break;
            } default: {

                this.running = false;
                this.interrupt();
                break;
            }
        }

    }

    /**
     * Wakes the loop to deliver another socket after it set ready. It does not reset the counters,
     * so address rotation continues from where it was.
     */
    public final void wakeUp() {
        switch (this.mode) {
            case 0 : {
                this.resumeTcpMedia();
                break;
            } case 1: {
                this.resumeTls();
                break;
            } case 2: {
                this.resumeRtmp();
                break;
            } case 3: {
                this.resumeSsh();
                break;
            } case 4: {
                this.resumeTlsAlt();
                break;
            } case 5: {
                this.resumeTcpAlt();
                break;
            } default: {

                Object mRuntime = this;
                synchronized (mRuntime) {
                    this.ready = false;
                    this.notify();
                }
            }
        }

    }

    /**
     * Sets both idle flags but does not notify. A loop already past its wait guard finishes that
     * attempt before idling. A later unblock() is needed to restart it, because that call needs
     * both flags set.
     */
    public final void markReady() {
        switch (this.mode) {
            case 0 : {
                this.paused = true;
                this.ready = true;
                break;
            } case 1: {
                this.paused = true;
                this.ready = true;
                break;
            } case 2: {
                this.paused = true;
                this.ready = true;
                break;
            } case 3: {
                this.paused = true;
                this.ready = true;
                break;
            } case 4: {
                this.paused = true;
                this.ready = true;
                break;
            } case 5: {
                this.paused = true;
                this.ready = true;
                break;
            } default: {
                this.paused = true;
                this.ready = true;
            }
        }

    }

    /**
     * Starts or restarts delivery for this mode. It has an effect only after construction or
     * markReady(), when paused and ready are both true.
     */
    public final void unblock() {
        switch (this.mode) {
            case 0 : {
                this.unblockTcpMedia();
                break;
            } case 1: {
                this.unblockTls();
                break;
            } case 2: {
                this.unblockRtmp();
                break;
            } case 3: {
                this.unblockSsh();
                break;
            } case 4: {
                this.unblockTlsAlt();
                break;
            } case 5: {
                this.unblockTcpAlt();
                break;
            } default: {
                if (this.paused && this.ready) {

                    Object mRuntime = this;
                    synchronized (mRuntime) {
                        this.paused = false;
                        this.ready = false;
                        this.attemptCount = 0;
                        this.rotation = 0;
                        this.notify();
                    }
                }
            }
        }

    }

    @Override
    public final void run() {
        // Modes 0 to 5 run their own loop and return. Any other mode, such as 6, continues into
        // the TLS loop below.
        switch (this.mode) {
            case 0 : {
                this.runTcpMediaConnector();
                return;
            } case 1: {
                this.runTlsConnector();
                return;
            } case 2: {
                this.runRtmpConnector();
                return;
            } case 3: {
                this.runSshMediaConnector();
                return;
            } case 4: {
                this.runHandshakeConnector();
                return;
            } case 5: {
                this.runTcpSecondaryConnector();
                return;
            }
        }

        this.running = true;
        this.rotation = 0;

        while (this.running) {
            if (this.paused || this.ready || SIPProvider.socketAddresses.size() == 0) {
                synchronized (this) {
                    try {

                        this.wait(this.paused || this.ready ? 0 : 100);
                    } catch (InterruptedException e) {

                        e.printStackTrace();
                    }
                }
                continue;
            }

            try {

                if (SIPProvider.socketAddresses.size() > 0) {
                    System.currentTimeMillis();
                    TlsSocket socket = new TlsSocket();
                    // No timeout is passed here, so the limit is whatever TlsSocket.connect
                    // applies by default.
                    socket.connect((InetSocketAddress)
                            (((SocketManager2) this.provider).sipProvider.bypassState == -1
                                    && StunProvider.getStunInfo2().enableSocialBypass != 1
                                    ? SIPProvider.socketAddresses.get(0) : SIPProvider.socketAddresses.get(this.attemptCount % SIPProvider.socketAddresses.size())));
                    // The timeout and Nagle settings go on the socket held inside TlsSocket, not
                    // on the wrapper.
                    socket.socket.setSoTimeout(60000);
                    socket.socket.setTcpNoDelay(true);
                    if (socket.socket.isConnected()) {
                        Logger2.log("MediaSocketManagerTLS New socket Connected to : " + socket.socket.getRemoteSocketAddress());
                        int slot = this.rotation
                                % ((SocketManager2) this.provider).socketCount;
                        ((SocketManager2) this.provider).packetQueue.put(socket);
                        ((SocketManager2) this.provider).sendCounters[slot] = System.currentTimeMillis();
                        // Bypass on keeps the loop producing and advances the slot. Bypass off
                        // stops it after one socket until it is woken.
                        if (StunProvider.getStunInfo2().enableSocialBypass == 1) {
                            ++this.rotation;
                        } else {
                            this.ready = true;
                        }

                        ++this.attemptCount;
                    }

                    continue;
                }

                Thread.sleep(100L);
            } catch (Exception e) {

                e.printStackTrace();
                ++this.attemptCount;
            }
        }

    }
}
