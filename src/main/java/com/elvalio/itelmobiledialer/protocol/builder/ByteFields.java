/*
 * Reads unsigned big-endian values: four bytes at off into an int, or two bytes into 0..65535.
 */
package com.elvalio.itelmobiledialer.protocol.builder;

/** Big-endian fields of the media extension headers. */
public final class ByteFields {
    public static int readField(byte[] b, int off) { return (b[off] & 0xFF) << 24 | (b[off + 1] & 0xFF) << 16 | (b[off + 2] & 0xFF) << 8 | b[off + 3] & 0xFF; }

    public static int readHeaderField(byte[] b, int off) { return (b[off] & 0xFF) << 8 | b[off + 1] & 0xFF; }
}
