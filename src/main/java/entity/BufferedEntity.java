/*
 * Wraps an HTTP entity in one of two modes, set by the constructor used. In mode 0, a
 * non-repeatable entity or one of unknown length is read fully into a byte array, which then
 * serves later reads; otherwise the entity is read through unchanged. In mode 1, it holds a
 * request wrapper and sets that wrapper's consumed flag whenever the content is written or
 * fetched, passing everything else to the wrapped entity. Each overridden method switches on mode.
 */
package entity;

import org.apache.http.HttpEntity;
import org.apache.http.impl.client.EntityEnclosingRequestWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class BufferedEntity extends WrappedEntity
{
    /**
     * 0 from the entity-only constructor and 1 from the request constructor; the switches treat
     * any non-zero value like 1.
     */
    public final int mode;

    /**
     * Holds a byte array or null in mode 0 and the request wrapper in mode 1; the casts in writeTo
     * and getContent depend on this pairing.
     */
    public final Object buffer;

    public BufferedEntity(final HttpEntity content)
        throws IOException
    {
        super(content);
        mode = 0;
        // Example: a repeatable entity of length 512 leaves buffer null, while a stream of length
        // -1 is copied into memory here, which consumes the original.
        if ((!content.isRepeatable()) || (content.getContentLength() < 0))
        {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            content.writeTo(baos);
            baos.flush();
            buffer = baos.toByteArray();
        }
        else
            buffer = null;
    }

    public BufferedEntity(final EntityEnclosingRequestWrapper request, final HttpEntity entity)
    {
        super(entity);
        mode = 1;
        buffer = request;
    }

    @Override
    public final boolean isChunked()
    {
        final HttpEntity c = wrapped;
        switch (mode)
        {
            case 0:
                // Buffered bytes have a known length, so they are never reported as chunked.
                return (buffer == null) && (c.isChunked());
            default:
                return c.isChunked();
        }
    }

    @Override
    public final void writeTo(final OutputStream out)
        throws IOException
    {
        final int mode = this.mode;
        final Object buffer = this.buffer;
        switch (mode)
        {
            case 0:
            {
                final byte[] b = (byte[])buffer;
                if (b != null)
                    out.write(b);
                else
                    super.writeTo(out);
                break;
            }
            default:
                ((EntityEnclosingRequestWrapper)buffer).consumed = true;
                super.writeTo(out);
                break;
        }
    }

    @Override
    public final boolean isRepeatable()
    {
        switch (mode)
        {
            case 0:
                // Mode 0 is always repeatable: buffer is null only when the wrapped entity is
                // already repeatable.
                return true;
            default:
                return wrapped.isRepeatable();
        }
    }

    @Override
    public final boolean isStreaming()
    {
        final HttpEntity c = wrapped;
        switch (mode)
        {
            case 0:
                return (buffer == null) && (c.isStreaming());
            default:
                return c.isStreaming();
        }
    }

    @Override
    public final InputStream getContent() throws IOException
    {
        final HttpEntity c = wrapped;
        final int mode = this.mode;
        final Object buffer = this.buffer;
        switch (mode)
        {
            case 0:
            {
                final byte[] b = (byte[])buffer;
                return b != null ? new ByteArrayInputStream(b) : c.getContent();
            }
            default:
                ((EntityEnclosingRequestWrapper)buffer).consumed = true;
                return c.getContent();
        }
    }

    @Override
    public final long getContentLength()
    {
        final HttpEntity c = wrapped;
        switch (mode)
        {
            case 0:
            {
                final byte[] b = (byte[])buffer;
                // The buffered array's size replaces the wrapped length, which may have been -1.
                return (b != null) ? b.length : c.getContentLength();
            }
            default:
                return c.getContentLength();
        }
    }
}
