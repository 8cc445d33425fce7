package com.elvalio.itelmobiledialer.util;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Growable byte buffer: bytes arr[offset, offset+length). */
public final class ByteArray implements Serializable {
    public byte[] arr;
    public int offset;
    public int length;

    public ByteArray() { this(100); }

    public ByteArray(int capacity) { arr = new byte[Math.max(capacity, 1)]; }

    public ByteArray(String s) {
        this(s == null ? 1 : s.length() + 16);
        append(s);
    }

    public ByteArray(byte[] b, int off, int len) {
        this(len);
        append(b, off, len);
    }

    private void ensure(int extra) {
        int need = offset + length + extra;
        if (need > arr.length) arr = Arrays.copyOf(arr, Math.max(need, arr.length * 2));
    }

    public ByteArray reset() {
        offset = 0;
        length = 0;
        return this;
    }

    public ByteArray copy(ByteArray b) {
        reset();
        return b == null ? this : append(b.arr, b.offset, b.length);
    }

    public ByteArray copy(byte[] b) {
        reset();
        return append(b, 0, b.length);
    }

    public ByteArray append(byte[] b, int off, int len) {
        ensure(len);
        System.arraycopy(b, off, arr, offset + length, len);
        length += len;
        return this;
    }

    public ByteArray append(ByteArray b) { return b == null ? this : append(b.arr, b.offset, b.length); }

    public ByteArray append(String s) {
        if (s == null) return this;
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        return append(b, 0, b.length);
    }

    public ByteArray append(int i) { return append(Integer.toString(i)); }

    public ByteArray append(long l) { return append(Long.toString(l)); }

    public ByteArray append(char c) { return appendByte(c); }

    public ByteArray appendByte(int b) {
        ensure(1);
        arr[offset + length++] = (byte) b;
        return this;
    }

    public ByteArray appendByte(long b) { return appendByte((int) b); }

    public ByteArray prepend(ByteArray b) {
        byte[] old = getBytes();
        reset();
        append(b);
        return append(old, 0, old.length);
    }

    public boolean isEmpty() { return length == 0; }

    public int getLength() { return length; }

    public byte[] getBytes() { return Arrays.copyOfRange(arr, offset, offset + length); }

    public boolean startsWith(String s) { return toString().startsWith(s); }

    @Override
    public String toString() { return new String(arr, offset, length, StandardCharsets.UTF_8); }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteArray && Arrays.equals(getBytes(), ((ByteArray) o).getBytes());
    }

    @Override
    public int hashCode() { return Arrays.hashCode(getBytes()); }
}
