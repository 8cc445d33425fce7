/*
 * HTTP entity bound to a client connection; it decides, at stream end or close, whether that
 * connection may be reused, and then releases it. Content is read through ManagedInputStream,
 * which calls back closeStream and releaseConnection, and writeTo does the same work after a bulk
 * write. At runtime connection must be an AbstractClientConnAdapter, since every use casts to it.
 */
package net.melroro;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;

import entity.WrappedEntity;

import org.apache.http.HttpEntity;
import org.apache.http.impl.conn.AbstractClientConnAdapter;
import org.apache.http.util.Args;
import org.apache.http.util.EntityUtils;

public final class ManagedEntity extends WrappedEntity {

    public ManagedConnection connection;
    public final boolean reusable;

    public ManagedEntity(final HttpEntity entity,
                         final ManagedConnection connection,
                         final boolean reusable) {
        super(entity);
        Args.notNull(connection, "Connection");
        this.connection = connection;
        this.reusable = reusable;
    }

    @Override
    public boolean isRepeatable() {
        // The content streams once from the live connection, so it cannot be produced a second
        // time.
        return false;
    }

    @Override
    public InputStream getContent() throws IOException {
        return new ManagedInputStream(wrapped.getContent(), this);
        // the cleanup is done when the wrapper stream is closed
    }

    @Override
    public void writeTo(final OutputStream outStream) throws IOException {
        super.writeTo(outStream);
        // A null connection means it has already been released, so there is nothing more to do.
        if (this.connection == null) {
            return;
        }

        try {
            // For a reusable connection the rest of the entity is consumed first, so no unread
            // body is left on it when it is marked reusable; otherwise it is flagged as not
            // reusable.
            if (this.reusable){
                EntityUtils.consume(wrapped);
                ((AbstractClientConnAdapter) this.connection).markReusable();
            }
            else{
                ((AbstractClientConnAdapter) this.connection).unmarkReusable();
            }
        } finally {
            releaseConnection();
        }
    }

    /**
     * Releases the connection, if any, and forgets it.
     */

    public void releaseConnection() {

        if (this.connection != null) {
            try {
                ((AbstractClientConnAdapter) this.connection).releaseConnection();
            } finally {
                // connection is set to null even if the release throws, so any later call, from
                // here or from the stream, does nothing.
                this.connection = null;
            }
        }
    }

    public void closeStream(final InputStream instream) throws IOException {
        try {
            if (this.connection != null) {
                // A connection that is not reusable is only flagged and instream is not closed;
                // the finally block still releases it.
                if (this.reusable) {
                    // remember whether the connection was open before closing the stream
                    final boolean isOpen = ((AbstractClientConnAdapter) this.connection)
                            .isOpen();
                    try {
                        instream.close();
                        ((AbstractClientConnAdapter) this.connection).markReusable();
                    } catch (final SocketException ex) {
                        // may happen if the connection was closed
                        if (isOpen) {
                            throw ex;
                        }
                    }
                }
                else{
                    ((AbstractClientConnAdapter) this.connection).unmarkReusable();
                }
            }
        } finally {
            releaseConnection();
        }
    }
}
