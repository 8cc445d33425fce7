package com.elvalio.itelmobiledialer.protocol.builder;

import com.elvalio.itelmobiledialer.util.RandomSource;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * SSH-style framing: after the version lines are exchanged (register), each message is a binary
 * packet [u32 length][u8 padding][payload][padding], length = 1 + payload + padding, padding 4..11
 * so the packet is a multiple of 8.
 */
public final class ResumeWaiter implements ResetHandler {
    public static final String VERSION = "SSH-2.0-OpenSSH_8.9p1\r\n";

    @Override
    public void register(Socket socket) throws IOException {
        socket.getOutputStream().write(VERSION.getBytes("US-ASCII"));
        socket.getOutputStream().flush();
        InputStream in = socket.getInputStream();
        for (int c = 0; c != '\n'; ) if ((c = in.read()) < 0) throw new IOException("closed during version exchange");
    }

    /** The version exchange on a fresh media socket: true once the server's version line came. */
    public boolean handshake(Socket socket) {
        try {
            register(socket);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Wraps buf[off..off+len) in place; returns the packet length. */
    public int encode(byte[] buf, int off, int len) {
        int pad = (8 - (len + 5) % 8) % 8;
        if (pad < 4) pad += 8;
        int plen = 1 + len + pad;
        System.arraycopy(buf, off, buf, off + 5, len);
        buf[off] = (byte) (plen >>> 24);
        buf[off + 1] = (byte) (plen >>> 16);
        buf[off + 2] = (byte) (plen >>> 8);
        buf[off + 3] = (byte) plen;
        buf[off + 4] = (byte) pad;
        RandomSource.randomize(buf, off + 5 + len, pad);
        return 4 + plen;
    }

    /** Reads one packet; its payload goes to buf at off; returns the payload length. */
    public int readFrame(InputStream stream, byte[] buf, int off) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        int plen = in.readInt(), pad = in.readUnsignedByte(), len = plen - 1 - pad;
        if (len < 0 || off + len > buf.length) throw new IOException("bad packet length " + plen);
        in.readFully(buf, off, len);
        in.skipBytes(pad);
        return len;
    }
}
