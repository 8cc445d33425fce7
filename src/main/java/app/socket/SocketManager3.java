package app.socket;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/** Call media over plain TCP connections (KeepAliveTimer mode 5). */
public final class SocketManager3 extends TcpMediaManager {
    public final BlockingQueue<Socket> socketQueue = new ArrayBlockingQueue<>(capacity());
    public final int workerCount = receivers.length;
    public final long[] sendTimes = new long[workerCount];

    public SocketManager3(SIPProvider provider) {
        super(provider);
        keepAliveTimer = new KeepAliveTimer(this);
    }

    @Override
    BlockingQueue<Socket> queue() { return socketQueue; }
}
