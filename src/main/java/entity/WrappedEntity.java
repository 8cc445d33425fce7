package entity;

import com.elvalio.http.Header;
import com.elvalio.http.HttpEntity;

import java.io.IOException;
import java.io.OutputStream;

import codec.FrameEncoder;

public abstract class WrappedEntity implements HttpEntity
{
    public final HttpEntity wrapped;

    public WrappedEntity(final HttpEntity entity)
    {
        FrameEncoder.notNull("Wrapped entity", entity);
        wrapped = entity;
    }

    @Override
    public boolean a()
    {
        return wrapped.a();
    }

    @Override
    public final Header b()
    {
        return wrapped.b();
    }

    @Override
    public void writeTo(final OutputStream out)
        throws IOException
    {
        wrapped.writeTo(out);
    }

    @Override
    public final Header d()
    {
        return wrapped.d();
    }

    @Override
    public boolean f()
    {
        return wrapped.f();
    }

    @Override
    public long h()
    {
        return wrapped.h();
    }
}
