/*
 * Holds a UDP port, a buffer, a SIPProvider and a running flag that is volatile across threads.
 */
package network;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

public final class UdpReceiver {
    public final int port;
    public volatile boolean running;
    public byte[] buffer;
    public SIPProvider provider;

    public UdpReceiver(int port) { this.port = port; }
}
