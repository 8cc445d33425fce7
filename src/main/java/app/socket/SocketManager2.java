package app.socket;

import audio.MediaDataPlayer;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.ConnectionNotifier;
import com.elvalio.itelmobiledialer.util.DialerUtil;
import logging.Logger2;
import packet.PacketWriter;
import media.receiver.GenericReceiverThread;
import media.receiver.PtlsReceiverThread;
import media.receiver.RtmpReceiverThread;
import media.receiver.TlsReceiverThread;
import app.socket2.HandshakeSocket;
import app.socket2.PlainSocket;
import app.socket2.RtmpConnection;
import app.socket2.TlsSocket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.HashSet;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * socketType picks both the receiver thread class stored in receiverThreads and the connection
 * class held in packetQueue. 0 pairs PtlsReceiverThread with HandshakeSocket, 1 RtmpReceiverThread
 * with RtmpConnection, 2 GenericReceiverThread with PlainSocket, and 3 TlsReceiverThread with
 * TlsSocket. Every method casts by this pairing, so it must stay the same in all of them.
 */
public final class SocketManager2
{
	public final int socketType;
	public ArrayBlockingQueue packetQueue;
	/**
	 * Holds packets while no usable connection exists. It is cleared by resume, and each packet
	 * leaves it as it is sent on a ready connection.
	 */
	public final HashSet<DatagramPacket> pendingPackets = new HashSet<>(100);
	/**
	 * Every sendViaSocket call reuses this buffer, so one frame is built and written before the
	 * next starts. A frame must fit in 2000 bytes: packet length + 2, or + 6 plus padding. A
	 * larger frame throws and takes the failure path.
	 */
	public final byte[] rtpBuffer = new byte[2000];
	public SIPProvider sipProvider;
	public final MediaDataPlayer sessionCrypto;
	public long[] sendCounters;
	public Thread[] receiverThreads;
	public final KeepAliveTimer keepAliveTimer;
	public volatile boolean paused;
	public final int socketCount;
	public int packetSendingLimit;
	/**
	 * Counts rotations since the last resume and selects the receiver thread through a modulo.
	 */
	public volatile int sendBatchIndex;
	/**
	 * Counts packets sent on the current head connection. Each rotation and each stop reset it to
	 * 0.
	 */
	public volatile int sentCount;

	public SocketManager2(SIPProvider provider, int socketType) {
		this.socketType = socketType;
		this.sipProvider = null;
		this.packetQueue = null;
		this.sendCounters = null;
		this.receiverThreads = null;
		this.sipProvider = provider;
		byte minimumSocketCount = 4;
		// type 1 always uses the minimum socket count, the others take it from the configuration
		if (socketType == 1) {
			this.socketCount = minimumSocketCount;
		} else {
			// Clamped to 4..25: a configured 2 gives 4, 10 stays 10, 40 gives 25.
			int count = StunProvider.getStunInfo2().socialMediaSocketCount;
			if (count < minimumSocketCount) {
				count = minimumSocketCount;
			}

			if (count > 25) {
				count = 25;
			}
			this.socketCount = count;
		}

		this.packetSendingLimit = StunProvider.getStunInfo2().socialPacketSendingLimit;
		switch (socketType) {
		case 1:
			// ArrayBlockingQueue rejects a capacity below 1 with IllegalArgumentException, so
			// maxNumberOfTLSConnection must be at least 1.
			this.packetQueue = new ArrayBlockingQueue(StunProvider.getStunInfo2().maxNumberOfTLSConnection);
			this.sendCounters = new long[this.socketCount];
			this.receiverThreads = new RtmpReceiverThread[this.socketCount];
			this.sessionCrypto = MediaDataPlayer.getInstance(this.sipProvider);

			for(int i = 0; i < this.socketCount; ++i) {
				((RtmpReceiverThread[])this.receiverThreads)[i] = new RtmpReceiverThread(this.sipProvider, this.sessionCrypto, this.sipProvider.rtpPacketHandler);
				((RtmpReceiverThread[])this.receiverThreads)[i].start();
			}

			this.sendBatchIndex = 0;
			this.sentCount = 0;
			this.keepAliveTimer = new KeepAliveTimer(this, 0);
			break;
		case 2:
			this.packetQueue = new ArrayBlockingQueue(StunProvider.getStunInfo2().maxNumberOfTLSConnection);
			this.sendCounters = new long[this.socketCount];
			this.receiverThreads = new GenericReceiverThread[this.socketCount];
			this.sessionCrypto = MediaDataPlayer.getInstance(this.sipProvider);

			for(int i2 = 0; i2 < this.socketCount; ++i2) {
				// Each thread's name takes the next value of the shared static counter.
				GenericReceiverThread thread = new GenericReceiverThread("ReceiverThreadPTLS_" + ++GenericReceiverThread.threadCount);
				thread.connection = null;
				thread.channelId = -1;
				thread.connection = null;
				try {
					if (thread.connection != null) {
						thread.connection.setTimeout(60000);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				thread.provider = this.sipProvider;
				thread.session = this.sessionCrypto;
				thread.packetSink = this.sipProvider.rtpPacketHandler;
				thread.running = true;
				thread.waiting = true;
				((GenericReceiverThread[])this.receiverThreads)[i2] = thread;
				((GenericReceiverThread[])this.receiverThreads)[i2].start();
			}

			this.sendBatchIndex = 0;
			this.sentCount = 0;
			this.keepAliveTimer = new KeepAliveTimer(this, (Object) null);
			break;
		case 3:
			this.packetQueue = new ArrayBlockingQueue(StunProvider.getStunInfo2().maxNumberOfTLSConnection);
			this.sendCounters = new long[this.socketCount];
			this.receiverThreads = new TlsReceiverThread[this.socketCount];
			this.sessionCrypto = MediaDataPlayer.getInstance(this.sipProvider);

			for(int i1 = 0; i1 < this.socketCount; ++i1) {
				((TlsReceiverThread[])this.receiverThreads)[i1] = new TlsReceiverThread(this.sipProvider, this.sessionCrypto, this.sipProvider.rtpPacketHandler);
				((TlsReceiverThread[])this.receiverThreads)[i1].start();
			}

			this.sendBatchIndex = 0;
			this.sentCount = 0;
			this.keepAliveTimer = new KeepAliveTimer(this, null);
			break;
		default:
			this.packetQueue = new ArrayBlockingQueue(StunProvider.getStunInfo2().maxNumberOfTLSConnection);
			this.sendCounters = new long[this.socketCount];
			this.receiverThreads = new PtlsReceiverThread[this.socketCount];
			this.sessionCrypto = MediaDataPlayer.getInstance(this.sipProvider);

			for(int i3 = 0; i3 < this.socketCount; ++i3) {
				((PtlsReceiverThread[])this.receiverThreads)[i3] = new PtlsReceiverThread(this.sipProvider, this.sessionCrypto, this.sipProvider.rtpPacketHandler);
				((PtlsReceiverThread[])this.receiverThreads)[i3].start();
			}

			this.sendBatchIndex = 0;
			this.sentCount = 0;
			this.keepAliveTimer = new KeepAliveTimer(this);
		}

		// A new manager starts paused; isPaused reports false only after resume().
		this.paused = true;
	}

	public final void routeToUdpSender(RtmpConnection key, int groupId) {
		// Routing is skipped only when relay addresses exist and a tunnel id is set at the same
		// time.
		if (SIPProvider.mediaRelayAddresses.size() == 0 || this.sipProvider.mediaTunnelId == -1) {
			// Example with 4 sockets: batch indexes 0 to 7 map to threads 0, 1, 2, 3, 0, 1, 2, 3.
			// A channelId of -1, set by stop, shutdown and resume, differs from every batch index,
			// so the next route call rebinds that thread.
			int assignmentIndex = groupId % this.socketCount;
			// && binds before ||. The thread is rebound in two cases: it is waiting and bypass
			// mode is 0, or 1 with nothing sent yet; or it holds a channel other than groupId and
			// the connection's socket is open. Only the second case checks the socket. The cast
			// holds only for socketType 1.
			if (((RtmpReceiverThread[])this.receiverThreads)[assignmentIndex] != null && key != null && ((StunProvider.getStunInfo2().enableSocialBypass == 0 || StunProvider.getStunInfo2().enableSocialBypass == 1 && this.sentCount == 0) && ((RtmpReceiverThread[])this.receiverThreads)[assignmentIndex].waiting || ((RtmpReceiverThread[])this.receiverThreads)[assignmentIndex].channelId != groupId && !key.socket.isClosed())) {
				try {
					((RtmpReceiverThread[])this.receiverThreads)[assignmentIndex].waiting = true;
					((RtmpReceiverThread[])this.receiverThreads)[assignmentIndex].interrupt();
					((RtmpReceiverThread[])this.receiverThreads)[assignmentIndex].setConnection(key, groupId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	}

	public final void routeToTcpSender(PlainSocket key, int clientId) {
		if (SIPProvider.mediaRelayAddresses.size() == 0 || this.sipProvider.mediaTunnelId == -1) {
			int assignmentIndex = clientId % this.socketCount;
			if (((GenericReceiverThread[])this.receiverThreads)[assignmentIndex] != null && key != null && ((StunProvider.getStunInfo2().enableSocialBypass == 0 || StunProvider.getStunInfo2().enableSocialBypass == 1 && this.sentCount == 0) && ((GenericReceiverThread[])this.receiverThreads)[assignmentIndex].waiting || ((GenericReceiverThread[])this.receiverThreads)[assignmentIndex].channelId != clientId && !key.socket.isClosed())) {
				try {
					((GenericReceiverThread[])this.receiverThreads)[assignmentIndex].waiting = true;
					((GenericReceiverThread[])this.receiverThreads)[assignmentIndex].interrupt();
					((GenericReceiverThread[])this.receiverThreads)[assignmentIndex].setConnection(key, clientId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	}

	public final void routeToTlsSender(HandshakeSocket key, int groupId) {
		if (SIPProvider.mediaRelayAddresses.size() == 0 || this.sipProvider.mediaTunnelId == -1) {
			int assignmentIndex = groupId % this.socketCount;
			if (((PtlsReceiverThread[])this.receiverThreads)[assignmentIndex] != null && key != null && ((StunProvider.getStunInfo2().enableSocialBypass == 0 || StunProvider.getStunInfo2().enableSocialBypass == 1 && this.sentCount == 0) && ((PtlsReceiverThread[])this.receiverThreads)[assignmentIndex].paused || ((PtlsReceiverThread[])this.receiverThreads)[assignmentIndex].payloadType != groupId && !key.socket.isClosed())) {
				try {
					((PtlsReceiverThread[])this.receiverThreads)[assignmentIndex].paused = true;
					((PtlsReceiverThread[])this.receiverThreads)[assignmentIndex].interrupt();
					((PtlsReceiverThread[])this.receiverThreads)[assignmentIndex].switchTransport(key, groupId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	}

	public final void routeToSocketSender(TlsSocket key, int groupId) {
		if (SIPProvider.mediaRelayAddresses.size() == 0 || this.sipProvider.mediaTunnelId == -1) {
			int assignmentIndex = groupId % this.socketCount;
			if (((TlsReceiverThread[])this.receiverThreads)[assignmentIndex] != null && key != null && ((StunProvider.getStunInfo2().enableSocialBypass == 0 || StunProvider.getStunInfo2().enableSocialBypass == 1 && this.sentCount == 0) && ((TlsReceiverThread[])this.receiverThreads)[assignmentIndex].waiting || ((TlsReceiverThread[])this.receiverThreads)[assignmentIndex].channelId != groupId && !key.socket.isClosed())) {
				// A finished Thread cannot be started again, so a dead receiver is replaced with a
				// new object.
				try {
					// a dead receiver thread is replaced by a fresh one before taking the connection
					if (((TlsReceiverThread[])this.receiverThreads)[assignmentIndex].isAlive()) {
						((TlsReceiverThread[])this.receiverThreads)[assignmentIndex].waiting = true;
						((TlsReceiverThread[])this.receiverThreads)[assignmentIndex].interrupt();
					} else {
						((TlsReceiverThread[])this.receiverThreads)[assignmentIndex] = new TlsReceiverThread(this.sipProvider, this.sessionCrypto, this.sipProvider.rtpPacketHandler);
						((TlsReceiverThread[])this.receiverThreads)[assignmentIndex].start();
					}

					((TlsReceiverThread[])this.receiverThreads)[assignmentIndex].setConnection(key, groupId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	}

	public final void shutdown() {
		switch (this.socketType) {
		case 0:
			this.paused = true;

			for(int i = 0; i < this.socketCount; ++i) {
				// Each thread is marked, interrupted and unbound with -1 before the queued
				// connections are closed.
				if (((PtlsReceiverThread[])this.receiverThreads)[i] != null) {
					((PtlsReceiverThread[])this.receiverThreads)[i].paused = true;
					((PtlsReceiverThread[])this.receiverThreads)[i].interrupt();
					((PtlsReceiverThread[])this.receiverThreads)[i].payloadType = -1;
				}
			}

			// A failed close is logged and the loop goes on, so one bad connection does not keep
			// the rest open. The queue is cleared afterwards either way.
			for (Object socket : this.packetQueue) {
				if (socket != null) {
					try {
						((HandshakeSocket)socket).close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			this.packetQueue.clear();
			this.keepAliveTimer.shutdown();
			break;
		case 1:
			this.paused = true;

			for(int i = 0; i < this.socketCount; ++i) {
				if (((RtmpReceiverThread[])this.receiverThreads)[i] != null) {
					((RtmpReceiverThread[])this.receiverThreads)[i].waiting = true;
					((RtmpReceiverThread[])this.receiverThreads)[i].interrupt();
					((RtmpReceiverThread[])this.receiverThreads)[i].channelId = -1;
				}
			}

			for (Object socket : this.packetQueue) {
				if (socket != null) {
					try {
						((RtmpConnection)socket).close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			this.packetQueue.clear();
			this.keepAliveTimer.shutdown();
			break;
		case 2:
			this.paused = true;

			for(int i = 0; i < this.socketCount; ++i) {
				if (((GenericReceiverThread[])this.receiverThreads)[i] != null) {
					((GenericReceiverThread[])this.receiverThreads)[i].waiting = true;
					((GenericReceiverThread[])this.receiverThreads)[i].interrupt();
					((GenericReceiverThread[])this.receiverThreads)[i].channelId = -1;
				}
			}

			for (Object socket : this.packetQueue) {
				if (socket != null) {
					try {
						((PlainSocket)socket).close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			this.packetQueue.clear();
			this.keepAliveTimer.shutdown();
			break;
		default:
			this.paused = true;

			for(int i = 0; i < this.socketCount; ++i) {
				if (((TlsReceiverThread[])this.receiverThreads)[i] != null) {
					((TlsReceiverThread[])this.receiverThreads)[i].waiting = true;
					((TlsReceiverThread[])this.receiverThreads)[i].interrupt();
					((TlsReceiverThread[])this.receiverThreads)[i].channelId = -1;
				}
			}

			for (Object socket : this.packetQueue) {
				if (socket != null) {
					try {
						((TlsSocket)socket).close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			this.packetQueue.clear();
			this.keepAliveTimer.shutdown();
		}

	}

	/**
	 * The copy refers to the same byte array as key, from offset 0 for key.getLength() bytes. Each
	 * copy is a new object, and DatagramPacket compares by identity, so the HashSet never merges
	 * two copies.
	 */
	public final DatagramPacket copyPacket(DatagramPacket key) {
		switch (this.socketType) {
		case 0:
			return new DatagramPacket(key.getData(), key.getLength());
		case 1:
			return new DatagramPacket(key.getData(), key.getLength());
		case 2:
			return new DatagramPacket(key.getData(), key.getLength());
		default:
			return new DatagramPacket(key.getData(), key.getLength());
		}
	}

	public final boolean isPaused() {
		switch (this.socketType) {
		case 0:
			return this.paused;
		case 1:
			return this.paused;
		case 2:
			return this.paused;
		default:
			return this.paused;
		}
	}

	/**
	 * Same steps as shutdown, except that the keep-alive timer is only paused and sentCount goes
	 * back to 0. resume lifts the pause with unblock().
	 */
	public final void stop() {
		switch (this.socketType) {
		case 0:
			this.paused = true;
			this.sentCount = 0;
			this.keepAliveTimer.markReady();

			for(int i = 0; i < this.socketCount; ++i) {
				if (((PtlsReceiverThread[])this.receiverThreads)[i] != null) {
					((PtlsReceiverThread[])this.receiverThreads)[i].paused = true;
					((PtlsReceiverThread[])this.receiverThreads)[i].interrupt();
					((PtlsReceiverThread[])this.receiverThreads)[i].payloadType = -1;
				}
			}

			for (Object socket : this.packetQueue) {
				if (socket != null) {
					try {
						((HandshakeSocket)socket).close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			this.packetQueue.clear();
			break;
		case 1:
			this.paused = true;
			this.sentCount = 0;
			this.keepAliveTimer.markReady();

			for(int i = 0; i < this.socketCount; ++i) {
				if (((RtmpReceiverThread[])this.receiverThreads)[i] != null) {
					((RtmpReceiverThread[])this.receiverThreads)[i].waiting = true;
					((RtmpReceiverThread[])this.receiverThreads)[i].interrupt();
					((RtmpReceiverThread[])this.receiverThreads)[i].channelId = -1;
				}
			}

			for (Object socket : this.packetQueue) {
				if (socket != null) {
					try {
						((RtmpConnection)socket).close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			this.packetQueue.clear();
			break;
		case 2:
			this.paused = true;
			this.sentCount = 0;
			this.keepAliveTimer.markReady();

			for(int i = 0; i < this.socketCount; ++i) {
				if (((GenericReceiverThread[])this.receiverThreads)[i] != null) {
					((GenericReceiverThread[])this.receiverThreads)[i].waiting = true;
					((GenericReceiverThread[])this.receiverThreads)[i].interrupt();
					((GenericReceiverThread[])this.receiverThreads)[i].channelId = -1;
				}
			}

			for (Object socket : this.packetQueue) {
				if (socket != null) {
					try {
						((PlainSocket)socket).close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			this.packetQueue.clear();
			break;
		default:
			this.paused = true;
			this.sentCount = 0;
			this.keepAliveTimer.markReady();

			for(int i = 0; i < this.socketCount; ++i) {
				if (((TlsReceiverThread[])this.receiverThreads)[i] != null) {
					((TlsReceiverThread[])this.receiverThreads)[i].waiting = true;
					((TlsReceiverThread[])this.receiverThreads)[i].interrupt();
					((TlsReceiverThread[])this.receiverThreads)[i].channelId = -1;
				}
			}

			for (Object socket : this.packetQueue) {
				if (socket != null) {
					try {
						((TlsSocket)socket).close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			this.packetQueue.clear();
		}

	}

	/**
	 * Anything buffered while stopped is dropped. Batching restarts at index 0 and the sending
	 * limit is reread. Every thread is unbound, so the first route call rebinds thread 0.
	 * sentCount is left as it is.
	 */
	public final void resume() {
		switch (this.socketType) {
		case 0:
			this.paused = false;
			this.pendingPackets.clear();
			this.sendBatchIndex = 0;
			this.packetSendingLimit = StunProvider.getStunInfo2().socialPacketSendingLimit;
			this.keepAliveTimer.unblock();

			for(int i = 0; i < this.socketCount; ++i) {
				if (((PtlsReceiverThread[])this.receiverThreads)[i] != null) {
					((PtlsReceiverThread[])this.receiverThreads)[i].payloadType = -1;
				}
			}

			Logger2.info("SocketManager resume time:  %s", System.currentTimeMillis());
			break;
		case 1:
			this.paused = false;
			this.pendingPackets.clear();
			this.sendBatchIndex = 0;
			this.packetSendingLimit = StunProvider.getStunInfo2().socialPacketSendingLimit;
			this.keepAliveTimer.unblock();

			for(int i = 0; i < this.socketCount; ++i) {
				if (((RtmpReceiverThread[])this.receiverThreads)[i] != null) {
					((RtmpReceiverThread[])this.receiverThreads)[i].channelId = -1;
				}
			}

			Logger2.info("SocketManager resume time:  %s", System.currentTimeMillis());
			break;
		case 2:
			this.paused = false;
			this.pendingPackets.clear();
			this.sendBatchIndex = 0;
			this.packetSendingLimit = StunProvider.getStunInfo2().socialPacketSendingLimit;
			this.keepAliveTimer.unblock();

			for(int i = 0; i < this.socketCount; ++i) {
				if (((GenericReceiverThread[])this.receiverThreads)[i] != null) {
					((GenericReceiverThread[])this.receiverThreads)[i].channelId = -1;
				}
			}

			Logger2.info("SocketManager resume time:  %s", System.currentTimeMillis());
			break;
		default:
			this.paused = false;
			this.pendingPackets.clear();
			this.sendBatchIndex = 0;
			this.packetSendingLimit = StunProvider.getStunInfo2().socialPacketSendingLimit;
			this.keepAliveTimer.unblock();

			for(int i = 0; i < this.socketCount; ++i) {
				if (((TlsReceiverThread[])this.receiverThreads)[i] != null) {
					((TlsReceiverThread[])this.receiverThreads)[i].channelId = -1;
				}
			}

			Logger2.info("SocketManager resume time:  %s", System.currentTimeMillis());
		}

	}

	public final void sendPacket(DatagramPacket key) throws IOException {
		switch (this.socketType) {
		case 0:
			// Nothing is sent, buffered or routed unless social bypass addresses exist.
			if (SIPProvider.socialBypassMediaAddress.size() != 0) {
				// The queue head carries the traffic, and the route call binds it to thread
				// sendBatchIndex % socketCount before anything is sent. Until the head is ready,
				// packets wait in pendingPackets and the keep-alive timer is resumed. A closed
				// head is removed and the packet kept for a later call.
				HandshakeSocket qData = (HandshakeSocket)this.packetQueue.peek();
				this.routeToTlsSender(qData, this.sendBatchIndex);
				if (qData != null) {
					if (!qData.ready) {
						this.keepAliveTimer.wakeUp();
						this.pendingPackets.add(this.copyPacket(key));
						return;
					}

					if (qData.socket.isClosed()) {
						this.packetQueue.remove(qData);
						this.pendingPackets.add(this.copyPacket(key));
						return;
					}

					// Buffered packets go out before the current one, in HashSet iteration order,
					// which is not arrival order.
					if (this.pendingPackets.size() > 0) {
						DatagramPacket[] remainingPackets = this.pendingPackets.toArray(new DatagramPacket[0]);

						for (DatagramPacket packet : remainingPackets) {
							this.pendingPackets.remove(packet);
							try {
								this.sendViaTls(qData, packet);
							} catch (Exception e) {
								// sendViaTls keeps the failed packet; the current one is kept too
								this.pendingPackets.add(this.copyPacket(key));
								throw e;
							}
							// after every packetSendingLimit packets switch to the next queued connection
							if (this.sentCount > 0 && this.sentCount % this.packetSendingLimit == 0) {
								this.sentCount = 0;
								this.keepAliveTimer.wakeUp();
								++this.sendBatchIndex;
								if (qData != null) {
									this.packetQueue.remove(qData);
								}

								qData = (HandshakeSocket)this.packetQueue.peek();
								this.routeToTlsSender(qData, this.sendBatchIndex);
								if (qData != null) {
									if (!qData.ready) {
										this.keepAliveTimer.wakeUp();
										this.pendingPackets.add(this.copyPacket(key));
										return;
									}

									if (qData.socket.isClosed()) {
										this.packetQueue.remove(qData);
										this.pendingPackets.add(this.copyPacket(key));
										return;
									}
								} else {
									this.pendingPackets.add(this.copyPacket(key));
									return;
								}
							}
						}
					}

					this.sendViaTls(qData, key);
				} else {
					// With an empty queue the packet is dropped, not buffered; only the timer is
					// resumed.
					this.keepAliveTimer.wakeUp();
				}

				// The rotation check runs again after this call's packet. With a limit of 50, the
				// 50th counted packet resets sentCount to 0 and removes the used connection from
				// the queue head. It also advances sendBatchIndex, so the next call routes to the
				// next receiver thread. The modulo is reached only when sentCount > 0, and
				// sentCount grows only while packetSendingLimit is above 0.
				if (this.sentCount > 0 && this.sentCount % this.packetSendingLimit == 0) {
					this.sentCount = 0;
					this.keepAliveTimer.wakeUp();
					++this.sendBatchIndex;
					if (qData != null) {
						this.packetQueue.remove(qData);
					}
				}
			}
			break;
		case 1:
			if (SIPProvider.socialBypassMediaAddress.size() != 0) {
				RtmpConnection qData = (RtmpConnection)this.packetQueue.peek();
				this.routeToUdpSender(qData, this.sendBatchIndex);
				if (qData != null) {
					if (!qData.connected) {
						this.keepAliveTimer.wakeUp();
						this.pendingPackets.add(this.copyPacket(key));
						return;
					}

					if (qData.socket.isClosed()) {
						this.packetQueue.remove(qData);
						this.pendingPackets.add(this.copyPacket(key));
						return;
					}

					if (this.pendingPackets.size() > 0) {
						DatagramPacket[] remainingPackets = this.pendingPackets.toArray(new DatagramPacket[0]);

						for (DatagramPacket packet : remainingPackets) {
							this.pendingPackets.remove(packet);
							this.sendViaUdp(qData, packet);
							if (this.sentCount > 0 && this.sentCount % this.packetSendingLimit == 0) {
								this.sentCount = 0;
								this.keepAliveTimer.wakeUp();
								++this.sendBatchIndex;
								if (qData != null) {
									this.packetQueue.remove(qData);
								}

								qData = (RtmpConnection)this.packetQueue.peek();
								this.routeToUdpSender(qData, this.sendBatchIndex);
								if (qData != null) {
									if (!qData.connected) {
										this.keepAliveTimer.wakeUp();
										this.pendingPackets.add(this.copyPacket(key));
										return;
									}

									if (qData.socket.isClosed()) {
										this.packetQueue.remove(qData);
										this.pendingPackets.add(this.copyPacket(key));
										return;
									}
								} else {
									this.pendingPackets.add(this.copyPacket(key));
									return;
								}
							}
						}
					}

					this.sendViaUdp(qData, key);
				} else {
					this.keepAliveTimer.wakeUp();
				}

				if (this.sentCount > 0 && this.sentCount % this.packetSendingLimit == 0) {
					this.sentCount = 0;
					this.keepAliveTimer.wakeUp();
					++this.sendBatchIndex;
					if (qData != null) {
						this.packetQueue.remove(qData);
					}
				}
			}
			break;
		case 2:
			if (SIPProvider.socialBypassMediaAddress.size() != 0) {
				PlainSocket sData = (PlainSocket)this.packetQueue.peek();
				this.routeToTcpSender(sData, this.sendBatchIndex);
				if (sData != null) {
					if (!sData.ready) {
						this.keepAliveTimer.wakeUp();
						this.pendingPackets.add(this.copyPacket(key));
						return;
					}

					if (sData.socket.isClosed()) {
						this.packetQueue.remove(sData);
						this.pendingPackets.add(this.copyPacket(key));
						return;
					}

					if (this.pendingPackets.size() > 0) {
						DatagramPacket[] remainingPackets = this.pendingPackets.toArray(new DatagramPacket[0]);

						for (DatagramPacket packet : remainingPackets) {
							this.pendingPackets.remove(packet);
							this.sendViaTcp(sData, packet);
							if (this.sentCount > 0 && this.sentCount % this.packetSendingLimit == 0) {
								this.sentCount = 0;
								this.keepAliveTimer.wakeUp();
								++this.sendBatchIndex;
								if (sData != null) {
									this.packetQueue.remove(sData);
								}

								sData = (PlainSocket)this.packetQueue.peek();
								this.routeToTcpSender(sData, this.sendBatchIndex);
								if (sData != null) {
									if (!sData.ready) {
										this.keepAliveTimer.wakeUp();
										this.pendingPackets.add(this.copyPacket(key));
										return;
									}

									if (sData.socket.isClosed()) {
										this.packetQueue.remove(sData);
										this.pendingPackets.add(this.copyPacket(key));
										return;
									}
								} else {
									this.pendingPackets.add(this.copyPacket(key));
									return;
								}
							}
						}
					}

					this.sendViaTcp(sData, key);
				} else {
					this.keepAliveTimer.wakeUp();
				}

				if (this.sentCount > 0 && this.sentCount % this.packetSendingLimit == 0) {
					this.sentCount = 0;
					this.keepAliveTimer.wakeUp();
					++this.sendBatchIndex;
					if (sData != null) {
						this.packetQueue.remove(sData);
					}
				}
			} else {
				Logger2.debug("socialBypassMediaAddress is empty");
			}
			break;
		default:
			if (SIPProvider.socialBypassMediaAddress.size() != 0) {
				TlsSocket tData = (TlsSocket)this.packetQueue.peek();
				this.routeToSocketSender(tData, this.sendBatchIndex);
				if (tData != null) {
					// This connection type has no readiness flag, so only a closed socket holds
					// packets back.
					if (tData.socket.isClosed()) {
						this.packetQueue.remove(tData);
						this.pendingPackets.add(this.copyPacket(key));
						return;
					}

					if (this.pendingPackets.size() > 0) {
						DatagramPacket[] remainingPackets = this.pendingPackets.toArray(new DatagramPacket[0]);

						for (DatagramPacket packet : remainingPackets) {
							this.pendingPackets.remove(packet);
							this.sendViaSocket(tData, packet);
							if (this.sentCount > 0 && this.sentCount % this.packetSendingLimit == 0) {
								this.sentCount = 0;
								this.keepAliveTimer.wakeUp();
								++this.sendBatchIndex;
								if (tData != null) {
									this.packetQueue.remove(tData);
								}

								tData = (TlsSocket)this.packetQueue.peek();
								this.routeToSocketSender(tData, this.sendBatchIndex);
								if (tData == null || tData.socket.isClosed()) {
									this.packetQueue.remove(tData);
									this.pendingPackets.add(this.copyPacket(key));
									return;
								}
							}
						}
					}

					this.sendViaSocket(tData, key);
				} else {
					this.keepAliveTimer.wakeUp();
				}

				if (this.sentCount > 0 && this.sentCount % this.packetSendingLimit == 0) {
					this.sentCount = 0;
					this.keepAliveTimer.wakeUp();
					++this.sendBatchIndex;
					if (tData != null) {
						this.packetQueue.remove(tData);
					}
				}
			}
		}

	}

	public final void sendViaUdp(RtmpConnection packetSender, DatagramPacket packet) throws IOException {
		try {
			int numberOfRandomBytes = 0;
			if (StunProvider.getStunInfo2().dialerMaxRandomLength > StunProvider.getStunInfo2().dialerMinRandomLength) {
				// Padding length example with min 4, max 10 and a nonnegative random value r: 4 +
				// r % 6 gives 4 to 9, so max itself is never chosen. When max is not above min,
				// exactly min bytes are used.
				numberOfRandomBytes = StunProvider.getStunInfo2().dialerMinRandomLength + DialerUtil.nextRandom() % (StunProvider.getStunInfo2().dialerMaxRandomLength - StunProvider.getStunInfo2().dialerMinRandomLength);
			} else {
				numberOfRandomBytes = StunProvider.getStunInfo2().dialerMinRandomLength;
			}

			if (this.sipProvider.mediaTunnelId == -1) {
				packetSender.writePacket(packet.getData(), packet.getOffset(), packet.getLength());
			} else {
				packetSender.writeMediaPacket(packet.getData(), packet.getOffset(), packet.getLength(), this.sipProvider.mediaTunnelId, numberOfRandomBytes);
			}

			// sentCount drives rotation in sendPacket. It grows only in bypass mode 1 with a
			// positive limit and more than one bypass address; otherwise the head connection is
			// never rotated out.
			if (StunProvider.getStunInfo2().enableSocialBypass == 1 && this.packetSendingLimit > 0 && SIPProvider.socialBypassMediaAddress.size() > 1) {
				++this.sentCount;
			}
		} catch (Exception e) {
			// On any failure the queue head is removed; when called from sendPacket, that is the
			// connection peeked and passed in. The timer is resumed, a copy of the packet is
			// buffered, and the exception is rethrown to sendPacket's caller.
			try {
				this.packetQueue.remove();
			} catch (Exception e2) {
				e2.printStackTrace();
			}

			this.keepAliveTimer.wakeUp();
			this.pendingPackets.add(this.copyPacket(packet));
			throw e;
		}
	}

	public final void sendViaTcp(PlainSocket packetSender, DatagramPacket packet) throws IOException {
		// While sending is suspended the packet is dropped without being counted, buffered or
		// reported.
		if (!ConnectionNotifier.isBlocked()) {
			try {
				int numberOfRandomBytes = 0;
				if (StunProvider.getStunInfo2().dialerMaxRandomLength > StunProvider.getStunInfo2().dialerMinRandomLength) {
					numberOfRandomBytes = StunProvider.getStunInfo2().dialerMinRandomLength + DialerUtil.nextRandom() % (StunProvider.getStunInfo2().dialerMaxRandomLength - StunProvider.getStunInfo2().dialerMinRandomLength);
				} else {
					numberOfRandomBytes = StunProvider.getStunInfo2().dialerMinRandomLength;
				}

				if (this.sipProvider.mediaTunnelId == -1) {
					packetSender.send(packet.getData(), packet.getOffset(), packet.getLength());
				} else {
					PacketWriter.writeMediaPacket(packet.getData(), packet.getOffset(), packet.getLength(), packetSender.socket.getOutputStream(), this.sipProvider.mediaTunnelId, numberOfRandomBytes);
				}

				if (StunProvider.getStunInfo2().enableSocialBypass == 1 && this.packetSendingLimit > 0 && SIPProvider.socialBypassMediaAddress.size() > 1) {
					++this.sentCount;
				}
			} catch (Exception e) {
				try {
					this.packetQueue.remove();
				} catch (Exception e2) {
					e2.printStackTrace();
				}

				this.keepAliveTimer.wakeUp();
				this.pendingPackets.add(this.copyPacket(packet));
				throw e;
			}
		}
	}

	public final void sendViaTls(HandshakeSocket packetSender, DatagramPacket packet) throws IOException {
		try {
			int numberOfRandomBytes = 0;
			if (StunProvider.getStunInfo2().dialerMaxRandomLength > StunProvider.getStunInfo2().dialerMinRandomLength) {
				numberOfRandomBytes = StunProvider.getStunInfo2().dialerMinRandomLength + DialerUtil.nextRandom() % (StunProvider.getStunInfo2().dialerMaxRandomLength - StunProvider.getStunInfo2().dialerMinRandomLength);
			} else {
				numberOfRandomBytes = StunProvider.getStunInfo2().dialerMinRandomLength;
			}

			if (this.sipProvider.mediaTunnelId == -1) {
				packetSender.send(packet.getData(), packet.getOffset(), packet.getLength());
			} else {
				PacketWriter.writeMediaPacket(packet.getData(), packet.getOffset(), packet.getLength(), packetSender.socket.getOutputStream(), this.sipProvider.mediaTunnelId, numberOfRandomBytes);
			}

			if (StunProvider.getStunInfo2().enableSocialBypass == 1 && this.packetSendingLimit > 0 && SIPProvider.socialBypassMediaAddress.size() > 1) {
				++this.sentCount;
			}
		} catch (Exception e) {
			try {
				this.packetQueue.remove();
			} catch (Exception e2) {
				e2.printStackTrace();
			}

			this.keepAliveTimer.wakeUp();
			this.pendingPackets.add(this.copyPacket(packet));
			throw e;
		}
	}

	public final void sendViaSocket(TlsSocket packetSender, DatagramPacket packet) throws IOException {
		try {
			// frame: RTP header, 2-byte length, [2-byte tunnel id, 2-byte padding length,] payload, [random padding]
			byte[] sourceArray = SIPProvider.getRtpHeaderTemplate();
			int rightWriteBufferIndex;
			// The first getRtpHeaderLength() bytes of the packet are never sent. The header
			// template takes their place, cut to that length, or filled out with random bytes when
			// the template is shorter. With a header length of 0 the two length bytes start the
			// frame.
			if (StunProvider.getStunInfo2().getRtpHeaderLength() > 0) {
				System.arraycopy(sourceArray, 0, this.rtpBuffer, 0, sourceArray.length > StunProvider.getStunInfo2().getRtpHeaderLength() ? StunProvider.getStunInfo2().getRtpHeaderLength() : sourceArray.length);

				for(rightWriteBufferIndex = sourceArray.length; rightWriteBufferIndex < StunProvider.getStunInfo2().getRtpHeaderLength(); ++rightWriteBufferIndex) {
					this.rtpBuffer[rightWriteBufferIndex] = (byte)(DialerUtil.nextRandom() & 255);
				}
			}

			if (this.sipProvider.mediaTunnelId == -1) {
				// Untunnelled example with a header length of 12 and a 172-byte packet: the
				// payload is 160 bytes, the length field holds 0x00A0, and 12 + 2 + 160 = 174 =
				// 172 + 2 bytes are written.
				rightWriteBufferIndex = packet.getLength() - StunProvider.getStunInfo2().getRtpHeaderLength();
				this.rtpBuffer[StunProvider.getStunInfo2().getRtpHeaderLength()] = (byte)(rightWriteBufferIndex >> 8 & 255);
				this.rtpBuffer[StunProvider.getStunInfo2().getRtpHeaderLength() + 1] = (byte)(rightWriteBufferIndex & 255);
				// The payload is read from index getRtpHeaderLength() of the data array, not from
				// packet.getOffset(), so packets handed here must start at index 0 of their array.
				System.arraycopy(packet.getData(), StunProvider.getStunInfo2().getRtpHeaderLength(), this.rtpBuffer, 2 + StunProvider.getStunInfo2().getRtpHeaderLength(), rightWriteBufferIndex);
				rightWriteBufferIndex = packet.getLength() + 2;
			} else {
				int numberOfRandomBytes = 0;
				if (StunProvider.getStunInfo2().dialerMaxRandomLength > StunProvider.getStunInfo2().dialerMinRandomLength) {
					numberOfRandomBytes = StunProvider.getStunInfo2().dialerMinRandomLength + DialerUtil.nextRandom() % (StunProvider.getStunInfo2().dialerMaxRandomLength - StunProvider.getStunInfo2().dialerMinRandomLength);
				} else {
					numberOfRandomBytes = StunProvider.getStunInfo2().dialerMinRandomLength;
				}

				// Tunnelled example with a header length of 12, a 172-byte packet and 8 padding
				// bytes: the payload is 160 bytes and the length field holds 160 + 4 + 8 = 172.
				// Then come the tunnel id, the padding count 8, the payload and 8 random bytes.
				// That writes 12 + 6 + 160 + 8 = 186 = 172 + 6 + 8 bytes.
				rightWriteBufferIndex = packet.getLength() - StunProvider.getStunInfo2().getRtpHeaderLength();
				this.rtpBuffer[StunProvider.getStunInfo2().getRtpHeaderLength()] = (byte)((rightWriteBufferIndex + 4 + numberOfRandomBytes) >> 8 & 255);
				this.rtpBuffer[StunProvider.getStunInfo2().getRtpHeaderLength() + 1] = (byte)((rightWriteBufferIndex + 4 + numberOfRandomBytes) & 255);
				this.rtpBuffer[StunProvider.getStunInfo2().getRtpHeaderLength() + 2] = (byte)(this.sipProvider.mediaTunnelId >> 8 & 255);
				this.rtpBuffer[StunProvider.getStunInfo2().getRtpHeaderLength() + 3] = (byte)(this.sipProvider.mediaTunnelId & 255);
				this.rtpBuffer[StunProvider.getStunInfo2().getRtpHeaderLength() + 4] = (byte)(numberOfRandomBytes >> 8 & 255);
				this.rtpBuffer[StunProvider.getStunInfo2().getRtpHeaderLength() + 5] = (byte)(numberOfRandomBytes & 255);
				System.arraycopy(packet.getData(), StunProvider.getStunInfo2().getRtpHeaderLength(), this.rtpBuffer, 6 + StunProvider.getStunInfo2().getRtpHeaderLength(), rightWriteBufferIndex);

				for(int i = 0; i < numberOfRandomBytes; ++i) {
					this.rtpBuffer[StunProvider.getStunInfo2().getRtpHeaderLength() + 6 + rightWriteBufferIndex + i] = (byte)(DialerUtil.nextRandom() & 255);
				}

				rightWriteBufferIndex = packet.getLength() + 6 + numberOfRandomBytes;
			}

			// A null or closed sender is only dropped from the queue and the timer resumed. The
			// packet is neither buffered nor reported by an exception.
			if (packetSender != null && !packetSender.socket.isClosed()) {
				packetSender.socket.getOutputStream().write(this.rtpBuffer, 0, rightWriteBufferIndex);
				packetSender.socket.getOutputStream().flush();
				// Unlike the other send methods, this one counts with a single bypass address; the
				// others need more than one.
				if (StunProvider.getStunInfo2().enableSocialBypass == 1 && this.packetSendingLimit > 0 && SIPProvider.socialBypassMediaAddress.size() > 0) {
					++this.sentCount;
					Logger2.debug("iSendPacketCount :  %s", this.sentCount);
				}
			} else {
				try {
					this.packetQueue.remove(packetSender);
				} catch (Exception e) {
					// a failed removal is ignored
				}

				this.keepAliveTimer.wakeUp();
			}
		} catch (Exception e) {
			try {
				this.packetQueue.remove();
			} catch (Exception e2) {
				e2.printStackTrace();
			}

			this.keepAliveTimer.wakeUp();
			this.pendingPackets.add(this.copyPacket(packet));
			throw e;
		}
	}
}
