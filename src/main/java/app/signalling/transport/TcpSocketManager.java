/*
 * Manages TCP signalling sockets in two modes fixed at construction, each fed by a
 * SocketProviderThread2 that fills a bounded queue. Mode 0 uses one TcpReceiveThread2, a
 * ResumeWaiter that encodes payloads, and a one-slot queue. Mode 1 uses three SipReceiveThread
 * slots, optional TcpPingThread helpers, a three-slot queue and a length-prefixed frame.
 * efReceivers and resetHandler are typed Object because their roles swap between the modes. resume
 * clears the queue, restarts the provider and marks each receiver with source -1 so that the next
 * send reattaches it. close stops the receivers, closes the queued sockets and stops the provider.
 */
package app.signalling.transport;

import app.socket.SocketProviderThread2;

import app.signalling.ConnectionSender;
import app.signalling.SipReceiveThread;
import app.signalling.TcpPingThread;
import app.signalling.TcpReceiveThread2;
import com.elvalio.itelmobiledialer.protocol.ProtocolInfo;
import com.elvalio.itelmobiledialer.protocol.builder.ResumeWaiter;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ConnectionNotifier;
import com.elvalio.itelmobiledialer.util.RandomSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;

import logging.Logger2;
import network.NetworkState;

public final class TcpSocketManager implements ConnectionSender {
   /**
    * 1 selects the multi-socket setup in the constructor and any other value the single-socket
    * one, while close, resume and send branch on 0 versus everything else.
    */
   public final int mode;
   /**
    * Mode 0: the SocketProviderThread2 that refills the queue. Mode 1: the TcpPingThread array, or
    * null until startEfReceivers creates it.
    */
   public Object efReceivers;
   public final SIPProvider provider;
   public ArrayBlockingQueue sockets;
   public Thread[] receivers;
   public final int receiverCount;
   public final int senderCount;
   /**
    * Mode 0: the ResumeWaiter that encodes payloads. Mode 1: the SocketProviderThread2 that
    * refills the queue.
    */
   public final Object resetHandler;
   /**
    * Sends allowed per socket before rotation: 0 in mode 0, and 1 at first in mode 1, reloaded
    * from getStunInfo2() by resume.
    */
   public int socialSendLimit;
   /**
    * Bumped on rotation; taken modulo the slot count to choose a receiver and compared with that
    * slot's source mark to decide whether to reattach it.
    */
   public volatile int sendIndex;
   public volatile int sentCount;
   /**
    * True after construction and close, false after resume.
    */
   public volatile boolean closed;

   public TcpSocketManager(SIPProvider provider, int mode) {
      this.mode = mode;
      // Single-socket setup: one receiver slot, a one-slot queue, and the provider kept in
      // efReceivers.
      if (mode != 1) {
         this.sockets = null;
         this.receivers = null;
         this.provider = provider;
         this.senderCount = 1;
         this.receiverCount = 1;
         this.socialSendLimit = 0;
         this.sockets = new ArrayBlockingQueue(this.senderCount);
         this.receivers = new TcpReceiveThread2[this.receiverCount];

         for (int index = 0; index < this.receiverCount; index++) {
            TcpReceiveThread2[] threads = (TcpReceiveThread2[]) this.receivers;
            String name = "SIPRecvThreadSSH_" + index;
            TcpReceiveThread2 thread = new TcpReceiveThread2(name);
            thread.socket = null;
            // changeSource -1 and socketBroken true mark the thread as having no socket, so the
            // first mode 0 send attaches the queued one.
            thread.changeSource = -1;
            thread.socketReady = true;
            thread.provider = this.provider;
            thread.socketRequester = null;
            Logger2.verbose(" new SIPRecvThreadTCP() :  %s", name);
            thread.socketBroken = true;
            thread.running = true;
            thread.framedReader = new ResumeWaiter();
            threads[index] = thread;
            ((TcpReceiveThread2[]) this.receivers)[index].start();
         }

         this.sendIndex = 0;
         this.sentCount = 0;
         this.efReceivers = new SocketProviderThread2(this);
         this.closed = true;
         this.resetHandler = new ResumeWaiter();
         return;
      }

      this.sockets = null;
      this.receivers = null;
      this.efReceivers = null;
      this.provider = provider;
      this.senderCount = 3;
      this.receiverCount = 2;
      this.socialSendLimit = 1;
      this.sockets = new ArrayBlockingQueue(this.senderCount);
      // Sized by senderCount (3), not receiverCount (2); close, resume and send all walk or index
      // this array by senderCount.
      this.receivers = new SipReceiveThread[this.senderCount];

      for (int index = 0; index < this.senderCount; index++) {
         SipReceiveThread[] threads = (SipReceiveThread[]) this.receivers;
         String name = "SIPRecvThreadTCP_" + index;
         threads[index] = new SipReceiveThread(this.provider, name, this, 1);
         ((SipReceiveThread[]) this.receivers)[index].start();
      }

      // Ping threads start only when NetworkState.type is 4; otherwise efReceivers stays null and
      // send creates them later if that type is seen.
      this.startEfReceivers();
      this.sendIndex = 0;
      this.sentCount = 0;
      this.resetHandler = new SocketProviderThread2(this, 0);
      this.closed = true;
      Logger2.info("TCPSignallingSocketManagerEF: initialized");
   }

   @Override
   public final void init() {
   }

   /** SipReceiveThread asks its listener for the next socket; the EF provider makes it. */
   @Override
   public final void requestNewSocket() {
      // The mode check matters because only in mode 1 is resetHandler a SocketProviderThread2; in
      // mode 0 it holds the ResumeWaiter encoder.
      if (this.mode == 1) ((SocketProviderThread2) this.resetHandler).resumeProviding();
   }

   public final Socket connectSocket() throws IOException {
      // Records the first address of the current signalling protocol in
      // SIPProvider.signalingAddress, then connects with a 60-second timeout and turns off Nagle's
      // algorithm for small writes.
      SIPProvider.signalingAddress = ProtocolInfo.getSocketAddress(StunProvider.getStunInfo2().getCurrentSignalingProtocol().getAddressList().get(0));
      Socket socket = new Socket();
      socket.connect(SIPProvider.signalingAddress, 60000);
      if (!socket.getTcpNoDelay()) {
         socket.setTcpNoDelay(true);
      }

      return socket;
   }

   /**
    * Mode 0 shutdown: each receiver is stopped and its socket closed, queued sockets are closed,
    * the queue emptied and the provider stopped.
    */
   private void closeReceivers() {
      this.closed = true;

      for (int index = 0; index < this.receiverCount; index++) {
         Thread[] threads = this.receivers;
         if (((TcpReceiveThread2[]) threads)[index] != null) {
            TcpReceiveThread2 thread = ((TcpReceiveThread2[]) threads)[index];
            Logger2.verbose("closeReceiver()");
            thread.running = false;
            Socket socket = thread.socket;
            if (socket != null && !socket.isClosed()) {
               // socketReady drops before the socket closes, and the thread is then woken.
               thread.socketReady = false;

               try {
                  thread.socket.close();
               } catch (Exception e) {
                  e.printStackTrace();
               }

               thread.socket = null;
            }

            // notify wakes the thread if it waits on its own monitor; the interrupt that follows
            // covers other interruptible waits.
            synchronized (thread) {
               thread.notify();
            }

            thread.interrupt();
            ((TcpReceiveThread2[]) this.receivers)[index].changeSource = -1;
         }
      }

      // Closes every socket still queued, then empties the queue so a later resume starts with
      // none.
      for (Socket socket : (ArrayBlockingQueue<Socket>) this.sockets) {
         if (socket != null) {
            try {
               socket.close();
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }

      this.sockets.clear();
      ((SocketProviderThread2) this.efReceivers).stopProviding();
   }

   /**
    * With useReplyAddress true, the first signallingReplySendingAddress is used when one exists,
    * else the protocol address; only the direct path records SIPProvider.signalingAddress. Every
    * connect times out after 2 seconds.
    */
   public static Socket createSocket(boolean useReplyAddress) throws IOException {
      InetSocketAddress address = ProtocolInfo.getSocketAddress(StunProvider.getStunInfo2().getCurrentSignalingProtocol().getAddressList().get(0));
      Socket socket = new Socket();
      if (!useReplyAddress) {
         socket.connect(address, 2000);
         SIPProvider.signalingAddress = address;
      } else if (StunProvider.getStunInfo2().signallingReplySendingAddress.size() > 0) {
         socket.connect(StunProvider.getStunInfo2().signallingReplySendingAddress.get(0), 2000);
      } else {
         socket.connect(address, 2000);
      }

      if (!socket.getTcpNoDelay()) {
         socket.setTcpNoDelay(true);
      }

      return socket;
   }

   /**
    * Creates receiverCount (2) ping threads only when NetworkState.type is 4; each gets the
    * provider, this manager as connector and no socket, then is started.
    */
   public final void startEfReceivers() {
      if (NetworkState.type == 4) {
         this.efReceivers = new TcpPingThread[this.receiverCount];

         for (int index = 0; index < this.receiverCount; index++) {
            TcpPingThread[] threads = (TcpPingThread[]) this.efReceivers;
            SIPProvider provider = this.provider;
            String name = "SIPRecvThreadTCPEF_" + index;
            TcpPingThread thread = new TcpPingThread(name);
            thread.socket = null;
            thread.provider = provider;
            thread.connector = this;
            Logger2.verbose(" new SIPRecvThreadTCP() :  %s", name);
            thread.running = true;
            threads[index] = thread;
            ((TcpPingThread[]) this.efReceivers)[index].start();
         }
      }

   }

   /**
    * Mode 0 delegates to closeReceivers; other modes close the SipReceiveThread slots, queued
    * sockets and ping threads, then stop the provider in resetHandler.
    */
   public final void close() {
      switch (this.mode) {
         case 0:
            this.closeReceivers();
            return;
         default:
            this.closed = true;

            for (int index = 0; index < this.senderCount; index++) {
               SipReceiveThread thread = ((SipReceiveThread[]) this.receivers)[index];
               if (thread != null) {
                  thread.closeReceiver();
                  ((SipReceiveThread[]) this.receivers)[index].socketSource = -1;
               }
            }

            for (Socket socket : (ArrayBlockingQueue<Socket>) this.sockets) {
               if (socket != null) {
                  try {
                     socket.close();
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }
            }

            this.sockets.clear();
            // The ping array exists only if startEfReceivers ran, so a null array is skipped.
            TcpPingThread[] pingThreads = (TcpPingThread[]) this.efReceivers;
            if (pingThreads != null) {
               for (TcpPingThread thread : pingThreads) {
                  if (thread != null) {
                     Logger2.verbose("closeReceiver()");
                     thread.running = false;
                     Socket socket = thread.socket;
                     // Each ping thread is flagged to stop, loses its socket and is woken the same
                     // way as the mode 0 receivers.
                     if (socket != null && !socket.isClosed()) {
                        try {
                           thread.socket.close();
                        } catch (Exception e) {
                           e.printStackTrace();
                        }

                        thread.socket = null;
                     }

                     synchronized (thread) {
                        thread.notify();
                     }

                     thread.interrupt();
                  }
               }
            }

            ((SocketProviderThread2) this.resetHandler).stopProviding();
            return;
      }

   }

   public final void resume() {
      switch (this.mode) {
         case 0:
            this.closed = false;
            this.sendIndex = 0;
            ((SocketProviderThread2) this.efReceivers).restartProviding();
            // Queued sockets leave the queue without being closed here; close is the path that
            // closes them.
            this.sockets.clear();

            for (int index = 0; index < this.receiverCount; index++) {
               TcpReceiveThread2 thread = ((TcpReceiveThread2[]) this.receivers)[index];
               if (thread != null) {
                  // -1 matches no sendIndex, so the next send reattaches this slot to the queued
                  // socket.
                  thread.changeSource = -1;
               }
            }

            Logger2.debug("SocketManager resume time:  %s", System.currentTimeMillis());
            return;
         default:
            this.closed = false;
            this.sendIndex = 0;
            // Mode 1 reloads the per-socket send limit on every resume; mode 0 keeps its limit of
            // 0.
            this.socialSendLimit = StunProvider.getStunInfo2().socialPacketSendingLimit;
            this.sockets.clear();
            ((SocketProviderThread2) this.resetHandler).restartProviding();

            for (int index = 0; index < this.senderCount; index++) {
               SipReceiveThread thread = ((SipReceiveThread[]) this.receivers)[index];
               if (thread != null) {
                  thread.socketSource = -1;
               }
            }

            Logger2.debug("SocketManager resume time:  %s", System.currentTimeMillis());
            return;
      }

   }

   public final void send(ByteArray array) throws IOException {
      switch (this.mode) {
         case 0: {
            Socket socket = (Socket) this.sockets.peek();
            int index = this.sendIndex;
            // receiverCount is 1 in mode 0, so slot is always 0.
            int slot = index % this.receiverCount;
            TcpReceiveThread2 thread = ((TcpReceiveThread2[]) this.receivers)[slot];
            Socket current;
            // Reattach when the slot is broken, has no socket or a closed one, or was attached for
            // another sendIndex while the queued socket is open; a thread and a queued socket are
            // both required.
            if (thread != null && socket != null && (thread.socketBroken || (current = ((TcpReceiveThread2[]) this.receivers)[slot].socket) == null || current.isClosed() || ((TcpReceiveThread2[]) this.receivers)[slot].changeSource != index && !socket.isClosed())) {

               try {
                  TcpReceiveThread2 receiver = ((TcpReceiveThread2[]) this.receivers)[slot];
                  Logger2.verbose("pauseReceiving()");
                  // The old socket is closed and cleared before changeSocket attaches the queued
                  // one with the current index as its source mark.
                  receiver.socketBroken = true;
                  Socket old = receiver.socket;
                  if (old != null && !old.isClosed()) {
                     receiver.socketReady = false;

                     try {
                        receiver.socket.close();
                     } catch (Exception e) {
                        e.printStackTrace();
                     }

                     receiver.socket = null;
                  }

                  ((TcpReceiveThread2[]) this.receivers)[slot].changeSocket(socket, index);
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }

            if (socket != null) {
               if (socket.isClosed()) {
                  // A closed head is dropped and the provider asked for another; this payload is
                  // not written.
                  this.sockets.remove(socket);
                  ((SocketProviderThread2) this.efReceivers).resumeProviding();
                  return;
               }

               try {
                  ResumeWaiter encoder = (ResumeWaiter) this.resetHandler;
                  // The ResumeWaiter rewrites the payload in place and returns the length to
                  // write.
                  array.length = encoder.encode(array.arr, array.offset, array.length);
                  if (!socket.isClosed()) {
                     socket.getOutputStream().write(array.arr, array.offset, array.length);
                     socket.getOutputStream().flush();
                     // Counted only with social bypass on and a positive limit, so the modulo
                     // below never divides by zero.
                     if (StunProvider.getStunInfo2().enableSocialBypass == 1 && this.socialSendLimit > 0) {
                        ++this.sentCount;
                     }
                  } else {
                     try {
                        this.sockets.remove(socket);
                     } catch (Exception ignored) {
                     }

                     ((SocketProviderThread2) this.efReceivers).resumeProviding();
                  }
               } catch (Exception e) {

                  try {
                     // The failing socket leaves the queue and the provider is resumed before the
                     // write error is rethrown to the caller.
                     this.sockets.remove(socket);
                  } catch (Exception ignored) {
                  }

                  ((SocketProviderThread2) this.efReceivers).resumeProviding();
                  throw e;
               }
            } else {
               ((SocketProviderThread2) this.efReceivers).resumeProviding();
            }

            // Example: with limit 3 the third send zeroes the counter, resumes the provider, bumps
            // sendIndex and dequeues the socket, so the next send attaches a new socket under a
            // new source mark.
            if (this.sentCount > 0 && this.sentCount % this.socialSendLimit == 0) {
               this.sentCount = 0;
               ((SocketProviderThread2) this.efReceivers).resumeProviding();
               ++this.sendIndex;
               if (socket != null) {
                  this.sockets.remove(socket);
               }
            }

            return;
         }
         default:
            // In mode 1 nothing is sent while ConnectionNotifier reports blocked or the network is
            // unavailable.
            if (!ConnectionNotifier.isBlocked() && NetworkState.isAvailable()) {
               // On type 4 networks each existing ping thread is woken, or the threads are created
               // if none exist yet.
               if (NetworkState.type == 4) {
                  if ((TcpPingThread[]) this.efReceivers != null) {
                     for (int index = 0; index < this.receiverCount; index++) {
                        TcpPingThread thread = ((TcpPingThread[]) this.efReceivers)[index];

                        try {
                           synchronized (thread) {
                              thread.notify();
                           }
                        } catch (Exception e) {
                           e.printStackTrace();
                        }
                     }
                  } else {
                     this.startEfReceivers();
                  }
               }

               Socket socket = (Socket) this.sockets.peek();
               if (socket == null) {
                  // With nothing queued, a direct connection opens synchronously; it is never
                  // queued, so the removes below find nothing to drop.
                  socket = createSocket(false);
               }

               int index = this.sendIndex;
               if (!ConnectionNotifier.isBlocked()) {
                  // sendIndex cycles over the three slots: index 4 maps to slot 1.
                  int slot = index % this.senderCount;
                  SipReceiveThread thread = ((SipReceiveThread[]) this.receivers)[slot];
                  // The slot is reattached when paused, or when its source mark differs from
                  // sendIndex and the socket is open; pauseReceiving always runs before
                  // changeSocket.
                  if (thread != null && (thread.paused || ((SipReceiveThread[]) this.receivers)[slot].socketSource != index && !socket.isClosed())) {
                     try {
                        ((SipReceiveThread[]) this.receivers)[slot].pauseReceiving();
                        ((SipReceiveThread[]) this.receivers)[slot].changeSocket(socket, index);
                     } catch (Exception e) {
                        e.printStackTrace();
                     }
                  }
               }

               // A closed socket is dropped and the provider resumed; the payload is not written.
               if (socket.isClosed()) {
                  this.sockets.remove(socket);
                  ((SocketProviderThread2) this.resetHandler).resumeProviding();
               } else {
                  try {
                     // random-padded header followed by the two-byte payload length
                     ByteArray header = new ByteArray(StunProvider.getStunInfo2().getHeaderLength() + 2);
                     // Example: with header length 6 and 4 header bytes, bytes 0 to 3 are copied,
                     // 4 and 5 are random and 6 and 7 hold the length; a length of 0 copies
                     // nothing and leaves only the two length bytes.
                     byte[] headerBytes = SIPProvider.getHeaderBytes();
                     if (StunProvider.getStunInfo2().getHeaderLength() > 0) {
                        System.arraycopy(headerBytes, 0, header.arr, 0, headerBytes.length > StunProvider.getStunInfo2().getHeaderLength() ? StunProvider.getStunInfo2().getHeaderLength() : headerBytes.length);

                        for (int position = headerBytes.length; position < StunProvider.getStunInfo2().getHeaderLength(); position++) {
                           header.arr[position] = (byte) (RandomSource.nextRandom() & 0xff);
                        }
                     }

                     // The payload is encoded in place first, so the prefix carries the encoded
                     // length, high byte first: 300 gives 0x01 then 0x2C.
                     array.length = ConnectionNotifier.encode(array.arr, array.offset, array.length);
                     header.arr[StunProvider.getStunInfo2().getHeaderLength()] = (byte) (array.length >> 8 & 0xff);
                     header.arr[StunProvider.getStunInfo2().getHeaderLength() + 1] = (byte) (array.length & 0xff);
                     header.length = StunProvider.getStunInfo2().getHeaderLength() + 2;
                     array.prepend(header);
                     SocketProviderThread2 handler;
                     if (!socket.isClosed()) {
                        socket.getOutputStream().write(array.arr, array.offset, array.length);
                        socket.getOutputStream().flush();
                        if (StunProvider.getStunInfo2().enableSocialBypass == 1 && this.socialSendLimit > 0) {
                           ++this.sentCount;
                        }

                        // Even after a successful write the socket leaves the queue and the
                        // provider is resumed, so each mode 1 message uses a fresh queued socket.
                        try {
                           this.sockets.remove(socket);
                        } catch (Exception ignored) {
                        }

                        handler = (SocketProviderThread2) this.resetHandler;
                     } else {
                        try {
                           this.sockets.remove(socket);
                        } catch (Exception ignored) {
                        }

                        handler = (SocketProviderThread2) this.resetHandler;
                     }

                     handler.resumeProviding();
                  } catch (Exception e) {

                     try {
                        // Only the socket that failed is dequeued; the original error is rethrown.
                        this.sockets.remove(socket);
                     } catch (Exception ignored) {
                     }

                     ((SocketProviderThread2) this.resetHandler).resumeProviding();
                     throw e;
                  }

                  // With socialSendLimit 1 every counted send lands here: the counter is zeroed,
                  // sendIndex moves to the next slot and the provider is resumed once more.
                  if (this.sentCount > 0 && this.sentCount % this.socialSendLimit == 0) {
                     this.sentCount = 0;
                     ((SocketProviderThread2) this.resetHandler).resumeProviding();
                     ++this.sendIndex;
                     this.sockets.remove(socket);
                  }

               }
            }

            return;
      }
   }
}
