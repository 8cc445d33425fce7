/*
 * Runs one endless loop that creates a bound socket per pass. paused starts true, so the loop
 * waits with no timeout until another thread clears paused and notifies this object. While only
 * the address list is empty or the notifier is blocked, it rechecks every 100 ms. After each
 * socket the loop sleeps for a pace taken from SocketManager4.active and the stun info, and any
 * exception ends just that pass.
 */
package app.socket;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.ConnectionNotifier;
import media.receiver.PacketReceiverThread;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;

// Binds UDP sockets on random local ports, hands each to one of the hub's
// receivers in turn and sends a probe to the next UDP server address.
public final class UdpSocketProviderThread extends Thread {
    /**
     * Supplies the workers array and is passed to sendProbe along with each new socket.
     */
    public final SocketManager4 hub;
    public boolean running = true;
    public boolean paused = true;
    public int slotIndex = 0;

    public UdpSocketProviderThread(SocketManager4 hub) {
        super("UdpSocketProvider");
        this.hub = hub;
        this.start();
    }

    @Override
    public final void run() {
        this.running = true;
        this.slotIndex = 0;
        do {
            if (!this.running) return;

            while ((this.paused || SIPProvider.udpAddresses.size() == 0) || ConnectionNotifier.isBlocked()) {
                synchronized (this) {
                    try {
                        // Rechecked under the lock, so a resume between the loop's test and here is not lost; the other
                        // conditions have no notify and are polled.
                        this.wait(this.paused ? 0 : 100);
                    } catch (InterruptedException interruptedException) {
                        interruptedException.printStackTrace();
                    }
                }
            }

            try {
                if (SIPProvider.udpAddresses.size() > 0) {
                    DatagramSocket datagramSocket = null;
                    while (datagramSocket == null) {
                        // Math.random()*50000+4000 lies in 4000 to 53999; the mask leaves that
                        // unchanged, the modulo folds 50000 to 53999 down to 0 to 3999, and the
                        // add lifts those to 4000 to 7999. Example: 52000 becomes 2000, then 6000.
                        // Ports fall in 4000 to 49999.
                        int mediaPort = (int) ((Math.random() * 50000.0) + 4000) & 0xffff;
                        mediaPort = mediaPort % 50000;
                        if (mediaPort < 4000) {
                            mediaPort += 4000;
                        }
                        try {
                            datagramSocket = new DatagramSocket(mediaPort);
                        } catch (SocketException socketException) {
                            // port already taken, pick another one
                        }
                    }

                    // slotIndex is incremented first, so the first socket goes to workers[1 %
                    // length] and address 1 % size. Example: with 3 workers and 2 addresses,
                    // passes go to worker 1 and address 1, then to worker 2 and address 0.
                    int index = ++this.slotIndex;
                    PacketReceiverThread[] array = this.hub.workers;
                    array[index % array.length].setSocket(datagramSocket);
                    SocketAddress hole = (SocketAddress) SIPProvider.udpAddresses.get(this.slotIndex % SIPProvider.udpAddresses.size());
                    SocketManager4.sendProbe(this.hub, datagramSocket, (InetSocketAddress) hole);
                    // Pace in milliseconds: when active and INCOMING_FRAME_PER_PACKET is above 5
                    // it is that value times 10 minus 50, so 8 gives 30; otherwise 900, and 200
                    // when not active.
                    if (SocketManager4.active) {
                        if (StunProvider.getStunInfo2().INCOMING_FRAME_PER_PACKET > 5) {
                            Thread.sleep(StunProvider.getStunInfo2().INCOMING_FRAME_PER_PACKET * 10 - 50);
                        } else {
                            Thread.sleep(900L);
                        }
                    } else {
                        Thread.sleep(200L);
                    }
                } else {
                    Thread.sleep(100L);
                }

            } catch (Exception exception) {
                exception.printStackTrace();
            }
        } while (true);
    }
}
