/*
 * Runs a receive thread over one of three connection wrappers, HandshakeSocket, RtmpConnection or
 * PlainSocket, fixed by the constructor overload used, and passes each record it reads to the
 * SIPProvider. The thread starts paused. A change method closes the previous connection, installs
 * the new one with setTimeout(30000), unpauses, and wakes the loop through both interrupt and
 * notify. A read failure pauses the loop and closes the connection it was reading, while a timeout
 * or interrupt only logs and loops again. pauseReceiving only raises the flag, and stopReceiving
 * clears running and closes the connection so the loop can end.
 */
package app.signalling;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.net.SocketException;
import java.net.SocketTimeoutException;

import app.socket2.HandshakeSocket;
import app.socket2.PlainSocket;
import app.socket2.RtmpConnection;
import logging.Logger2;

public final class SipStreamReceiveThread extends Thread {


    /**
     * -1 until the first change call, then its source tag; it is only stored here.
     */
    public int socketSource = -1;
    /**
     * Holds the wrapper that matches type. It is volatile so the loop sees a replacement made on
     * another thread, and each loop casts it to its own wrapper class.
     */
    public volatile Object connection = null;

    /**
     * True from construction. pauseReceiving sets it, and so does a failed read on the
     * still-current connection; each change method clears it.
     */
    public volatile boolean paused;
    public final SIPProvider provider;
    /**
     * Cleared by stopReceiving, which also closes the connection and interrupts the thread so a
     * blocked read or wait returns and the loop condition is tested again.
     */
    public boolean running;
    public String threadName = "";


    /**
     * 0 for HandshakeSocket, 1 for RtmpConnection and 2 for PlainSocket, set by the constructor
     * used; run and stopReceiving switch on it.
     */
    public final int type;

    @java.lang.Override
    public final void run() {



        switch (this.type) {


            case 0:
                ByteArray byteArray = new ByteArray(2000);
                while (SIPProvider.active && running) {
                    byteArray.reset();
                    // A failed read pauses and closes only if no change call has replaced the connection meanwhile.
                    final Object reading = this.connection;
                    try {
                        // The test runs outside the lock. After the wait ends by notify or
                        // interrupt, continue repeats it, so the loop reads only once it is
                        // unpaused and holds an open connection.
                        if (paused || this.connection == null || ((HandshakeSocket) this.connection).socket.isClosed()) {
                            synchronized (this) {
                                Logger2.info(" Socket closed.. going to wait");
                                this.wait();
                            }
                            continue;
                        }


                            // readRecord fills arr and returns the length. A timeout goes to the
                            // SocketTimeoutException handler, which keeps the connection.
                            byteArray.length = ((HandshakeSocket) this.connection).readRecord(byteArray.arr);

                            if ((StunProvider.getStunInfo2()).getHeaderLength() > 0) {
                                this.provider.removeHeader(byteArray);
                            }

                            // The record is passed on whatever its length.
                            this.provider.processReceivedData(byteArray);

                    } catch (SocketTimeoutException e) {

                        Logger2.info(" SIPRecvThreadTCP->SocketTimeoutException: for Socket: " + connection + " Exception: " + e);

                    } catch (InterruptedException e) {

                        // An interrupt from a change method while waiting lands here, and the next
                        // pass re-checks paused and the connection.
                        Logger2.info(" SIPRecvThreadTCP->InterruptedException: for Socket: " + connection + " Exception: " + e);

                    } catch (SocketException e) {

                        Logger2.debug(" SIPRecvThreadTCP->SocketException: for Socket: " + connection + " Exception: " + e);

                        if (reading == this.connection) paused = true;
                        // The connection that failed is always closed; only pausing depends on it
                        // still being current.
                        try {
                            ((HandshakeSocket) reading).close();
                        } catch (Exception e1) {
                        }
                    } catch (ArrayIndexOutOfBoundsException ooexcep1) {
                        Logger2.debug(" SIPRecvThreadTCP->ArrayIndexOutOfBoundsException: for Socket: " + connection + " Exception: " + ooexcep1);
                        if (reading == this.connection) paused = true;
                        try {
                            ((HandshakeSocket) reading).close();
                        } catch (Exception e) {
                        }
                    } catch (Exception e) {

                        Logger2.debug(" SIPRecvThreadTCP->Exception: for Socket: " + connection + " Exception: " + e);

                        if (reading == this.connection) paused = true;

                        try {
                            ((HandshakeSocket) reading).close();
                        } catch (Exception e1) {
                        }
                    }
                }
                Logger2.debug("Closing thread  %s", this.threadName);
                break;

            case 1:
                ByteArray byteArray2 = new ByteArray(2000);
                while (SIPProvider.active && running) {
                    byteArray2.reset();
                    // A failed read pauses and closes only if no change call has replaced the connection meanwhile.
                    final Object reading = this.connection;
                    try {
                        if (paused || this.connection == null || ((RtmpConnection) this.connection).socket.isClosed()) {
                            synchronized (this) {
                                Logger2.info(" Socket closed.. going to wait");
                                this.wait();
                            }
                            continue;
                        }


                            // Same steps as type 0, with RtmpConnection.readPacket as the read.
                            byteArray2.length = ((RtmpConnection) this.connection).readPacket(byteArray2.arr);
                            if ((StunProvider.getStunInfo2()).getHeaderLength() > 0) {
                                this.provider.removeHeader(byteArray2);
                            }

                            this.provider.processReceivedData(byteArray2);

                    } catch (SocketTimeoutException e) {
                        Logger2.info(" SIPRecvThreadTCP->SocketTimeoutException: for Socket: " + connection + " Exception: " + e);


                    } catch (InterruptedException e) {
                        Logger2.info(" SIPRecvThreadTCP->InterruptedException: for Socket: " + connection + " Exception: " + e);
                    } catch (SocketException e) {

                        Logger2.debug(" SIPRecvThreadTCP->SocketException: for Socket: " + connection + " Exception: " + e);

                        if (reading == this.connection) paused = true;
                        try {
                            ((RtmpConnection) reading).close();
                        } catch (Exception e1) {
                        }
                    } catch (ArrayIndexOutOfBoundsException ooexcep1) {
                        Logger2.debug(" SIPRecvThreadTCP->ArrayIndexOutOfBoundsException: for Socket: " + connection + " Exception: " + ooexcep1);
                        if (reading == this.connection) paused = true;
                        try {
                            ((RtmpConnection) reading).close();
                        } catch (Exception e) {
                        }
                    } catch (Exception e) {

                        Logger2.debug(" SIPRecvThreadTCP->Exception: for Socket: " + connection + " Exception: " + e);

                        if (reading == this.connection) paused = true;

                        try {
                            ((RtmpConnection) reading).close();
                        } catch (Exception e1) {
                        }
                    }
                }
                Logger2.debug("Closing thread  %s", this.threadName);


                break;
            case 2:
                ByteArray byteArray3 = new ByteArray(2000);
                while (SIPProvider.active && running) {
                    byteArray3.reset();
                    // A failed read pauses and closes only if no change call has replaced the connection meanwhile.
                    final Object reading = this.connection;
                    try {
                        if (paused || this.connection == null || ((PlainSocket) this.connection).socket.isClosed()) {
                            synchronized (this) {
                                Logger2.info(" Socket closed.. going to wait");
                                this.wait();
                            }
                            continue;
                        }


                            // Same steps as type 0, with PlainSocket.readRecord as the read.
                            byteArray3.length = ((PlainSocket) this.connection).readRecord(byteArray3.arr);
                            if ((StunProvider.getStunInfo2()).getHeaderLength() > 0) {
                                this.provider.removeHeader(byteArray3);
                            }

                            this.provider.processReceivedData(byteArray3);

                    } catch (SocketTimeoutException e) {

                        Logger2.info(" SIPRecvThreadSSL->SocketTimeoutException: for Socket: " + connection + " Exception: " + e);

                    } catch (InterruptedException e) {

                        Logger2.info(" SIPRecvThreadSSL->InterruptedException: for Socket: " + connection + " Exception: " + e);

                    } catch (Exception e) {

                        // Type 2 has no separate SocketException or index handlers; this general
                        // handler pauses and closes for all of them.
                        Logger2.debug(" SIPRecvThreadSSL->Exception: for Socket: " + connection + " Exception: " + e);

                        if (reading == this.connection) paused = true;

                        try {
                            ((PlainSocket) reading).close();
                        } catch (Exception e1) {
                            e.printStackTrace();
                        }
                    }
                }
                Logger2.debug("Closing thread  %s", this.threadName);


                break;

        }


    }

    /**
     * Type 0 (HandshakeSocket), to be fed by changeTlsSocket. It starts paused and running, so
     * after start it waits, and threadName ends up as name for the closing log.
     */
    public SipStreamReceiveThread(SIPProvider provider, String name) {
        super(name);
        this.type = 0;
        this.threadName = "";
        this.socketSource = -1;
        this.provider = provider;
        Logger2.info(" new SIPRecvThreadPTLS() :  %s", name);
        paused = true;
        this.threadName = name;
        running = true;
    }

    /**
     * Type 1 (RtmpConnection), to be fed by changeTcpSocket; it starts paused and running like the
     * other constructors.
     */
    public SipStreamReceiveThread(SIPProvider provider, String name, int type) {
        super(name);
        this.type = 1;
        this.threadName = "";
        this.socketSource = -1;
        this.provider = provider;
        Logger2.info(" new SIPRecvThreadPTLS() :  %s", name);
        paused = true;
        this.threadName = name;
        this.running = true;
    }

    /**
     * Type 2 (PlainSocket), to be fed by changeSslSocket; it starts paused and running like the
     * other constructors.
     */
    public SipStreamReceiveThread(SIPProvider provider, String name, Object unused) {
        super(name);
        this.type = 2;
        this.threadName = "";
        this.socketSource = -1;
        this.provider = provider;
        Logger2.info(" new SIPRecvThreadSSL() :  %s", name);
        paused = true;
        this.threadName = name;
        this.running = true;
    }


    /**
     * Closes the current connection as an RtmpConnection and waits 5 ms. It then installs
     * newConnection with setTimeout(30000), unpauses and wakes the loop. It is not synchronized;
     * only the notify takes the monitor.
     */
    public final void changeTcpSocket(RtmpConnection newConnection, int source) {
        Logger2.info("changeSocket called from :  %s", source);
        if (this.connection != null) {
            try {
                ((RtmpConnection) this.connection).close();
            } catch (Exception e) {
            }
        }
        try {
            Thread.sleep(5L);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.connection = newConnection;
        this.socketSource = source;
        // A failing setTimeout is only printed; the connection stays installed and the loop is
        // still unpaused.
        try {
            ((RtmpConnection) this.connection).setTimeout(30000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.paused = false;
        // Interrupt comes before notify. If the loop has passed its paused test but not yet
        // reached wait(), notify finds nobody waiting. The interrupt flag then makes that wait()
        // throw InterruptedException at once, and the loop re-checks.
        this.interrupt();
        synchronized (this) {
            this.notify();
        }
    }

    /**
     * Same steps as changeTcpSocket for a PlainSocket, the wrapper that a type 2 thread reads.
     */
    public final void changeSslSocket(PlainSocket newConnection, int source) {
        Logger2.info("changeSocket called from :  %s", source);
        if (this.connection != null) {
            try {
                ((PlainSocket) this.connection).close();
            } catch (Exception e) {
            }
        }
        try {
            Thread.sleep(5L);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.connection = newConnection;
        this.socketSource = source;
        try {
            ((PlainSocket) this.connection).setTimeout(30000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.paused = false;
        this.interrupt();
        synchronized (this) {
            this.notify();
        }
    }


    /**
     * Same steps as changeTcpSocket for a HandshakeSocket, the wrapper that a type 0 thread reads.
     */
    public final void changeTlsSocket(HandshakeSocket newConnection, int source) {
        Logger2.info("changeSocket called from :  %s", source);
        if (this.connection != null) {
            try {
                ((HandshakeSocket) this.connection).close();
            } catch (Exception e) {
            }
        }
        try {
            Thread.sleep(5L);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.connection = newConnection;
        this.socketSource = source;
        try {
            ((HandshakeSocket) this.connection).setTimeout(30000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.paused = false;
        this.interrupt();
        synchronized (this) {
            this.notify();
        }
    }


    /**
     * Ends the loop: running is cleared, the connection is closed so a blocked read fails, and the
     * thread is interrupted so a wait returns. A null connection only prints an exception, and the
     * interrupt still runs.
     */
    public final void stopReceiving() {


        switch (this.type) {

            case 0:
            this.running = false;
            try {
                ((HandshakeSocket) connection).close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.interrupt();
            try {
                // Holds the calling thread, not the receive thread, for 100 ms before returning.
                Thread.sleep(100);
            } catch (Exception e3) {
                e3.printStackTrace();
            }
                break;

            case 1:
                this.running = false;
                try {
                    ((RtmpConnection) connection).close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                this.interrupt();
                try {
                    Thread.sleep(100);
                } catch (Exception e3) {
                    e3.printStackTrace();
                }
                break;
            case 2:
                this.running = false;
                try {
                    ((PlainSocket) connection).close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                this.interrupt();
                try {
                    Thread.sleep(100);
                } catch (Exception e3) {
                    e3.printStackTrace();
                }
                break;
        }

    }

    /**
     * Only sets paused; the connection stays open. A read already blocked finishes or times out
     * first, then the loop sees the flag and waits until a change call.
     */
    public final void pauseReceiving() {


        switch (this.type) {

            case 0:
            Logger2.info("pauseReceiving()");
            this.paused = true;
                break;
            case 1:
                Logger2.info("pauseReceiving()");
                this.paused = true;
                break;
            case 2:
                Logger2.info("pauseReceiving()");
                this.paused = true;
                break;

        }

    }
}
