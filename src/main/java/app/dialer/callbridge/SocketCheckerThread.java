/*
 * Runs one network check on its own thread, and the mode picks which one. Modes 0 and 1 resolve
 * the host, open TCP to port 443, send the detector's client hello and read one TLS record. A
 * positive count raises the detector's shared progress by 100 in mode 0 and by 1 in mode 1. Any
 * other mode frames the stored packet, sends it to the switch on port + 1, reads the reply on a
 * second connection at port + 2 and passes the decoded reply to the SIP provider. Each path closes
 * its sockets in finally.
 */
package app.dialer.callbridge;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ConnectionNotifier;
import com.elvalio.itelmobiledialer.util.RandomSource;
import logging.Logger2;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public final class SocketCheckerThread extends Thread {

    /**
     * Holds the resolved address in modes 0 and 1, and the packet to send in the switch mode.
     */
    public Serializable buffer;
    /**
     * Host name in modes 0 and 1; in the switch mode it is replaced by the reply socket.
     */
    public Object target;
    public final int mode;
    /**
     * A NetworkDetector or a SIPProvider, cast in run() according to mode.
     */
    public final Runnable provider;
    public Socket socket;

    /**
     * Does not start the thread, so the caller must call start().
     */
    public SocketCheckerThread(NetworkDetector networkDetector, String host, int mode) {
        this.mode = mode;
        provider = networkDetector;
        target = host;
    }

    @Override
    public void run() {
        switch(mode) {
            case 0:
                NetworkDetector checker = (NetworkDetector) provider;


                try {
                    buffer = InetAddress.getByName((String) target);
                    socket = new Socket((InetAddress) buffer, 443);
                    socket.setSoTimeout(3000);
                    OutputStream out = socket.getOutputStream();
                    out.write(NetworkDetector.buildClientHello());
                    // A positive result from readTlsRecord counts as a site that answered.
                    int length = NetworkDetector.readTlsRecord(socket.getInputStream());

                    Logger2.info("[" + checker.sessionId + "] val: " + checker.progress + " Google site checker byte count: " + length);
                    if(length > 0){
                        // Mode 0 adds 100 per success, so one success here outweighs up to 99
                        // mode-1 successes on the same counter.
                        checker.progress = checker.progress + 100;
                    }

                } catch(UnknownHostException e) {
                    Logger2.error(e);
                } catch(IOException e1) {
                    Logger2.error(e1);
                } finally {
                    // Runs after success or after either caught exception, so the probe socket
                    // does not outlive the check.
                    closeSocket();
                }
                break;
            case 1:
                NetworkDetector checker1 = (NetworkDetector) provider;
                try {
                    buffer = InetAddress.getByName((String) target);
                    socket = new Socket((InetAddress) buffer, 443);
                    socket.setSoTimeout(3000);
                    OutputStream out = socket.getOutputStream();
                    out.write(NetworkDetector.buildClientHello());
                    int length = NetworkDetector.readTlsRecord(socket.getInputStream());

                    Logger2.info("[" + checker1.sessionId + "] val: " + checker1.progress + " Site checker byte count: " + length);
                    if(length > 0){
                        checker1.progress++;
                    }

                } catch(UnknownHostException e1) {
                    Logger2.error(e1);
                } catch(IOException e2) {
                    Logger2.error(e2);
                } finally {
                    closeSocket();
                }
                break;
            default:

                try {
                    socket = new Socket();
                    // Sends go to switch port + 1 and replies come back on a separate connection
                    // to port + 2; each connect waits at most 2000 ms.
                    socket.connect(new InetSocketAddress(SIPProvider.switchAddress.getAddress(), SIPProvider.switchAddress.getPort() + 1), 2000);
                    socket.setTcpNoDelay(true);
                    // The reply socket's 10000 ms read timeout bounds every blocking read below.
                    target = new Socket();
                    ((Socket) target).connect(new InetSocketAddress(SIPProvider.switchAddress.getAddress(), SIPProvider.switchAddress.getPort() + 2), 2000);
                    ((Socket) target).setTcpNoDelay(true);
                    ((Socket) target).setSoTimeout(10000);
                    // Frame prefix: headerLength header bytes, then a two-byte big-endian payload
                    // length.
                    ByteArray arr = new ByteArray(2 + StunProvider.getStunInfo2().getHeaderLength());

                    byte[] header = SIPProvider.getHeaderBytes();
                    if (StunProvider.getStunInfo2().getHeaderLength() > 0) {
                        // Copies at most headerLength bytes of the SIP header. With a 4-byte
                        // header and headerLength 6, bytes 0 to 3 are copied and bytes 4 and 5 get
                        // random values.
                        System.arraycopy(header, 0, arr.arr, 0, header.length > StunProvider.getStunInfo2().getHeaderLength() ? StunProvider.getStunInfo2().getHeaderLength() : header.length);
                       //fill the rest with random bytes if the header length is greater.
                        for(int i = header.length; i < StunProvider.getStunInfo2().getHeaderLength();i++){
                            arr.arr[i] = (byte)(RandomSource.nextRandom()&0xFF);
                        }
                    }

                    ByteArray byteArray = (ByteArray) this.buffer;
                    // Encodes the payload in place and keeps the encoded length, which is what the
                    // prefix must carry.
                    byteArray.length = ConnectionNotifier.encode(byteArray.arr, byteArray.offset, byteArray.length);
                    // High byte first, so an encoded length of 300 is written as 0x01 then 0x2C.
                    arr.arr[StunProvider.getStunInfo2().getHeaderLength()] = (byte) ((((ByteArray) this.buffer).length >> 8) & 0xFF);
                    arr.arr[StunProvider.getStunInfo2().getHeaderLength() + 1] = (byte) (((ByteArray) this.buffer).length & 0xFF);

                    // Limits the prefix to header plus two length bytes before it is put ahead of
                    // the payload.
                    arr.length = 2 + StunProvider.getStunInfo2().getHeaderLength();
                    ((ByteArray) this.buffer).prepend(arr);

                    this.socket.getOutputStream().write(((ByteArray) this.buffer).arr, ((ByteArray) this.buffer).offset, ((ByteArray) this.buffer).length);
                    this.socket.getOutputStream().flush();
                    Logger2.info("Balance Packet sent using TCP length  %s", ((ByteArray) this.buffer).length);
                    int i = 0;
                    int offset = 0;
                    ByteArray arr2 = new ByteArray(2000);
                    // Reads the reply's header and discards it, looping until headerLength bytes
                    // arrive or the stream ends.
                    while (i < StunProvider.getStunInfo2().getHeaderLength() && (offset = ((Socket) this.target).getInputStream().read(arr2.arr, i, StunProvider.getStunInfo2().getHeaderLength() - i)) >= 0) {
                        i += offset;
                    }

                    ((Socket) this.target).getInputStream().read(arr2.arr, 0, 2);
                    byte f = arr2.arr[0];
                    byte f2 = arr2.arr[1];
                    // Masking with 0xff stops sign extension, so the bytes 0x01 and 0x2C give 300
                    // and not a negative value.
                    offset = (f&0xff) << 8;
                    int length = offset|(f2&0xff);
                    // A length above the 2000-byte reply buffer is rejected before any payload is
                    // read.
                    if (length > arr2.arr.length) {
                        throw new IOException("Balance packet length " + length + " exceeds buffer size " + arr2.arr.length);
                    }
                    i = 0;
                    arr2.reset();
                    // Reads until length bytes arrive or the stream ends; arr2.length then records
                    // the count actually received.
                    while (i < length) {
                        int n = ((Socket) target).getInputStream().read(arr2.arr, i, length - i);
                        if(n >= 0){
                            i += n;
                        }else {
                            break;
                        }
                    }
                    arr2.length = i;

                    // Decodes in place, and the decoded length replaces the raw count before the
                    // packet is handed on.
                    arr2.length = ConnectionNotifier.decode(arr2.arr, arr2.offset, i);
                    Logger2.debug("Balance Packet read using TCP length  %s", arr2.length);


                    ((SIPProvider) provider).handlePacket(arr2, SIPProvider.switchAddress);

                }catch(Exception e){
                    // Any failure, including the size check, is printed and the reply is dropped.
                    e.printStackTrace();
                }finally {
                    // Closes the reply socket first, then the send socket through closeSocket.
                    if(target != null && !((Socket) target).isClosed()){
                        try{
                            ((Socket) target).close();
                        }catch(IOException e){
                            e.printStackTrace();
                        }
                    }

                    closeSocket();
                }
        }
    }

    /** Closes the probe socket, if one was opened. */
    private void closeSocket() {
        // Skips a socket that was never created or is already closed; a failed close is only
        // printed.
        if(socket != null && !socket.isClosed()){
            try{
                socket.close();
            }catch(IOException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a switch-mode check and copies the packet into its own 2000-byte ByteArray, which
     * run() encodes and prefixes in place.
     */
    public SocketCheckerThread(SIPProvider sipProvider, ByteArray byteArray) {
        super();
        mode = 2;
        provider = sipProvider;
        buffer = new ByteArray(2000);
        ((ByteArray) buffer).copy(byteArray);
        // The thread starts here, so callers must not call start() again, since Thread allows only
        // one start.
        start();
    }
}
