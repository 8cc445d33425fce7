/*
 * HTTP entity whose content stream and length are assigned directly through its public fields
 * before use. It can be sent only once, because writeTo closes the stream after copying it.
 */
package entity;

import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.impl.io.EmptyInputStream;
import org.apache.http.util.Asserts;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamEntity extends AbstractHttpEntity
{
    public InputStream content;
    public long contentLength;

    @Override
    public final boolean isStreaming()
    {
        // The shared empty stream counts as not streaming, just like null.
        return (content != null) && (content != EmptyInputStream.INSTANCE);
    }

    @Override
    public final void writeTo(final OutputStream os)
        throws IOException
    {
        final InputStream content = getContent();
        try
        {
            // Copies in 4096-byte chunks until read returns -1 at end of stream.
            final byte[] buf = new byte[4096];
            while (true)
            {
                final int i = content.read(buf);
                if (i == -1)
                    break;
                os.write(buf, 0, i);
            }
        }
        finally
        {
            // Closes even when a read or write throws, which is why isRepeatable returns false.
            content.close();
        }
    }

    @Override
    public final boolean isRepeatable()
    {
        return false;
    }

    @Override
    public final InputStream getContent()
    {
        // Throws IllegalStateException if content was never set, so writeTo fails the same way.
        Asserts.check(content != null, "Content has not been provided");
        return content;
    }

    @Override
    public final long getContentLength()
    {
        // Returned as assigned; it stays 0 unless set.
        return contentLength;
    }
}
