/*
 * Contract for reading raw bytes, single bytes and text lines from a buffered transport, with
 * HttpCore transfer metrics and a timed check for pending data.
 */
package app.io;

import org.apache.http.io.HttpTransportMetrics;
import org.apache.http.util.CharArrayBuffer;

import java.io.IOException;

public interface InputBuffer {

    HttpTransportMetrics getMetrics();

    int read(byte[] buffer, int off, int len) throws IOException;

    int readByte() throws IOException;

    int readLine(CharArrayBuffer charBuffer) throws IOException;

    boolean isDataAvailable(int timeout) throws IOException;
}
