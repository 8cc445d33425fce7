/*
 * Contract for a buffered byte sink that writes raw bytes, single bytes and text lines, exposes
 * HttpCore transport metrics and flushes pending output.
 */
package app.io;

import org.apache.http.io.HttpTransportMetrics;
import org.apache.http.util.CharArrayBuffer;

import java.io.IOException;

public interface OutputBuffer {

    HttpTransportMetrics getMetrics();

    void write(byte[] data, int off, int len) throws IOException;

    void writeLine(String s) throws IOException;

    void writeLineBuffer(CharArrayBuffer charbuffer) throws IOException;

    void writeByte(int b) throws IOException;

    void flush() throws IOException;
}
