package app.io;

import androidx.constraintlayout.core.widgets.analyzer.q_2;

import com.elvalio.http.util.CharArrayBuffer;

import java.io.IOException;

/**
 * Byte and line output sink with an explicit flush(); every operation may throw IOException.
 */
public interface OutputBuffer {

    q_2 getMetrics();

    void write(byte[] data, int off, int len) throws IOException;

    void writeLine(String s) throws IOException;

    void writeLineBuffer(CharArrayBuffer charbuffer) throws IOException;

    void writeByte(int b) throws IOException;

    void flush() throws IOException;
}
