/*
 * Keeps one signalling connection open at a time for one of six transport modes chosen at
 * construction, and moves outgoing frames onto it. A bounded queue holds the connection that a
 * SocketProviderThread2 watchdog supplies, and a fixed set of receive threads is bound to that
 * connection to read from it. send() peeks at the queued connection, binds a receiver slot to it
 * if needed, frames and writes the data, and on a missing, closed or failing connection drops it
 * and asks the watchdog for another. The constructor starts the receivers but leaves the manager
 * stopped; resume() must run before sending, and stop() closes receivers and queued connections.
 * The static open methods dial a connection and, as a side effect, rewrite the shared
 * SIPProvider.signalingAddress.
 */
package app.signalling.transport;

import app.signalling.ConnectionSender;
import app.signalling.SipReceiveThread;
import app.signalling.SipStreamReceiveThread;
import app.signalling.TcpReceiveThread3;
import app.socket.SocketProviderThread2;
import app.socket.SocketOptionsA;
import app.socket.AccountSettings;
import app.socket2.HandshakeSocket;
import app.socket2.RtmpConnection;
import app.socket2.PlainSocket;
import app.socket2.TlsSocket;

import com.elvalio.itelmobiledialer.protocol.ProtocolInfo;
import com.elvalio.itelmobiledialer.protocol.builder.HttpEncoder;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.ConnectionNotifier;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.DialerUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;

import codec.FrameEncoder;

import logging.Logger2;

/**
 * Each public method switches on mode, and each branch casts receivers and queue to the types its
 * constructor branch created, so a branch in one method must stay matched with the same mode's
 * branch in the others.
 */
public final class ConnectionManager implements ConnectionSender {

    /**
     * Fixed for the object's life. The constructor handles mode 0 in its default branch and has
     * its own case 5, while resume, stop and send have cases 0 to 4 and handle mode 5 in their
     * default branch.
     */
    public final int mode;

    /**
     * Every constructor branch sets this to 1, so the queue holds at most one connection and
     * peek() in send always sees that single current connection.
     */
    public final int queueCapacity;
    /**
     * This is 4 for modes 0 and 4, 2 for mode 5 and 1 for modes 1 to 3. It is the modulus that
     * maps a send index onto a receiver slot.
     */
    public final int receiverCount;
    /**
     * Passed to every receive thread created here, including replacement threads built by
     * dispatchToReceiver.
     */
    public final SIPProvider provider;
    /**
     * It is volatile because receive threads and the watchdog may read it while another thread
     * calls resume or stop. It is true after construction, false after resume and true again after
     * stop.
     */
    public volatile boolean stopped;
    /**
     * The constructor picks a different overload for each mode through the static type of its
     * second argument. resume restarts it, stop stops it, and send calls resumeProviding whenever
     * the queued connection is absent or unusable.
     */
    public final SocketProviderThread2 watchdog;

    /**
     * Element type depends on mode: Socket for modes 0 and 4, HandshakeSocket for 1, RtmpConnection
     * for 2, PlainSocket for 3 and TlsSocket for any other mode.
     */
    public ArrayBlockingQueue queue = null;
    /**
     * The array's runtime type depends on mode. It is TcpReceiveThread3[] for mode 5,
     * SipReceiveThread[] for modes 0 and 4, and SipStreamReceiveThread[] for modes 1 to 3. The
     * array casts elsewhere only succeed for the type created here.
     */
    public Thread[] receivers = null;

    /**
     * The source value that ties a connection to a receiver slot. It is reset to 0 by the
     * constructor and resume and is advanced by send when it rotates to a new connection. For
     * example, with 4 receivers and sendIndex 6, slot 2 is used.
     */
    public volatile int sendIndex;
    /**
     * Zeroed by the constructor and by the rotation step in send.
     */
    public volatile int errorCount;

    /**
     * Each branch fills the final fields and creates the queue. It then creates and starts every
     * receiver, named with a transport prefix plus its index (for example SIPRecvThreadTCP_0 to
     * _3), and builds the watchdog last with this manager as its owner.
     */
    public ConnectionManager(SIPProvider provider, int mode) {
        this.mode = mode;
        switch (mode) {
            // Mode 5 uses two TcpReceiveThread3 receivers. In stop and send, its queue items are
            // treated as TlsSocket.
            case 5:
                this.provider = provider;
                queueCapacity = 1;
                receiverCount = 2;
                queue = new ArrayBlockingQueue(queueCapacity);
                receivers = new TcpReceiveThread3[receiverCount];
                for (int i = 0; i < receiverCount; i++) {
                    ((TcpReceiveThread3[]) receivers)[i] = new TcpReceiveThread3(this.provider, android.support.v4.media.AppHelpers.concat("SIPRecvThreadTLS_", i));
                    ((TcpReceiveThread3[]) receivers)[i].start();
                }
                // The null cast to AccountSettings only chooses the watchdog constructor overload
                // at compile time.
                watchdog = new SocketProviderThread2(this, (AccountSettings) null);
                break;

            // Mode 4 uses four SipReceiveThread receivers, built with a final argument of 1. The
            // default branch, which mode 0 reaches, passes 0 instead.
            case 4:
                this.provider = provider;
                queueCapacity = 1;
                receiverCount = 4;
                queue = new ArrayBlockingQueue(queueCapacity);
                receivers = new SipReceiveThread[receiverCount];
                for (int i = 0; i < receiverCount; i++) {
                    ((SipReceiveThread[]) receivers)[i] = new SipReceiveThread(this.provider, android.support.v4.media.AppHelpers.concat("SIPRecvThreadTCP_", i), null, 1);
                    ((SipReceiveThread[]) receivers)[i].start();
                }
                // The SocketOptionsA cast selects the overload; the value passed is null.
                watchdog = new SocketProviderThread2(this, (SocketOptionsA) null);
                break;
            // Mode 3 uses a single stream receiver. send rebinds it with changeSslSocket and
            // treats the queued item as a PlainSocket.
            case 3:
                this.provider = provider;
                queueCapacity = 1;
                receiverCount = 1;
                queue = new ArrayBlockingQueue(queueCapacity);
                receivers = new SipStreamReceiveThread[receiverCount];
                for (int i = 0; i < receiverCount; i++) {
                    ((SipStreamReceiveThread[]) receivers)[i] = new SipStreamReceiveThread(this.provider, android.support.v4.media.AppHelpers.concat("SIPRecvThreadSSL_", i), null);
                    ((SipStreamReceiveThread[]) receivers)[i].start();
                }
                // The AppHelpers cast only selects an overload; the argument is null.
                watchdog = new SocketProviderThread2(this, (android.support.v4.media.AppHelpers) null);
                break;
            // Mode 2 uses a single stream receiver built with an extra int argument 0. send
            // rebinds it with changeTcpSocket and treats the queued item as an RtmpConnection.
            case 2:
                this.provider = provider;
                queueCapacity = 1;
                receiverCount = 1;
                queue = new ArrayBlockingQueue(queueCapacity);
                receivers = new SipStreamReceiveThread[receiverCount];
                for (int i = 0; i < receiverCount; i++) {
                    ((SipStreamReceiveThread[]) receivers)[i] = new SipStreamReceiveThread(this.provider, android.support.v4.media.AppHelpers.concat("SIPRecvThreadRTMP_", i), 0);
                    ((SipStreamReceiveThread[]) receivers)[i].start();
                }
                // (CM,int) queues the RtmpConnections this mode reads.
                watchdog = new SocketProviderThread2(this, 0);
                break;
            // Mode 1 uses a single stream receiver built with the two-argument constructor. send
            // rebinds it with changeTlsSocket and a HandshakeSocket.
            case 1:
                this.provider = provider;
                queueCapacity = 1;
                receiverCount = 1;
                queue = new ArrayBlockingQueue(queueCapacity);
                receivers = new SipStreamReceiveThread[receiverCount];
                for (int i = 0; i < receiverCount; i++) {
                    ((SipStreamReceiveThread[]) receivers)[i] = new SipStreamReceiveThread(this.provider, android.support.v4.media.AppHelpers.concat("SIPRecvThreadPTLS_", i));
                    ((SipStreamReceiveThread[]) receivers)[i].start();
                }
                // (CM,Object) queues the HandshakeSockets this mode reads.
                watchdog = new SocketProviderThread2(this, (Object) null);
                break;
            // Mode 0 lands here. It uses four SipReceiveThread receivers with a final argument of
            // 0, and stop and send treat its queue items as plain Sockets.
            default:
                this.provider = provider;
                queueCapacity = 1;
                receiverCount = 4;
                queue = new ArrayBlockingQueue(queueCapacity);
                receivers = new SipReceiveThread[receiverCount];
                for (int i = 0; i < receiverCount; i++) {
                    ((SipReceiveThread[]) receivers)[i] = new SipReceiveThread(this.provider, android.support.v4.media.AppHelpers.concat("SIPRecvThreadMQTT_", i), null, 0);
                    ((SipReceiveThread[]) receivers)[i].start();
                }
                // The overload that takes only the owner.
                watchdog = new SocketProviderThread2(this);
        }
        // Every mode ends here with the index and counter at zero and stopped set to true, so a
        // new manager does not send until resume() has been called.
        sendIndex = 0;
        errorCount = 0;
        stopped = true;

    }


    /**
     * Connects with a 2000 ms timeout. As a side effect it overwrites the shared
     * SIPProvider.signalingAddress with the address it dials, so other readers of that field see this
     * address.
     */
    public final Socket openSocket() throws IOException {
        Socket tcpSocket;
        // Mode 0 always dials the current signalling protocol's address. Every other mode takes
        // the default branch, which can choose between that address and the switch address.
        switch (mode) {
            case 0: {
                // Only the first entry of the protocol's address list is used; later entries are
                // not tried here.
                SIPProvider.signalingAddress = ProtocolInfo.getSocketAddress(StunProvider.getStunInfo2().getCurrentSignalingProtocol().getAddressList().get(0));
                tcpSocket = new Socket();
                // connect blocks for up to 2000 ms. A timeout or refusal throws an IOException to
                // the caller after signalingAddress has already been overwritten.
                tcpSocket.connect(SIPProvider.signalingAddress, 2000);
                // TCP_NODELAY turns off Nagle's algorithm, so small signalling frames leave at
                // once instead of waiting to be coalesced.
                if (!tcpSocket.getTcpNoDelay()) {
                    tcpSocket.setTcpNoDelay(true);
                }
                return tcpSocket;
            }
            default: {
                // When isSignalingExtension("504") holds, the protocol's first address is used.
                // Otherwise the switch IP is used with SWITCH_PORT plus 22 when useXorEncoding is
                // set, or plus 1 when it is not. For example, a port of 5060 becomes 5082 or 5061.
                SIPProvider.signalingAddress = android.support.v4.media.AppHelpers.isSignalingExtension("504") ? ProtocolInfo.getSocketAddress(StunProvider.getStunInfo2().getCurrentSignalingProtocol().getAddressList().get(0)) : StunProvider.getStunInfo2().useXorEncoding ? new InetSocketAddress(StunProvider.getStunInfo2().SWITCH_IP.toString(), StunProvider.getStunInfo2().SWITCH_PORT + 22) : new InetSocketAddress(StunProvider.getStunInfo2().SWITCH_IP.toString(), StunProvider.getStunInfo2().SWITCH_PORT + 1);
                tcpSocket = new Socket();
                // Same 2000 ms limit and failure behaviour as in mode 0.
                tcpSocket.connect(SIPProvider.signalingAddress, 2000);
                if (!tcpSocket.getTcpNoDelay()) {
                    tcpSocket.setTcpNoDelay(true);
                }
                return tcpSocket;
            }
        }
    }

    /**
     * Uses a 5000 ms connect timeout, unlike the 2000 ms used by openSocket and
     * openPlainConnection. Like them, it also rewrites SIPProvider.signalingAddress.
     */
    public static HandshakeSocket openSwitchConnection() throws IOException {
        // This uses the same switch-address rule as openSocket's non-extension path: port plus 22
        // under useXorEncoding, otherwise plus 1. It never uses the protocol address list.
        SIPProvider.signalingAddress = StunProvider.getStunInfo2().useXorEncoding ? new InetSocketAddress(StunProvider.getStunInfo2().SWITCH_IP.toString(), StunProvider.getStunInfo2().SWITCH_PORT + 22) : new InetSocketAddress(StunProvider.getStunInfo2().SWITCH_IP.toString(), StunProvider.getStunInfo2().SWITCH_PORT + 1);
        HandshakeSocket socket = new HandshakeSocket();
        socket.connect(SIPProvider.signalingAddress, 5000);
        // The wrapper exposes its underlying socket, and TCP_NODELAY is set on it only after the
        // connect has succeeded.
        if (!socket.socket.getTcpNoDelay()) {
            socket.socket.setTcpNoDelay(true);
        }
        return socket;
    }

    /**
     * Dials the current signalling protocol's first address, passing an extra argument of 1 to
     * getSocketAddress when useXorEncoding is set. It runs RtmpConnection's connect-and-handshake
     * with a 2000 ms limit and, on success, turns on TCP_NODELAY. Any IOException, including one
     * from the handshake, reaches the caller after signalingAddress has already been rewritten.
     */
    public static RtmpConnection openPlainConnection() throws IOException {
        SIPProvider.signalingAddress = StunProvider.getStunInfo2().useXorEncoding ? ProtocolInfo.getSocketAddress(StunProvider.getStunInfo2().getCurrentSignalingProtocol().getAddressList().get(0), 1) : ProtocolInfo.getSocketAddress(StunProvider.getStunInfo2().getCurrentSignalingProtocol().getAddressList().get(0));
        RtmpConnection socket = new RtmpConnection();
        socket.connectAndHandshake(SIPProvider.signalingAddress, 2000);
        if (!socket.socket.getTcpNoDelay()) {
            socket.socket.setTcpNoDelay(true);
        }
        return socket;
    }

    /**
     * ConnectionSender hook. There is nothing to do because the constructor already creates the
     * queue, receivers and watchdog.
     */
    @Override
    public final void onInit() {
    }

    /**
     * Binds a TlsSocket to the TcpReceiveThread3 in slot source % receiverCount; with 2 receivers
     * and source 5, that is slot 1. The unchecked cast means this only works when receivers was
     * built by the mode 5 constructor branch. It does nothing when the slot is null or the socket
     * is not connected.
     */
    public static void dispatchToReceiver(ConnectionManager manager, TlsSocket socket, int source) {
        int i = source % manager.receiverCount;
        if (((TcpReceiveThread3[]) manager.receivers)[i] != null && socket.socket.isConnected()) {
            // Keep the current receiver when it already reads an open connection for this send index
            if ((((TcpReceiveThread3[]) manager.receivers)[i].changeSource == source || socket.socket.isClosed()) && !((TcpReceiveThread3[]) manager.receivers)[i].socketClosed) {
                // The early return needs all three: the receiver is still receiving, its
                // connection exists, and that connection's socket is open. If any one fails, the
                // code falls through and rebinds.
                TcpReceiveThread3 current = ((TcpReceiveThread3[]) manager.receivers)[i];
                if (current.receiving && current.connection != null && !((TcpReceiveThread3[]) manager.receivers)[i].connection.socket.isClosed()) {
                    return;
                }
            }
            try {
                TcpReceiveThread3 recv;
                // A live thread is told to drop its current connection by setting socketClosed,
                // and is then handed the new socket. A dead thread cannot be restarted, so a new
                // one with the same name replaces it in the array and is started first.
                if (((TcpReceiveThread3[]) manager.receivers)[i].isAlive()) {
                    TcpReceiveThread3 running = ((TcpReceiveThread3[]) manager.receivers)[i];
                    Logger2.debug("pauseReceiving()");
                    running.socketClosed = true;
                    recv = ((TcpReceiveThread3[]) manager.receivers)[i];
                } else {
                    ((TcpReceiveThread3[]) manager.receivers)[i] = new TcpReceiveThread3(manager.provider, "SIPRecvThreadTLS_" + i);
                    ((TcpReceiveThread3[]) manager.receivers)[i].start();
                    recv = ((TcpReceiveThread3[]) manager.receivers)[i];
                }
                // changeSocket records source so that a later call with the same source can return
                // early. Any exception is printed and swallowed, so the caller gets no signal that
                // binding failed.
                recv.changeSocket(socket, source);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Order: mark running, reset the index, restart the watchdog, then empty the queue. clear()
     * only drops references; unlike stop, it does not close any queued connection.
     */
    public final void resume() {
        stopped = false;
        sendIndex = 0;
        watchdog.restartProviding();
        queue.clear();
        int i;
        // Every receiver's source marker is set to -1. No sendIndex (which starts at 0) can equal
        // it, so the next send or dispatch always rebinds each slot it touches. Stream and SIP
        // receivers use socketSource; TcpReceiveThread3 uses changeSource.
        switch (mode) {
            case 0:
                for (i = 0; i < receiverCount; i++) {
                    if (((SipReceiveThread[]) receivers)[i] != null) {
                        ((SipReceiveThread[]) receivers)[i].socketSource = -1;
                    }
                }
                break;
            case 1:
                for (i = 0; i < receiverCount; i++) {
                    if (((SipStreamReceiveThread[]) receivers)[i] != null) {
                        ((SipStreamReceiveThread[]) receivers)[i].socketSource = -1;
                    }
                }
                break;
            case 2:
                for (i = 0; i < receiverCount; i++) {
                    if (((SipStreamReceiveThread[]) receivers)[i] != null) {
                        ((SipStreamReceiveThread[]) receivers)[i].socketSource = -1;
                    }
                }
                break;
            case 3:
                for (i = 0; i < receiverCount; i++) {
                    if (((SipStreamReceiveThread[]) receivers)[i] != null) {
                        ((SipStreamReceiveThread[]) receivers)[i].socketSource = -1;
                    }
                }
                break;
            case 4:
                for (i = 0; i < receiverCount; i++) {
                    if (((SipReceiveThread[]) receivers)[i] != null) {
                        ((SipReceiveThread[]) receivers)[i].socketSource = -1;
                    }
                }
                break;
            default:
                for (i = 0; i < receiverCount; i++) {
                    if (((TcpReceiveThread3[]) receivers)[i] != null) {
                        ((TcpReceiveThread3[]) receivers)[i].changeSource = -1;
                    }
                }
        }
        // Logs wall-clock milliseconds so resume times can be matched against other log lines.
        Logger2.info("SocketManager resume time:  %s", System.currentTimeMillis());
    }


    /**
     * Every branch returns the same volatile field, so the result does not depend on mode.
     */
    public final boolean isStopped() {
        switch (mode) {
            case 0:
                return stopped;
            case 1:
                return stopped;
            case 2:
                return stopped;
            case 3:
                return stopped;
            case 4:
                return stopped;
            default:
                return stopped;
        }
    }

    /**
     * Each branch sets stopped first, shuts down every receiver and resets its source to -1,
     * closes every queued connection, clears the queue and finally stops the watchdog. Close
     * failures are printed and skipped so the remaining steps still run.
     */
    public final void stop() {
        int i;
        switch (mode) {
            case 0:
                // Set before anything is closed, so threads checking isStopped see the stop while
                // connections are still being torn down.
                stopped = true;
                for (i = 0; i < receiverCount; i++) {
                    if (((SipReceiveThread[]) receivers)[i] != null) {
                        ((SipReceiveThread[]) receivers)[i].closeReceiver();
                        ((SipReceiveThread[]) receivers)[i].socketSource = -1;
                    }
                }
                // The ArrayBlockingQueue iterator is weakly consistent, so the watchdog adding an
                // item during this loop does not throw ConcurrentModificationException.
                for (Socket socket : (ArrayBlockingQueue<Socket>) queue) {
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (Exception e3) {
                            e3.printStackTrace();
                        }
                    }
                }
                queue.clear();
                // Stopped only after the queue is empty.
                watchdog.stopProviding();
                return;
            case 1:
                stopped = true;
                // Stream receivers are halted with stopReceiving, whereas SIP receivers in modes 0
                // and 4 use closeReceiver.
                for (i = 0; i < receiverCount; i++) {
                    if (((SipStreamReceiveThread[]) receivers)[i] != null) {
                        ((SipStreamReceiveThread[]) receivers)[i].stopReceiving();
                        ((SipStreamReceiveThread[]) receivers)[i].socketSource = -1;
                    }
                }
                for (HandshakeSocket socket : (ArrayBlockingQueue<HandshakeSocket>) queue) {
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (Exception e3) {
                            e3.printStackTrace();
                        }
                    }
                }
                queue.clear();
                watchdog.stopProviding();
                return;
            case 2:
                // Mode 2 is the only branch that logs when its receivers are closed.
                Logger2.info("closeReceivers()");
                stopped = true;
                for (i = 0; i < receiverCount; i++) {
                    if (((SipStreamReceiveThread[]) receivers)[i] != null) {
                        ((SipStreamReceiveThread[]) receivers)[i].stopReceiving();
                        ((SipStreamReceiveThread[]) receivers)[i].socketSource = -1;
                    }
                }
                for (RtmpConnection socket : (ArrayBlockingQueue<RtmpConnection>) queue) {
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (Exception e3) {
                            e3.printStackTrace();
                        }
                    }
                }
                queue.clear();
                watchdog.stopProviding();
                return;
            case 3:
                stopped = true;
                for (i = 0; i < receiverCount; i++) {
                    if (((SipStreamReceiveThread[]) receivers)[i] != null) {
                        ((SipStreamReceiveThread[]) receivers)[i].stopReceiving();
                        ((SipStreamReceiveThread[]) receivers)[i].socketSource = -1;
                    }
                }
                for (PlainSocket socket : (ArrayBlockingQueue<PlainSocket>) queue) {
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (Exception e3) {
                            e3.printStackTrace();
                        }
                    }
                }
                queue.clear();
                watchdog.stopProviding();
                return;
            case 4:
                stopped = true;
                for (i = 0; i < receiverCount; i++) {
                    if (((SipReceiveThread[]) receivers)[i] != null) {
                        ((SipReceiveThread[]) receivers)[i].closeReceiver();
                        ((SipReceiveThread[]) receivers)[i].socketSource = -1;
                    }
                }
                for (Socket socket : (ArrayBlockingQueue<Socket>) queue) {
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (Exception e3) {
                            e3.printStackTrace();
                        }
                    }
                }
                queue.clear();
                watchdog.stopProviding();
                return;
            default:
                stopped = true;
                // For each TcpReceiveThread3: clear its running flag, close its connection (a
                // failure, including a null connection, is printed), interrupt it and pause 100
                // ms. With mode 5's two receivers, stop blocks for about 200 ms.
                for (i = 0; i < receiverCount; i++) {
                    if (((TcpReceiveThread3[]) receivers)[i] != null) {
                        ((TcpReceiveThread3[]) receivers)[i].running = false;
                        try {
                            ((TcpReceiveThread3[]) receivers)[i].connection.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        ((TcpReceiveThread3[]) receivers)[i].interrupt();
                        try {
                            Thread.sleep(100);
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                        ((TcpReceiveThread3[]) receivers)[i].changeSource = -1;
                    }
                }
                // The queued TlsSockets are closed only after all receivers have been shut down.
                for (TlsSocket socket : (ArrayBlockingQueue<TlsSocket>) queue) {
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (Exception e3) {
                            e3.printStackTrace();
                        }
                    }
                }
                queue.clear();
                watchdog.stopProviding();
                return;
        }
    }

    /**
     * Sends one frame on the queued connection, which stays queued because peek() does not remove
     * it. When no connection is queued, or the queued one is closed, the data is not sent, no
     * exception is raised and the watchdog is asked for a connection. When a write throws, the
     * connection is dropped, the watchdog is woken and the exception is rethrown.
     */
    public final void send(ByteArray data) throws IOException {
        switch (mode) {
            case 0: {
                Socket openedSocket = (Socket) queue.peek();
                int source = sendIndex;
                // The receiver slot follows the send index. With 4 receivers, sendIndex 0 uses
                // slot 0 and sendIndex 5 uses slot 1.
                int index = source % receiverCount;
                SipReceiveThread tcpReceiver = ((SipReceiveThread[]) receivers)[index];
                Socket receiverSocket;
                // Rebind the receiver when it is paused, has no open socket or follows another send index
                if (tcpReceiver != null && openedSocket != null && (tcpReceiver.paused || (receiverSocket = ((SipReceiveThread[]) receivers)[index].socket) == null || receiverSocket.isClosed() || ((SipReceiveThread[]) receivers)[index].socketSource != source && !openedSocket.isClosed())) {
                    try {
                        ((SipReceiveThread[]) receivers)[index].pauseReceiving();
                        ((SipReceiveThread[]) receivers)[index].changeSocket(openedSocket, source);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Reached whether or not the receiver was rebound; rebinding failures have already
                // been printed and swallowed.
                if (openedSocket != null) {
                    // A closed socket is removed and replaced through the watchdog, and the method
                    // returns without writing, so this frame is lost rather than retried.
                    if (openedSocket.isClosed()) {
                        queue.remove(openedSocket);
                        watchdog.resumeProviding();
                        return;
                    }
                    try {
                        if (!openedSocket.isClosed()) {
                            // Mode 0 only: FrameEncoder rewrites the ByteArray in place and
                            // returns the framed length, which replaces data.length before the
                            // write. The caller's object therefore no longer holds the raw
                            // payload.
                            data.length = FrameEncoder.encode(data);
                            openedSocket.getOutputStream().write(data.arr, data.offset, data.length);
                            openedSocket.getOutputStream().flush();
                            int enableSocialBypass = StunProvider.getStunInfo2().enableSocialBypass;
                        } else {
                            try {
                                queue.remove(openedSocket);
                            } catch (Exception e) {
                            }
                            watchdog.resumeProviding();
                        }
                    } catch (Exception e) {
                        try {
                            queue.remove(openedSocket);
                        } catch (Exception e1) {
                        }
                        watchdog.resumeProviding();
                        throw e;
                    }
                } else {
                    watchdog.resumeProviding();
                }
                if (errorCount > 0 && errorCount % 0 == 0) {
                    errorCount = 0;
                    watchdog.resumeProviding();
                    sendIndex++;
                    if (openedSocket != null) {
                        queue.remove(openedSocket);
                    }
                }
                return;
            }
            // Mode 1 rebinds only when the queued HandshakeSocket is connected. The write goes
            // through HandshakeSocket.send, so any framing is done inside that class.
            case 1: {
                HandshakeSocket handshake = (HandshakeSocket) queue.peek();
                int source = sendIndex;
                int index = source % receiverCount;
                if (((SipStreamReceiveThread[]) receivers)[index] != null && handshake != null && handshake.socket.isConnected() && (((SipStreamReceiveThread[]) receivers)[index].socketSource != source && !handshake.socket.isClosed() || ((SipStreamReceiveThread[]) receivers)[index].paused || ((SipStreamReceiveThread[]) receivers)[index].connection == null || ((HandshakeSocket) ((SipStreamReceiveThread[]) receivers)[index].connection).socket.isClosed())) {
                    try {
                        ((SipStreamReceiveThread[]) receivers)[index].pauseReceiving();
                        ((SipStreamReceiveThread[]) receivers)[index].changeTlsSocket(handshake, source);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (handshake != null) {
                    if (handshake.socket.isClosed()) {
                        queue.remove(handshake);
                        watchdog.resumeProviding();
                        return;
                    }
                    try {
                        if (!handshake.socket.isClosed()) {
                            handshake.send(data.arr, data.offset, data.length);
                            int enableSocialBypass = StunProvider.getStunInfo2().enableSocialBypass;
                        } else {
                            try {
                                queue.remove(handshake);
                            } catch (Exception e) {
                            }
                            watchdog.resumeProviding();
                        }
                    } catch (Exception e) {
                        try {
                            queue.remove();
                        } catch (Exception e1) {
                        }
                        watchdog.resumeProviding();
                        throw e;
                    }
                } else {
                    watchdog.resumeProviding();
                }
                if (errorCount > 0 && errorCount % 0 == 0) {
                    errorCount = 0;
                    watchdog.resumeProviding();
                    sendIndex++;
                    if (handshake != null) {
                        queue.remove(handshake);
                    }
                }
                return;
            }
            // Mode 2 mirrors mode 1 but binds with changeTcpSocket and writes through
            // RtmpConnection.send. It does not check isConnected before rebinding.
            case 2: {
                RtmpConnection plainConnection = (RtmpConnection) queue.peek();
                int source = sendIndex;
                int index = source % receiverCount;
                SipStreamReceiveThread streamReceiver = ((SipStreamReceiveThread[]) receivers)[index];
                if (streamReceiver != null && plainConnection != null && (streamReceiver.paused || ((SipStreamReceiveThread[]) receivers)[index].connection == null || ((RtmpConnection) ((SipStreamReceiveThread[]) receivers)[index].connection).socket.isClosed() || ((SipStreamReceiveThread[]) receivers)[index].socketSource != source && !plainConnection.socket.isClosed())) {
                    try {
                        ((SipStreamReceiveThread[]) receivers)[index].pauseReceiving();
                        ((SipStreamReceiveThread[]) receivers)[index].changeTcpSocket(plainConnection, source);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (plainConnection != null) {
                    if (plainConnection.socket.isClosed()) {
                        queue.remove(plainConnection);
                        watchdog.resumeProviding();
                        return;
                    }
                    try {
                        if (!plainConnection.socket.isClosed()) {
                            plainConnection.send(data.arr, data.offset, data.length);
                            int enableSocialBypass = StunProvider.getStunInfo2().enableSocialBypass;
                        } else {
                            try {
                                queue.remove(plainConnection);
                            } catch (Exception e) {
                            }
                            watchdog.resumeProviding();
                        }
                    } catch (Exception e) {
                        try {
                            queue.remove();
                        } catch (Exception e1) {
                        }
                        watchdog.resumeProviding();
                        throw e;
                    }
                } else {
                    watchdog.resumeProviding();
                }
                if (errorCount > 0 && errorCount % 0 == 0) {
                    errorCount = 0;
                    watchdog.resumeProviding();
                    sendIndex++;
                    if (plainConnection != null) {
                        queue.remove(plainConnection);
                    }
                }
                return;
            }
            // Mode 3 also requires the PlainSocket to be connected before rebinding the receiver,
            // and sends only once the connection reports ready.
            case 3: {
                PlainSocket sslConnection = (PlainSocket) queue.peek();
                int source = sendIndex;
                int index = source % receiverCount;
                if (((SipStreamReceiveThread[]) receivers)[index] != null && sslConnection != null && sslConnection.socket.isConnected() && (((SipStreamReceiveThread[]) receivers)[index].socketSource != source && !sslConnection.socket.isClosed() || ((SipStreamReceiveThread[]) receivers)[index].paused || ((SipStreamReceiveThread[]) receivers)[index].connection == null || ((PlainSocket) ((SipStreamReceiveThread[]) receivers)[index].connection).socket.isClosed())) {
                    try {
                        ((SipStreamReceiveThread[]) receivers)[index].pauseReceiving();
                        ((SipStreamReceiveThread[]) receivers)[index].changeSslSocket(sslConnection, source);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (sslConnection != null) {
                    if (sslConnection.socket.isClosed()) {
                        queue.remove(sslConnection);
                        watchdog.resumeProviding();
                        return;
                    }
                    // While ConnectionNotifier.isBlocked() is true, nothing is written and the watchdog
                    // is not called. The connection stays queued and the call returns normally.
                    if (!ConnectionNotifier.isBlocked()) {
                        try {
                            if (!sslConnection.socket.isClosed()) {
                                // A connection that is open but not yet ready stays queued. The
                                // frame is dropped silently and the watchdog is woken.
                                if (sslConnection.ready) {
                                    sslConnection.send(data.arr, data.offset, data.length);
                                    int enableSocialBypass = StunProvider.getStunInfo2().enableSocialBypass;
                                } else {
                                    watchdog.resumeProviding();
                                }
                            } else {
                                try {
                                    queue.remove(sslConnection);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                watchdog.resumeProviding();
                            }
                        } catch (Exception e) {
                            try {
                                // Removes the head rather than the specific connection. Failures
                                // here are printed rather than silently ignored.
                                queue.remove();
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                            watchdog.resumeProviding();
                            throw e;
                        }
                    }
                } else {
                    watchdog.resumeProviding();
                }
                if (errorCount > 0 && errorCount % 0 == 0) {
                    errorCount = 0;
                    watchdog.resumeProviding();
                    sendIndex++;
                    if (sslConnection != null) {
                        queue.remove(sslConnection);
                    }
                }
                return;
            }
            // Mode 4 frames in one of two ways. When the current signalling extension is "504",
            // HttpEncoder rewrites the payload in place. Otherwise the signalling header and a
            // big-endian two-byte length are prepended.
            case 4: {
                Socket openedSocket = (Socket) queue.peek();
                int source = sendIndex;
                int index = source % receiverCount;
                SipReceiveThread tcpReceiver = ((SipReceiveThread[]) receivers)[index];
                Socket receiverSocket;
                if (tcpReceiver != null && openedSocket != null && (tcpReceiver.paused || (receiverSocket = ((SipReceiveThread[]) receivers)[index].socket) == null || receiverSocket.isClosed() || ((SipReceiveThread[]) receivers)[index].socketSource != source && !openedSocket.isClosed())) {
                    try {
                        ((SipReceiveThread[]) receivers)[index].pauseReceiving();
                        ((SipReceiveThread[]) receivers)[index].changeSocket(openedSocket, source);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (openedSocket != null) {
                    if (openedSocket.isClosed()) {
                        queue.remove(openedSocket);
                        watchdog.resumeProviding();
                        return;
                    }
                    try {
                        if (StunProvider.getStunInfo2().getCurrentSignalingExtension().equals("504")) {
                            Logger2.debug("Normal data length:  %s", data.length);
                            // The assignment inside the log call is what updates data.length to
                            // the encoded length, so removing this debug line would break the
                            // write.
                            Logger2.debug("HTTP data length:  %s", data.length = HttpEncoder.encode(data.arr, data.length));
                        } else {
                            // Prefix the payload with the signalling header and a two-byte length
                            ByteArray prependData = new ByteArray(StunProvider.getStunInfo2().getHeaderLength() + 2);
                            // Worked example with a header length of 6 and 4 header bytes: bytes 0
                            // to 3 are copied, bytes 4 and 5 get random values, and a payload of
                            // 300 bytes puts 0x01 and 0x2C at positions 6 and 7, for a prefix
                            // length of 8.
                            byte[] headerData = SIPProvider.getHeaderBytes();
                            if (StunProvider.getStunInfo2().getHeaderLength() > 0) {
                                System.arraycopy(headerData, 0, prependData.arr, 0, headerData.length > StunProvider.getStunInfo2().getHeaderLength() ? StunProvider.getStunInfo2().getHeaderLength() : headerData.length);
                                // The loop starts after the copied header bytes and only fills
                                // when the header bytes are shorter than the header length. If
                                // they are longer, the copy above has already been truncated and
                                // this loop does nothing.
                                for (int i3 = headerData.length; i3 < StunProvider.getStunInfo2().getHeaderLength(); i3++) {
                                    prependData.arr[i3] = (byte) (DialerUtil.nextRandom() & 0xff);
                                }
                            }
                            // The length is read before prepend, so it counts only the payload,
                            // not the header. Only the low 16 bits are kept: a length of 70000 is
                            // written as 4464.
                            prependData.arr[StunProvider.getStunInfo2().getHeaderLength()] = (byte) ((data.length >> 8) & 0xff);
                            prependData.arr[StunProvider.getStunInfo2().getHeaderLength() + 1] = (byte) (data.length & 0xff);
                            prependData.length = StunProvider.getStunInfo2().getHeaderLength() + 2;
                            // The caller's ByteArray is changed in place. The write below uses its
                            // updated offset and length, which now cover prefix plus payload.
                            data.prepend(prependData);
                        }
                        // The closed-socket check comes after framing, so even a frame that is
                        // never written has already mutated data.
                        if (!openedSocket.isClosed()) {
                            openedSocket.getOutputStream().write(data.arr, data.offset, data.length);
                            openedSocket.getOutputStream().flush();
                            int enableSocialBypass = StunProvider.getStunInfo2().enableSocialBypass;
                        } else {
                            try {
                                queue.remove(openedSocket);
                            } catch (Exception e) {
                            }
                            watchdog.resumeProviding();
                        }
                    } catch (Exception e) {
                        try {
                            queue.remove(openedSocket);
                        } catch (Exception e1) {
                        }
                        watchdog.resumeProviding();
                        throw e;
                    }
                } else {
                    watchdog.resumeProviding();
                }
                if (errorCount > 0 && errorCount % 0 == 0) {
                    errorCount = 0;
                    watchdog.resumeProviding();
                    sendIndex++;
                    if (openedSocket != null) {
                        queue.remove(openedSocket);
                    }
                }
                return;
            }
            // The TlsSocket mode. This branch never touches receivers; binding TcpReceiveThread3
            // instances to a TlsSocket is done by dispatchToReceiver.
            default: {
                TlsSocket tlsConnection = (TlsSocket) queue.peek();
                if (tlsConnection != null) {
                    if (tlsConnection.socket.isClosed()) {
                        queue.remove(tlsConnection);
                        watchdog.resumeProviding();
                        return;
                    }
                    try {
                        // Prefix the payload with the signalling header and a two-byte length
                        ByteArray prependData = new ByteArray(StunProvider.getStunInfo2().getHeaderLength() + 2);
                        // Same header and length prefix as mode 4's non-"504" path, applied
                        // unconditionally.
                        byte[] headerData = SIPProvider.getHeaderBytes();
                        if (StunProvider.getStunInfo2().getHeaderLength() > 0) {
                            System.arraycopy(headerData, 0, prependData.arr, 0, headerData.length > StunProvider.getStunInfo2().getHeaderLength() ? StunProvider.getStunInfo2().getHeaderLength() : headerData.length);
                            for (int i2 = headerData.length; i2 < StunProvider.getStunInfo2().getHeaderLength(); i2++) {
                                prependData.arr[i2] = (byte) (DialerUtil.nextRandom() & 0xff);
                            }
                        }
                        prependData.arr[StunProvider.getStunInfo2().getHeaderLength()] = (byte) ((data.length >> 8) & 0xff);
                        prependData.arr[StunProvider.getStunInfo2().getHeaderLength() + 1] = (byte) (data.length & 0xff);
                        prependData.length = StunProvider.getStunInfo2().getHeaderLength() + 2;
                        data.prepend(prependData);
                        if (!tlsConnection.socket.isClosed()) {
                            byte[] arr = data.arr;
                            int offset = data.offset;
                            int length = data.length;
                            // Writes straight to the underlying socket's stream rather than
                            // through a wrapper send method, so no framing is added beyond the
                            // prefix.
                            tlsConnection.socket.getOutputStream().write(arr, offset, length);
                            tlsConnection.socket.getOutputStream().flush();
                            int enableSocialBypass = StunProvider.getStunInfo2().enableSocialBypass;
                        } else {
                            try {
                                queue.remove(tlsConnection);
                            } catch (Exception e) {
                            }
                            watchdog.resumeProviding();
                        }
                    } catch (Exception e) {
                        try {
                            queue.remove();
                        } catch (Exception e1) {
                        }
                        watchdog.resumeProviding();
                        throw e;
                    }
                } else {
                    watchdog.resumeProviding();
                }
                // Besides the counter check, this branch also rotates when the connection just
                // used is no longer connected or is closed. Rotation advances sendIndex, drops
                // that connection and wakes the watchdog, so the next connection is tied to a new
                // source value.
                if ((errorCount > 0 && errorCount % 0 == 0) || (tlsConnection != null && (!tlsConnection.socket.isConnected() || tlsConnection.socket.isClosed()))) {
                    errorCount = 0;
                    watchdog.resumeProviding();
                    sendIndex++;
                    if (tlsConnection != null) {
                        queue.remove(tlsConnection);
                    }
                }
                return;
            }
        }
    }

}
