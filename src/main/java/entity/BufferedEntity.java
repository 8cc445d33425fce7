/*
 * Wraps an entity in one of two modes fixed by the constructor. In mode 0 the wrapped content may
 * be copied once into a byte array, and after that writes, streams and length all come from those
 * bytes. In mode 1 the buffer field holds a WrappedRequest, which is marked consumed whenever the
 * body is written or its stream is taken. Because the type of buffer depends on mode, each method
 * switches on mode before casting it.
 */
package entity;

import com.elvalio.http.HttpEntity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import client.WrappedRequest;

public final class BufferedEntity extends WrappedEntity
{
    public final int mode;

    public final Object buffer;

    /**
     * The content is copied unless content.e() is true and content.h() is zero or more; for
     * example, h() returning -1 forces a copy. The copy calls writeTo right away, so the wrapped
     * body is read during construction and any IOException reaches the caller.
     */
    public BufferedEntity(final HttpEntity content)
        throws IOException
    {
        super(content);
        mode = 0;
        if ((!content.e()) || (content.h() < 0))
        {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            content.writeTo(baos);
            baos.flush();
            buffer = baos.toByteArray();
        }
        else
            buffer = null;
    }

    public BufferedEntity(final WrappedRequest request, final HttpEntity entity)
    {
        super(entity);
        mode = 1;
        buffer = request;
    }

    @Override
    public final boolean a()
    {
        final HttpEntity c = wrapped;
        switch (mode)
        {
            case 0:
                // Once bytes are buffered this returns false, whatever the wrapped entity reports.
                return (((byte[])buffer) == null) && (c.a());
            default:
                return c.a();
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
                ((WrappedRequest)buffer).consumed = true;
                super.writeTo(out);
                break;
        }
    }

    @Override
    public final boolean e()
    {
        switch (mode)
        {
            case 0:
                return true;
            default:
                return wrapped.e();
        }
    }

    @Override
    public final boolean f()
    {
        final HttpEntity c = wrapped;
        switch (mode)
        {
            case 0:
                return (((byte[])buffer) == null) && (c.f());
            default:
                return c.f();
        }
    }

    @Override
    public final InputStream g()
    {
        final HttpEntity c = wrapped;
        final int mode = this.mode;
        final Object buffer = this.buffer;
        switch (mode)
        {
            case 0:
            {
                final byte[] b = (byte[])buffer;
                return b != null ? new ByteArrayInputStream(b) : c.g();
            }
            default:
                ((WrappedRequest)buffer).consumed = true;
                return c.g();
        }
    }

    @Override
    public final long h()
    {
        final HttpEntity c = wrapped;
        switch (mode)
        {
            case 0:
            {
                final byte[] b = (byte[])buffer;
                // The buffered length takes precedence; for example, a 12-byte copy gives 12.
                return (b != null) ? b.length : c.h();
            }
            default:
                return c.h();
        }
    }
}
