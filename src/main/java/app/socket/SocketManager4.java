package app.socket;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.Socket;
import java.util.concurrent.BlockingQueue;

/** UDP/TCP media sockets for calls; SocketProviderThread2 mode 0 fills socketQueue (media workers join with the audio path). */
public final class SocketManager4 {
    public SIPProvider mSipProvider;
    public BlockingQueue<Socket> socketQueue;
}
