package app.io;

import androidx.constraintlayout.core.widgets.analyzer.q_2;

import com.elvalio.http.util.CharArrayBuffer;

import java.io.IOException;

/**
 * Byte and line input source; every operation may throw IOException.
 */
public interface InputBuffer {

    q_2 getMetrics();

    int read(byte[] buffer, int off, int len) throws IOException;

    int readByte() throws IOException;

    int readLine(CharArrayBuffer charBuffer) throws IOException;

    boolean isDataAvailable(int timeout) throws IOException;
}
