/*
 * Resends one pending signaling request from a background thread until the request is cleared or
 * six sends have gone out. send() stores the request and state under the lock, starts the thread
 * once and wakes it. run() sends, waits and repeats, then reports a non-responding server and
 * idles until the next send(). resetIfState() empties the request, which stops the resending.
 */
package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.util.ByteArray;

public final class RetransmissionThread extends Thread {
	public volatile int retryCount;
	public boolean running;
	public SIPProvider provider;
	public ByteArray request;
	public ByteArray sendBuffer;
	public InCallRetransmissionThread.State state;

	/**
	 * Clears only if the pending request has this state; otherwise that request keeps retrying.
	 */
	public final void resetIfState(InCallRetransmissionThread.State state) {
		if (this.state == state) {
			request.reset();
			retryCount = 0;
		}
	}

	public final void send(ByteArray request, InCallRetransmissionThread.State state) {
		try {
			retryCount = 0;
			// the request is in place before the thread starts or is woken, so its first check finds it
			synchronized (this) {
				this.state = state;
				this.request.copy(request);
			}
			if (!isAlive()) {
				synchronized (this) {
					if (!this.isAlive()) {
						try {
							running = true;
							start();
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			synchronized (this) {
				notify();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void run() {
		while (running) {
			try {
				if (!request.isEmpty() && retryCount <= 5 ) {
					sendBuffer.copy(request);
					provider.sendSignalingPacket(provider.signalingSocket, sendBuffer);
					retryCount ++;
					synchronized (this) {
						// Each wait ends early when send() notifies, so a new request goes out at
						// once.
						if (StunProvider.getStunInfo2().getCurrentSignalingExtension().startsWith("5")) {
							wait(2000);
						} else if (state == InCallRetransmissionThread.State.DISCONNECT) {
							wait(200);
						} else {
							wait(1000);
						}
						continue;
					}
				} else if (!(retryCount <= 5 || state == InCallRetransmissionThread.State.DISCONNECT)){
					// no answer after all retries
					provider.onServerNotResponding();
				}
				synchronized(this) {
					if (request.isEmpty() || retryCount > 5) {
						wait();
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
