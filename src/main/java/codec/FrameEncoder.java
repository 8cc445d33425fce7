package codec;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/** MQTT-style framing: CONNECT/CONNACK on a new socket, then each message as a PUBLISH on topic "s". */
public final class FrameEncoder {
    static final byte[] CONNECT = {0x10, 0x10, 0, 4, 'M', 'Q', 'T', 'T', 4, 2, 0, 60, 0, 4, 'd', 'i', 'a', 'l'};

    /** Sends CONNECT and reads the CONNACK; true when the broker accepts. */
    public static boolean verify(Socket socket) throws IOException {
        socket.getOutputStream().write(CONNECT);
        socket.getOutputStream().flush();
        byte[] ack = new byte[4];
        new DataInputStream(socket.getInputStream()).readFully(ack);
        return ack[0] == 0x20 && ack[1] == 2 && ack[3] == 0;
    }

    /** Turns data into a PUBLISH packet in place; returns its length. */
    public static int encode(ByteArray data) {
        int rem = data.length + 3;
        ByteArray head = new ByteArray(8);
        head.appendByte(0x30);
        do {
            head.appendByte((rem & 0x7f) | (rem > 0x7f ? 0x80 : 0));
            rem >>>= 7;
        } while (rem > 0);
        head.appendByte(0).appendByte(1).appendByte('s');
        data.prepend(head);
        return data.length;
    }

    /** Reads packets until a PUBLISH; its payload goes to buf at off; returns the payload length. */
    public static int readFrame(InputStream stream, byte[] buf, int off) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        while (true) {
            int type = in.readUnsignedByte(), rem = 0;
            for (int shift = 0, b = 0x80; (b & 0x80) != 0; shift += 7) rem |= ((b = in.readUnsignedByte()) & 0x7f) << shift;
            if ((type & 0xf0) != 0x30) {
                in.skipBytes(rem);
                continue;
            }
            int topic = in.readUnsignedShort(), len = rem - 2 - topic;
            in.skipBytes(topic);
            if (off + len > buf.length) throw new IOException("frame too long: " + len);
            in.readFully(buf, off, len);
            return len;
        }
    }
}
