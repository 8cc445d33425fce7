/*
 * Input stream over an entity's content that leaves connection cleanup to its ManagedEntity.
 * Reaching the end of the stream triggers releaseIfEnd, an IOException from the wrapped stream
 * triggers abort, and close goes through the entity's closeStream. Each of these sets wrapped to
 * null, after which reads return -1 and available returns 0. Only an explicit close sets closed,
 * and after that further reads throw.
 */
package net.melroro;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.impl.conn.AbstractClientConnAdapter;
import org.apache.http.util.Args;

public final class ManagedInputStream extends InputStream {

    public InputStream wrapped;
    public final ManagedEntity entity;
    /**
     * closed records an explicit close, while a null wrapped records that the stream has already
     * ended or been aborted.
     */
    public boolean closed = false;

    public ManagedInputStream(final InputStream wrapped, final ManagedEntity entity) {
        super();
        Args.notNull(wrapped, "Wrapped stream");
        this.wrapped = wrapped;
        this.closed = false;
        this.entity = entity;
    }

    @Override
    public int available() throws IOException {
        int count = 0;
        if (isOpen()) {
            try {
                count = this.wrapped.available();
            } catch (final IOException ex) {
                abort();
                throw ex;
            }
        }
        return count;
    }

    public void abort() throws IOException {
        if (this.wrapped != null) {
            try {
                // With an entity, the connection is aborted rather than the stream closed; if the
                // entity's connection is already null, nothing is closed and only wrapped is
                // cleared.
                if (this.entity != null) {
                    if(this.entity.connection != null){
                        ((AbstractClientConnAdapter) this.entity.connection).abortConnection();
                    }
                } else {
                    this.wrapped.close();
                }
            } finally {
                this.wrapped = null;
            }
        }
    }


    public void releaseIfEnd(int readBytes) throws IOException {
        if (this.wrapped != null) {
            // Only a negative count, the end marker, triggers cleanup; a count of 0, as from a
            // zero-length read, leaves the stream open.
            if(readBytes < 0){
                // end of stream: mark the connection reusable if allowed, then release it
                try {
                    if (this.entity != null) {
                        try {
                            if (this.entity.connection != null) {
                                // The stream has reached its end here, so closing it before the
                                // connection is marked reusable leaves nothing unread.
                                if (this.entity.reusable) {
                                    this.wrapped.close();
                                    ((AbstractClientConnAdapter) this.entity.connection).markReusable();
                                } else {
                                    ((AbstractClientConnAdapter) this.entity.connection).unmarkReusable();
                                }
                            }
                        } finally {
                            this.entity.releaseConnection();
                        }
                    }
                    else {
                        this.wrapped.close();
                    }
                } finally {
                    this.wrapped = null;
                }
            }
        }
    }

    @Override
    public void close() throws IOException {
        // closed is set first, so reads fail afterwards even if closing the wrapped stream throws.
        this.closed = true;
        if (this.wrapped != null) {
            try {
                if (this.entity != null) {
                    this.entity.closeStream(this.wrapped);
                } else {
                    this.wrapped.close();
                }
            } finally {
                this.wrapped = null;
            }
        }
    }

    public boolean isOpen() throws IOException {
        // Reading after close throws, but reading after the end of the stream or an abort just
        // reports no data.
        if (this.closed) {
            throw new IOException("Attempted read on closed stream.");
        }
        return this.wrapped != null;
    }

    @Override
    public int read() throws IOException {
        int readBytes = -1;
        if (isOpen()) {
            try {
                readBytes = this.wrapped.read();
                releaseIfEnd(readBytes);
            } catch (final IOException ex) {
                abort();
                throw ex;
            }
        }
        return readBytes;
    }

    @Override
    public int read(final byte[] b) throws IOException {
        // A null array throws NullPointerException here, through b.length.
        return read(b, 0, b.length);
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        int l = -1;
        if (isOpen()) {
            try {
                l = this.wrapped.read(b, off, len);
                releaseIfEnd(l);
            } catch (final IOException ex) {
                abort();
                throw ex;
            }
        }
        return l;
    }
}
