package app.http.io;

import org.apache.http.io.HttpTransportMetrics;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.CharArrayBuffer;

import app.io.LengthProvider;
import app.io.OutputBuffer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * Buffers bytes for out; each text line ends in CRLF and is either written one byte per char or
 * encoded with charset.
 */
public final class SessionOutputBuffer implements OutputBuffer, LengthProvider
{
  /** The output stream to which data will be written. */
  public OutputStream out;

  /**
   * The output buffer. **/
  public ByteArrayBuffer buffer;

  /** Metrics for the Output Stream */
  public HttpTransportMetrics metrics;
  
  public static final byte[] CRLF = new byte[] {'\r','\n'};

  public int bufferLimit;
  
  // The following members are used to encode characters before writing
  /** The charset encoder, or <code>null</code> if not initialized. */
  public CharsetEncoder encoder;

  /** The byte buffer for writing to the session. */
  public ByteBuffer encodeBuffer;

  /** Whether characters are written as single bytes instead of being encoded */
  public boolean charByChar;

  /** Actually used character set */
  public Charset charset;

  /** Action for handling malformed-input errors. */
  public CodingErrorAction malformedAction;

  /** Action for handling unmappable-character errors. */
  public CodingErrorAction unmappableAction;


  @Override
  public HttpTransportMetrics getMetrics()
  {
	  return metrics;
  }

  /**
	 * Returns the number of bytes currently held in the buffer.
	 * 
	 * @return The number of buffered bytes.
	 */
  @Override
  public int length()
  {
	  return buffer.length();
  }

    @Override
    public void write(final byte[] b, final int off, final int len) throws IOException
    {
    	// A null array is ignored instead of raising an error.
    	if (b == null) {
    		return;
    	}        
    	// Is the array larger than the buffer limit or the buffer capacity?
    	if (len > this.bufferLimit || len > this.buffer.capacity()) {
    		// Flush the buffer and then write the data directly to the stream
    		flushBuffer();
    		// A chunk too big for the buffer skips it, but the buffer is flushed first so earlier
    		// bytes stay ahead in the stream.
    		this.out.write(b, off, len);
    		this.metrics.getClass();
    	} else {
    		// Do we need to flush first?
    		if (len > buffer.capacity()-buffer.length()) {
    			// Flushes only when the chunk won't fit the free space, e.g. capacity 8192, 8000
    			// used, len 300.
    			flushBuffer();
    		}
    		buffer.append(b, off, len);
    	}
    }

    @Override
    public void writeLine(final String s) throws IOException
    {
    	if (s == null) {
    		return;
    	}
        if (s.length() > 0)
        {
            if(charByChar)
            {
                for (int i = 0; i < s.length(); i++) {
                    writeByte(s.charAt(i));
                }
            }
            else
            {
                encodeChars(CharBuffer.wrap(s));
            }
            
        }
        // CRLF is written even for an empty string, so "" yields just the two bytes.
        write(CRLF,0,CRLF.length);
    }

    @Override
    public void writeLineBuffer(final CharArrayBuffer s) throws IOException
    {
    	if (s == null) {
    		return;
    	}
        if (charByChar) {
      	   int off = 0;
      	   int remaining = s.length();
            while (remaining > 0) {
          	  // Copies what fits in the free space; when that is 0 the buffer is full and the
          	  // flush below frees room, so the loop always advances.
          	  int i = Math.min(buffer.capacity()-buffer.length(), remaining);
              if (i > 0) {
                  buffer.append(s, off, i);
              }
              if (buffer.isFull()) {
                  flushBuffer();
              }
              off += i;
              remaining -= i;
            }
        } else {
      	  encodeChars(CharBuffer.wrap(s.buffer(), 0, s.length()));
        }
        write(CRLF,0,CRLF.length);
    }

    @Override
    public void writeByte(final int b) throws IOException
    {
        if (this.buffer.isFull()) {
            flushBuffer();
        }
        this.buffer.append(b);
    }

    /**
     * Writes the buffered bytes to out without flushing out; flush() does both.
     */
    public void flushBuffer() throws IOException
    {
        final int len = this.buffer.length();
        if (len > 0) {
            this.out.write(this.buffer.buffer(), 0, len);
            this.buffer.clear();
            this.metrics.getClass();
        }
    }
    
    @Override
    public void flush() throws IOException
    {
        flushBuffer();
        this.out.flush();
    }

	public void handleCoderResult(CoderResult coderResult) throws IOException {
		// Only the REPORT action yields an error result here, thrown as a
		// CharacterCodingException.
		if (coderResult.isError())
			coderResult.throwException();
		((Buffer) encodeBuffer).flip();
		while (encodeBuffer.hasRemaining())
			writeByte(encodeBuffer.get());

		encodeBuffer.compact();
	}

	public void encodeChars(CharBuffer chbuffer) throws IOException {
		if (!chbuffer.hasRemaining())
			return;
		if (encoder == null) {
			// Created once and reused, so later changes to charset or the actions do not reach it.
			encoder = charset.newEncoder();
			encoder.onMalformedInput(malformedAction);
			encoder.onUnmappableCharacter(unmappableAction);
		}
		if (encodeBuffer == null)
			encodeBuffer = ByteBuffer.allocate(1024);
		// The reused encoder must be reset before each new input.
		encoder.reset();
		while (chbuffer.hasRemaining())
			handleCoderResult(encoder.encode(chbuffer, encodeBuffer, true));
		// Emits any bytes the encoder still holds after the last input.
		handleCoderResult(encoder.flush(encodeBuffer));
		((Buffer) encodeBuffer).clear();
	}
}
