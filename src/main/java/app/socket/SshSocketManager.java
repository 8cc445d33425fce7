package app.socket;

import com.elvalio.itelmobiledialer.protocol.builder.ResumeWaiter;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Call media over SSH-style TCP connections (KeepAliveTimer mode 3 connects and exchanges versions). The connector
 * stops once a handshake is done; a connection that leaves the queue clears it, so the next one is made.
 */
public final class SshSocketManager extends TcpMediaManager {
    public final BlockingQueue<Socket> socketQueue = new ArrayBlockingQueue<>(capacity());
    public final int workerCount = receivers.length;
    public final long[] sendTimes = new long[workerCount];
    public final ResumeWaiter handshaker = new ResumeWaiter();
    public volatile boolean handshakeDone;

    public SshSocketManager(SIPProvider provider) {
        super(provider);
        keepAliveTimer = new KeepAliveTimer(this);
    }

    @Override
    BlockingQueue<Socket> queue() { return socketQueue; }

    @Override
    void forget(Socket s) {
        handshakeDone = false;
        super.forget(s);
    }
}
