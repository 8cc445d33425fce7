/*
 * Builds a request in a ByteArrayOutputStream. start writes the type and a zero length
 * placeholder, each put appends a field and refreshes buffer, and toBytes patches the length into
 * a copy.
 */
package protocol;

import java.io.ByteArrayOutputStream;

/** A request packet: u16 type, u16 length of the bytes after the header, then u16 tag, u16 length, value fields. */
public final class PacketBuilder {
    public final int type;
    public byte[] buffer;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public PacketBuilder(int type) {
        this.type = type;
    }

    /**
     * Must run before any put, since it writes the header; it also clears earlier fields, so one
     * builder can be refilled.
     */
    public void start() {
        out.reset();
        // write keeps only the low 8 bits, so type >> 8 and type give the big-endian high and low
        // bytes.
        out.write(type >> 8);
        out.write(type);
        out.write(0);
        out.write(0);
        buffer = out.toByteArray();
    }

    public void putString(int tag, String value) {
        put(tag, value == null ? new byte[0] : value.getBytes());
    }

    public void putInt(int tag, int value) {
        put(tag, new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
    }

    private void put(int tag, byte[] value) {
        out.write(tag >> 8);
        out.write(tag);
        out.write(value.length >> 8);
        out.write(value.length);
        out.write(value, 0, value.length);
        buffer = out.toByteArray();
    }

    public static byte[] toBytes(byte[] packet) {
        byte[] bytes = packet.clone();
        // The length excludes the 4-byte header. Type 266 with field 769 "alice" is 13 bytes, so 9
        // is written. The packet must hold at least the header.
        int length = bytes.length - 4;
        bytes[2] = (byte) (length >> 8);
        bytes[3] = (byte) length;
        return bytes;
    }

    public static int readShort(byte[] data, int offset) {
        return (data[offset] & 0xff) << 8 | data[offset + 1] & 0xff;
    }
}
