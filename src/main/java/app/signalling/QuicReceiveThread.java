package app.signalling;

import com.elvalio.itelmobiledialer.protocol.builder.ConnectionWatchdog;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.RandomSource;
import logging.Logger2;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public final class QuicReceiveThread extends Thread {
	// Socket which consumes Packet
	public volatile DatagramSocket socket = null;
	public final SIPProvider provider;
	public final ConnectionWatchdog decoder;
	public volatile boolean waiting;
	public volatile boolean running;

	public QuicReceiveThread(SIPProvider provider) {
		super("SIPRecvThreadQUIC");
		this.provider = provider;
		socket = null;
		waiting = true;
		running = true;
		decoder = new ConnectionWatchdog();
		decoder.init();
	}

	// transport of the current socket
	public int socketIndex = -1;
	public final Object socketLock = new Object();

	public final void changeSocket(DatagramSocket newSocket, int newTransport) {
		if (socket != null) {
			try {
				socket.close();
			} catch (Exception e) {
			}
			socket = null;
		}

		try {
			sleep(5);// short pause before switching to the new socket
		} catch (Exception e) {
			e.printStackTrace();
		}

		socket = newSocket;
		socketIndex = newTransport;
		try {
			socket.setSoTimeout(30000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		waiting = false;
		synchronized (this) {
			notify();
		}
		synchronized (socketLock) {
			socketLock.notify();
		}
	}

	@Override
	public final void run() {

		int maxLength = 2000;
		final ByteArray temp = new ByteArray(maxLength);
		DatagramPacket sipPacket = new DatagramPacket(temp.arr, maxLength);

		while (SIPProvider.active) {
			if (!running)
				break;
			temp.reset();
			try {

				synchronized (this) {
					if (waiting || socket == null || socket.isClosed()) {
						wait();
					}
				}

				sipPacket.setLength(maxLength);
				socket.receive(sipPacket);
				temp.length = sipPacket.getLength();
				byte[] originalPacket = sipPacket.getData();

				Logger2.debug("Before decoding QUIC:  %s", RandomSource.toHex(sipPacket.getData(), sipPacket.getLength()));
				int decodedLen = decoder.decode(originalPacket, 0, sipPacket.getLength());
				sipPacket.setLength(decodedLen);
				Logger2.debug("After decoding QUIC:  %s", RandomSource.toHex(sipPacket.getData(), sipPacket.getLength()));

				temp.copy(sipPacket.getData());
				temp.length = sipPacket.getLength();
				provider.processReceivedPacket(temp, (InetSocketAddress) sipPacket.getSocketAddress());

			} catch (Exception e) {

			}

		}
	}
}
