package com.elvalio.itelmobiledialer.protocol.builder;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** HTTP-style framing (extension 504): each message is the body of a POST / response with Content-Length. */
public final class HttpEncoder {
    /** Wraps buf[0..len) in place as an HTTP POST; returns the new length. */
    public static int encode(byte[] buf, int len) {
        byte[] head = ("POST /api/v1/sync HTTP/1.1\r\nHost: cdn\r\nContent-Type: application/octet-stream\r\nContent-Length: "
                + len + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(buf, 0, buf, head.length, len);
        System.arraycopy(head, 0, buf, 0, head.length);
        return head.length + len;
    }

    /** Reads one HTTP message; its body goes to buf[0..]; returns the body length. */
    public static int readMessage(InputStream stream, byte[] buf) throws IOException {
        StringBuilder head = new StringBuilder();
        while (!head.toString().endsWith("\r\n\r\n")) {
            int c = stream.read();
            if (c < 0) throw new IOException("closed");
            head.append((char) c);
        }
        int len = 0;
        for (String line : head.toString().split("\r\n"))
            if (line.toLowerCase().startsWith("content-length:")) len = Integer.parseInt(line.substring(15).trim());
        if (len > buf.length) throw new IOException("body too long: " + len);
        new DataInputStream(stream).readFully(buf, 0, len);
        return len;
    }
}
