/*
 * Reads framed signaling messages from a TCP socket on its own thread and passes each one to the
 * SIPProvider, with two framing paths chosen by mode. run sends mode 0 to receiveLoop, which reads
 * through FrameEncoder.readFrame. Every other mode uses an inline loop that reads either an HTTP
 * message or a transport header followed by a two-byte length and a body. Both loops sleep on this
 * object's monitor until changeSocket installs a socket and notifies. pauseReceiving and
 * closeReceiver close the socket and clear socketValid first, and the ConnectionSender is asked
 * for a new socket at the end of each pass that leaves socketValid true.
 */
package app.signalling;

import com.elvalio.itelmobiledialer.protocol.builder.HttpEncoder;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ConnectionNotifier;

import java.io.DataInputStream;
import java.io.EOFException;
import java.net.Socket;
import java.net.SocketTimeoutException;

import codec.FrameEncoder;
import logging.Logger2;

public final class SipReceiveThread extends Thread {

    /**
     * Fixed at construction; changeSocket, pauseReceiving, closeReceiver and run switch on it,
     * with 0 in one branch and any other value in the other.
     */
    public final int mode;

    public final SIPProvider provider;
    /**
     * Gets requestNewSocket at the end of each loop pass whose socketValid is still true; when
     * null, no request is made.
     */
    public final ConnectionSender listener;

    /**
     * Installed by changeSocket and set to null by pauseReceiving and closeReceiver; while it is
     * null or closed, the loop waits instead of reading.
     */
    public Socket socket = null;
    /**
     * -1 until the first changeSocket call, then the source tag passed to it; it is only stored
     * here.
     */
    public int socketSource = -1;
    /**
     * False marks a socket that this class closed itself, so the loop's finally block skips
     * requestNewSocket. Each successful read, timeout, oversize frame and socket replacement sets
     * it back to true.
     */
    public boolean socketValid = true;

    /**
     * True from construction until the first changeSocket; while it is true the loop waits instead
     * of reading.
     */
    public volatile boolean paused;
    /**
     * Cleared only by closeReceiver; together with SIPProvider.active it keeps both loops going.
     */
    public volatile boolean running;


    /**
     * Both branches leave the thread paused and running, so once started it waits for
     * changeSocket. The branch for modes other than 1 also re-sets the socket fields to their
     * declared defaults.
     */
    public SipReceiveThread(SIPProvider provider, String name, ConnectionSender listener, int mode)

    {
        super(name);
        this.mode=mode;
        this.provider = provider;
        this.listener = listener;

        if (mode != 1) {
                socket = null;
                socketSource = -1;
                socketValid = true;
                Logger2.info(" new SIPRecvThreadMQTT() :  %s", name);
                paused = true;
                running = true;
        } else {
                Logger2.info(" new SIPRecvThreadTCP() :  %s", name);
                this.paused = true;
                this.running = true;
        }


    }

    /**
     * Closes any open current socket with socketValid cleared, so the read that fails on it does
     * not request yet another socket. It then installs newSocket, unpauses and wakes the loop. It
     * runs under this monitor, which the waiting loop gives up inside wait().
     */
    private synchronized void replaceSocket(Socket newSocket, int source) {

        Logger2.info("changeSocket called from :  %s", source);

        if (this.socket != null && !this.socket.isClosed()) {

            socketValid = false;

            try {
                this.socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.socket = null;
        }

        try {
            // Short pause between closing the old socket and installing the new one; an interrupt
            // during it is ignored.
            Thread.sleep(5L);
        } catch (Exception e) {
        }

        this.socket = newSocket;

        socketSource = source;


        this.paused = false;


        // The method already holds this monitor, so this block only re-enters it, and notify
        // requires the monitor to be held.
        synchronized (this) {
            this.notify();
        }
        // Set after notify, but the woken loop cannot return from wait() until this method
        // releases the monitor, so the loop sees true.
        socketValid = true;
        Logger2.info("notified");
    }

    /**
     * Same steps as replaceSocket; changeSocket uses it for every mode other than 0.
     */
    private synchronized void replaceSocketSecondary(Socket newSocket, int source) {

        Logger2.info("changeSocket called from :  %s", source);

        if (this.socket != null && !this.socket.isClosed()) {

            socketValid = false;

            try {
                this.socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.socket = null;
        }

        try {
            Thread.sleep(5L);
        } catch (Exception e) {
        }

        this.socket = newSocket;

        socketSource = source;


        this.paused = false;


        synchronized (this) {
            this.notify();
        }
        socketValid = true;
        Logger2.info("notified");
    }

/**
 * Callable from any thread. It takes this monitor, which the receive thread gives up while in
 * wait(), so the whole replacement finishes before the woken loop goes on to read.
 */
public final synchronized void changeSocket(Socket newSocket, int source)
{
    switch (mode){
        case 0:
            replaceSocket(newSocket,source);
            break;
        default:
            replaceSocketSecondary(newSocket,source);
    }



}

    /**
     * Frame loop for mode 0. One 2000-byte buffer is reused for every frame. The loop ends when
     * running or SIPProvider.active is cleared.
     */
    private void receiveLoop() {

        final ByteArray byteArray = new ByteArray(2000);
        while (SIPProvider.active && running) {
            byteArray.reset();


            try {
                // With no usable socket, block until changeSocket or closeReceiver notifies.
                synchronized (this) {
                    // The test is not repeated after wait returns by notify or interrupt; the read
                    // follows straight away on whatever socket the field then holds.
                    if (paused || this.socket == null || this.socket.isClosed()) {
                        Logger2.verbose(" Socket closed.. going to wait");
                        wait();
                    }
                }

                Logger2.verbose(" Waiting to receive data");
                // The frame goes into the single shared buffer, and readFrame's return becomes the
                // length that removeHeader and processReceivedData see.
                byteArray.length = FrameEncoder.readFrame(this.socket.getInputStream(), byteArray.arr, byteArray.offset);
                socketValid = true;
                {
                    // When StunProvider reports a header length above 0, removeHeader runs on the
                    // frame first. A length that is 0 or less after that is not passed to
                    // processReceivedData.
                    if (StunProvider.getStunInfo2().getHeaderLength() > 0) {
                        this.provider.removeHeader(byteArray);
                    }
                    if (byteArray.length > 0) {
                        this.provider.processReceivedData(byteArray);
                    }
                }
            } catch (SocketTimeoutException e) {
                // A read timeout leaves socketValid true, so the finally block still closes this
                // socket and asks for a new one.
                socketValid = true;
            } catch (ArrayIndexOutOfBoundsException e) {
                // An oversize frame pauses the loop but keeps socketValid true, so finally
                // requests a replacement; the loop then waits until changeSocket unpauses it.
                paused = true;

                socketValid = true;
            } catch (Exception e) {
                e.printStackTrace();

                // Other failures pause without touching socketValid. After a close by
                // replaceSocket or pauseReceiving it is false, and no new socket is requested.
                paused = true;
            } finally {
                // Runs after every pass, a successful read included: drop the socket and ask for a new one
                if (listener != null && socketValid) {
                    try {
                        if (this.socket != null && !this.socket.isClosed()) {
                            this.socket.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Logger2.debug("Requesting to create new socket");

                    listener.requestNewSocket();
                }

            }
        }
        Logger2.debug(" OUT OF WHILE ");

    }


    /**
     * Pauses the loop and closes the socket with socketValid cleared, so the read it breaks fails
     * without triggering requestNewSocket. The loop then stays waiting until changeSocket; both
     * branches do the same steps.
     */
    public final void pauseReceiving() {

switch (mode){

    case 0:
        Logger2.info("pauseReceiving()");
        paused = true;

        if (this.socket != null && !this.socket.isClosed()) {
            socketValid = false;
            try {
                this.socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.socket = null;
        }
        break;

    default:
        Logger2.info("pauseReceiving()");
        paused = true;

        if (this.socket != null && !this.socket.isClosed()) {
            socketValid = false;

            try {
                this.socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.socket = null;
        }

}


    }


    /**
     * Stops the loop for good. It clears running, closes the socket with socketValid false, wakes
     * a waiting loop and interrupts the thread so the while condition is seen false. Mode 0 goes
     * through closeReceiverDirect, which does the same.
     */
    public final void closeReceiver() {
        switch (mode){

            case 0:
                closeReceiverDirect();
                break;

            default:
                Logger2.info("closeReceiver()");
                this.running = false;

                if (this.socket != null && !this.socket.isClosed()) {
                    socketValid = false;
                    try {
                        this.socket.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    this.socket = null;
                }

                synchronized (this) {
                    this.notify();
                }

                this.interrupt();

        }



    }

    /**
     * Mode 0 body of closeReceiver. Clearing running before notify and interrupt means the woken
     * loop leaves at its next condition check, and the cleared socketValid keeps that last pass
     * from requesting a socket.
     */
    private void closeReceiverDirect()

    {

        Logger2.info("closeReceiver()");
        this.running = false;

        if (this.socket!=null && !this.socket.isClosed()) {
            socketValid = false;
            try {
                this.socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.socket = null;
        }

        synchronized (this) {
            this.notify();
        }

        this.interrupt();
    }

    @Override
    public final void run() {


        switch (mode){


            case 0:




                    SipReceiveThread.this.receiveLoop();

                break;

            // Every mode other than 0; here the framing depends on the current signaling
            // extension.
            default:



                    final ByteArray byteArray = new ByteArray(2000);
                    while (SIPProvider.active && running) {
                        byteArray.reset();


                        try {
                            synchronized (this) {
                                if (paused || this.socket == null || this.socket.isClosed()) {
                                    Logger2.verbose(" Socket closed.. going to wait");
                                    wait();
                                }
                            }

                            Logger2.verbose(" Waiting to receive data");
                            final int messagelen;
                            // With the "504" extension, HttpEncoder.readMessage reads the whole
                            // message into arr, and its return is both messagelen and the buffer
                            // length.
                            if (StunProvider.getStunInfo2().getCurrentSignalingExtension().equals("504")) {
                                messagelen = HttpEncoder.readMessage(this.socket.getInputStream(), byteArray.arr);
                                byteArray.length = messagelen;
                            } else {
                                // Skip the transport header, then read the two-byte message length
                                for (int len = 0; len < StunProvider.getStunInfo2().getHeaderLength(); ) {
                                    final int tempLength = this.socket.getInputStream().read(byteArray.arr, len, StunProvider.getStunInfo2().getHeaderLength() - len);
                                    // If the stream ends during the header, the skip stops early;
                                    // the readFully below then throws EOFException and the pass
                                    // ends in the general handler.
                                    if (tempLength < 0) {
                                        break;
                                    }
                                    len += tempLength;
                                }


                                // The two length bytes overwrite the start of the skipped header
                                // at arr indexes 0 and 1.
                                new DataInputStream(this.socket.getInputStream()).readFully(byteArray.arr, 0, 2);

                                // Big-endian unsigned 16-bit length, from 0 to 65535; bytes 0x01
                                // 0x2C give 256 + 44 = 300.
                                messagelen = ((byteArray.arr[0] & 0xFF) << 8) + (byteArray.arr[1] & 0xFF);

                                // A length longer than the array throws into the
                                // ArrayIndexOutOfBoundsException handler, which pauses the loop
                                // and requests a new socket; a length equal to the array length
                                // still fits.
                                if (messagelen > byteArray.arr.length) {
                                    throw new ArrayIndexOutOfBoundsException(messagelen);
                                }


                                byteArray.reset();

                                // A read may return fewer bytes than asked, so loop until the
                                // whole body is in; a stream that ends first throws.
                                for (int len = 0; len < messagelen; ) {
                                    // The body is read into arr from index 0, over the length
                                    // bytes.
                                    final int tempLength = this.socket.getInputStream().read(byteArray.arr, len, messagelen - len);
                                    if (tempLength < 0) {
                                        throw new EOFException();
                                    }
                                    len += tempLength;
                                }


                                byteArray.length = messagelen;

                                // When DialerService.signalingMode is 103,
                                // ConnectionNotifier.decode is given the body, and its return
                                // becomes the buffer length.
                                if (DialerService.signalingMode == 103) {
                                    byteArray.length = ConnectionNotifier.decode(byteArray.arr, byteArray.offset, byteArray.length);
                                }
                            }
                            // Set after a full message, so the finally block closes this socket
                            // and requests another even if an earlier close had cleared the flag.
                            socketValid = true;
                            {
                                // The header-and-length framing skipped the transport header on the stream; only an HTTP body has it removed here.
                                if (StunProvider.getStunInfo2().getCurrentSignalingExtension().equals("504") && StunProvider.getStunInfo2().getHeaderLength() > 0) {
                                    this.provider.removeHeader(byteArray);
                                }
                                // The test uses messagelen as read from the stream, not
                                // byteArray.length after decode or removeHeader.
                                if (messagelen > 0) {
                                    this.provider.processReceivedData(byteArray);
                                }
                            }
                        } catch (SocketTimeoutException e) {
                            // A timeout keeps socketValid true, so finally replaces the socket.
                            socketValid = true;
                        } catch (ArrayIndexOutOfBoundsException e) {
                            // An oversize length pauses the loop and keeps socketValid true, so
                            // finally closes the socket and requests a new one.
                            paused = true;

                            socketValid = true;
                        } catch (Exception e) {
                            e.printStackTrace();

                            // socketValid keeps its value, so after a close by this class no new
                            // socket is requested.
                            paused = true;
                        } finally {
                            // Runs after every pass, a successful read included: drop the socket and ask for a new one
                            if (listener != null && socketValid) {
                                try {
                                    if (this.socket != null && !this.socket.isClosed()) {
                                        this.socket.close();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                Logger2.debug("Requesting to create new socket");

                                listener.requestNewSocket();
                            }

                        }
                    }
                    Logger2.debug(" OUT OF WHILE ");

                break;

        }


    }
}
