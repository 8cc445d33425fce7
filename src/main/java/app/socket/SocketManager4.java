package app.socket;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.Socket;
import java.util.concurrent.BlockingQueue;

/** Set once media arrives on a receiver; SocketProviderThread2 mode 0 fills socketQueue. The UDP media socket manager around it is issue 6/7's. */
public final class SocketManager4 {
    public static volatile boolean active;
    public SIPProvider mSipProvider;
    public BlockingQueue<Socket> socketQueue;
}
