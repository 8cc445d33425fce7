package app.signalling;

import android.os.Process;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ConnectionNotifier;
import com.elvalio.itelmobiledialer.util.RandomSource;
import app.signalling.transport.TcpSocketManager;
import network.NetworkState;
import random.RandomUtil;
import logging.Logger2;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.Random;

public final class TcpPingThread extends Thread {
	 
	public SIPProvider provider;

	volatile public boolean running;
	 
	public TcpSocketManager connector;

	public Socket socket;

	public TcpPingThread(String name) {
		super(name);
	}

	public final void sendPing(Socket socket1) throws IOException {

		ByteArray headerArray = new ByteArray(1000);
		ByteArray ping_data = new ByteArray(1400);
		ping_data.append("PING2U=").append(provider.username).append("\r\n");

		ping_data.append("P=").append(provider.password).append("\r\n");
		ping_data.append("O=").append(provider.operatorCode).append("\r\n");
		ping_data.append("ANDROID").append("\r\n");

		ping_data.append("V=").append(SIPProvider.getVersion()).append("\r\n");
		if (!provider.imei.isEmpty()) {
			ping_data.append("IMEI=").append(provider.imei).append("\r\n");
		}

		if (StunProvider.getStunInfo2().useXorEncoding) {
			if (StunProvider.getStunInfo2().getHeaderLength() > 0) {
				int length = ping_data.length;
				byte[] temp = ping_data.arr;
				int index = ping_data.offset;
				int pkt_size = RandomUtil.randomPort(100, length);
				if (pkt_size < 1400) {
					for (int i = length; i < pkt_size; i++) {
						temp[i + index] = (byte) (RandomSource.nextRandom() & 0xff);
						length++;
					}
					ping_data.length = pkt_size;
				}

				headerArray.reset();
				for (int j = 0; j < StunProvider.getStunInfo2().getHeaderLength(); j++)
					headerArray.appendByte((RandomSource.nextRandom() % 135 + 1));
				ping_data.prepend(headerArray);
				length = ping_data.length;
				temp = ping_data.arr;
				index = ping_data.offset;
				for (int i = StunProvider.getStunInfo2().getHeaderLength(); i < length + StunProvider.getStunInfo2()
						.getHeaderLength(); i++) {
					temp[i + index] ^= temp[(i % StunProvider.getStunInfo2().getHeaderLength()) + index];
				}
			}
		}
		// for unencoded packets
		else if (StunProvider.getStunInfo2().getHeaderLength() > 0) {
			ping_data.length = ConnectionNotifier.encode(ping_data.arr, ping_data.offset, ping_data.length);
			ping_data.prepend(StunProvider.getStunInfo2().HEADER);
			// byte 3 of the header gets a random value from 0xB0 to 0xBE
			if (StunProvider.getStunInfo2().HEADER.getLength() > 3) {
				ping_data.arr[ping_data.offset + 3] = (byte) (new Random().nextInt(15) + 0xB0);
			}

			int pkt_size = RandomSource.nextRandom() % 100;
			int lengthUnencoded = ping_data.length;
			byte[] bt = ping_data.arr;
			int offset = ping_data.offset;
			int paddedLength = pkt_size + lengthUnencoded;
			if (paddedLength < 2000) {
				for (int i = lengthUnencoded; i < paddedLength; i++) {
					bt[i + offset] = (byte) (RandomSource.nextRandom() & 0xff);
				}
				ping_data.length = paddedLength;
			}
		}

		ByteArray payloadlen = new ByteArray(StunProvider.getStunInfo2().getHeaderLength() + 2);

		byte[] hi = SIPProvider.getHeaderBytes();
		if (StunProvider.getStunInfo2().getHeaderLength() > 0) {
			System.arraycopy(hi, 0, payloadlen.arr, 0,
					(hi.length > StunProvider.getStunInfo2().getHeaderLength() ? StunProvider.getStunInfo2().getHeaderLength()
							: hi.length));
			for (int i = hi.length; i < StunProvider.getStunInfo2().getHeaderLength(); i++)
				payloadlen.arr[i] = (byte) (RandomSource.nextRandom() & 0xff);
		}
		ping_data.length = ConnectionNotifier.encode(ping_data.arr, ping_data.offset, ping_data.length);
		

		payloadlen.arr[StunProvider.getStunInfo2().getHeaderLength()] = (byte) ((ping_data.length >> 8) & 0xff);
		payloadlen.arr[StunProvider.getStunInfo2().getHeaderLength()
				+ 1] = (byte) ((ping_data.length) & 0xff);
		payloadlen.length = StunProvider.getStunInfo2().getHeaderLength() + 2;

		ping_data.prepend(payloadlen);
		socket1.getOutputStream().write(ping_data.arr, ping_data.offset, ping_data.length);
		socket1.getOutputStream().flush();
	
		Logger2.debug("Ping sent to  %s", socket1);
	}

	@Override
	public final void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		final int up_lim = 2000;
		final ByteArray temp = new ByteArray(up_lim);

		while (SIPProvider.active) {
			if (!running)
				break;
			temp.reset();
			try {
				while (true) {
					if (NetworkState.type == 4) {
						if (!ConnectionNotifier.isBlocked())
							break;
					}
					synchronized (this) {
						Logger2.debug(" Socket closed.. going to wait");
						wait();
					}
				}

				socket = connector.createSocket(true);

				socket.setSoTimeout(90000);

				if (StunProvider.getStunInfo2().signallingReplySendingAddress.size() == 0) {
					sendPing(socket);
				}

				Logger2.debug(" Waiting to receive data from :  %s", socket);

				int index = 0;

				while ((StunProvider.getStunInfo2().getHeaderLength()) > index) {
					int read = socket.getInputStream().read(temp.arr,
							index, (StunProvider.getStunInfo2().getHeaderLength()) - index);
					index += read;
					if (read < 0) {
						throw new EOFException();
					}

				}
				new DataInputStream(socket.getInputStream()).readFully(temp.arr, 0, 2);
				final int payloadLength = ((temp.arr[0] & 0xff) << 8) | (temp.arr[1] & 0xff);

				// now receive the main payload data
				index = 0;
				temp.reset();
				while (payloadLength > index) {
					int read = socket.getInputStream().read(temp.arr, index, payloadLength - index);
					index += read;

					if (read < 0) {
						throw new EOFException();
					}
				}

				temp.length = payloadLength;

				// perform decoding
				temp.length = ConnectionNotifier.decode(temp.arr, temp.offset, payloadLength);

				if (StunProvider.getStunInfo2().getHeaderLength() > 0){
					this.provider.removeHeader(temp);
				}
				this.provider.processReceivedData(temp);

			} catch (Exception e) {
				e.printStackTrace();

			} finally {
				try {
					if (socket != null && (!socket.isClosed()))
						socket.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				
			}

		}

		Logger2.warn(" OUT OF WHILE ");
	}

}
