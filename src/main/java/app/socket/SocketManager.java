package app.socket;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/** Call media over MQTT-style TCP connections (KeepAliveTimer mode 0 connects and sends CONNECT). */
public final class SocketManager extends TcpMediaManager {
    public final BlockingQueue<Socket> socketPool = new ArrayBlockingQueue<>(capacity());
    public final int socketCount = receivers.length;
    public final long[] timestamps = new long[socketCount];

    public SocketManager(SIPProvider provider) {
        super(provider);
        keepAliveTimer = new KeepAliveTimer(this);
    }

    @Override
    BlockingQueue<Socket> queue() { return socketPool; }
}
