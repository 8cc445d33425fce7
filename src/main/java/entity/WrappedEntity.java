/*
 * Base decorator that forwards each HttpEntity call it declares to the entity passed in, rejecting
 * null through Args.notNull. Content type and encoding are final pass-throughs. Streaming,
 * chunking, length, writing and consuming can be overridden by subclasses that change how the body
 * is produced.
 */
package entity;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.util.Args;

import java.io.IOException;
import java.io.OutputStream;

public abstract class WrappedEntity implements HttpEntity
{
    public final HttpEntity wrapped;

    public WrappedEntity(final HttpEntity entity)
    {
        Args.notNull(entity, "Wrapped entity");
        wrapped = entity;
    }

    @Override
    public boolean isStreaming()
    {
        return wrapped.isStreaming();
    }

    @Override
    public final Header getContentType()
    {
        return wrapped.getContentType();
    }

    @Override
    public void writeTo(final OutputStream out)
        throws IOException
    {
        wrapped.writeTo(out);
    }

    @Override
    public final Header getContentEncoding()
    {
        return wrapped.getContentEncoding();
    }

    @Override
    public boolean isChunked()
    {
        return wrapped.isChunked();
    }

    @Override
    public long getContentLength()
    {
        return wrapped.getContentLength();
    }

    @Override
    public void consumeContent()
        throws IOException
    {
        wrapped.consumeContent();
    }
}
