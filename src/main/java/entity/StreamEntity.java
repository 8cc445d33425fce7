package entity;

import app.http.io.EmptyStream;
import graphics.ColorStateListUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamEntity extends BaseEntity
{
    public InputStream content;
    public long contentLength;

    @Override
    public final boolean a()
    {
        final InputStream content = this.content;
        return (content != null) && (content != EmptyStream.INSTANCE);
    }

    @Override
    public final void writeTo(final OutputStream os)
        throws IOException
    {
        final InputStream content = g();
        try
        {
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
            content.close();
        }
    }

    @Override
    public final boolean e()
    {
        return false;
    }

    @Override
    public final InputStream g()
    {
        ColorStateListUtils.check("Content has not been provided", content != null);
        return content;
    }

    @Override
    public final long h()
    {
        return contentLength;
    }
}
