package app.signalling;

import com.elvalio.itelmobiledialer.protocol.builder.ResumeWaiter;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import logging.Logger2;

import java.net.Socket;
import java.net.SocketTimeoutException;

public final class TcpReceiveThread2 extends Thread {
	 
	public Socket socket;
	public ResumeWaiter framedReader;
	public volatile boolean socketBroken;
	public volatile boolean running;
	public ConnectionSender socketRequester;
	public boolean socketReady;
	public int changeSource;
	public SIPProvider provider;

	public final void changeSocket(Socket socketNew, int transport) {
		synchronized (this) {
		
			Logger2.verbose("changeSocket called from :  %s", transport);
				if (socket != null && (!socket.isClosed())) {
					socketReady = false;
					try {
						socket.close();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					socket = null;
				}

				
				try {
					sleep(5);
				} catch (Exception e) {

				}
				
				socket = socketNew;


				changeSource = transport;
				socketBroken = false;
				synchronized (this) {
					notify();
				}
				
				socketReady = true;
					 
				Logger2.verbose("notified");
		}
	}

	@Override
	public final void run()  {
		final int up_lim = 2000;
		final ByteArray temp = new ByteArray(up_lim);

		try {
			sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		while (SIPProvider.active) {
			if (!running)
				break;
			temp.reset();
			try {
				synchronized (this) {
					if (socketBroken || socket == null || socket.isClosed()) {
						Logger2.debug(" Socket closed.. going to wait");
						wait();
					}
				}
				Logger2.debug(" Waiting to receive data");

				temp.reset();
				int readLength = temp.length = framedReader.readFrame(
						socket.getInputStream(), temp.arr, temp.offset);
							
				
				socketReady = true;
				
				if (StunProvider.getStunInfo2().getHeaderLength()>0) {
					provider.removeHeader(temp);
				}

				if (readLength > 0) {
					provider.processReceivedData(temp);
				}

			} catch (SocketTimeoutException timeout) {
				socketReady = true;

			} catch (ArrayIndexOutOfBoundsException aofbe) {
				socketBroken = true;
				socketReady = true;
			
			} catch (Exception ex) {
				ex.printStackTrace();
				socketBroken = true;
			
			}  finally {
				if (socketRequester != null && socketReady) {
					try {
						if (socket != null && (!socket.isClosed()))
							socket.close();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					
					Logger2.warn("Requesting to create new socket");
						socketRequester.requestNewSocket();
				}
			}
		}

		Logger2.warn(" OUT OF WHILE ");
	}

	public TcpReceiveThread2(String con_name)  {
		super(con_name);
	}
}
