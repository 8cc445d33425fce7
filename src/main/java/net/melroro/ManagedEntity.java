package net.melroro;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;

import entity.WrappedEntity;

import core.FrameEncoder;

import conn.ConnectionAdapter;

/**
 * Entity wrapper that ties the release of its connection to the content being written out or its
 * stream being closed.
 */
public final class ManagedEntity extends WrappedEntity {

    public ManagedConnection connection;
    public final boolean reusable;

    public ManagedEntity(final com.elvalio.http.g_2 entity,
                         final ManagedConnection connection,
                         final boolean reusable) {
        super(entity);
        FrameEncoder.requireNotNull("Connection", connection);
        this.connection = connection;
        this.reusable = reusable;
    }

    @Override
    public boolean isRepeatable2() {
        return false;
    }

    @Override
    public InputStream getContent() {
        return new ManagedInputStream(wrapped.g(), this);
        // the cleanup is done when the wrapper stream is closed
    }

    @Override
    public void writeTo(final OutputStream outStream) throws IOException {
        super.writeTo(outStream);
        if (this.connection == null) {
            return;
        }

        try {
            // A reusable entity has its remaining content consumed before the connection is marked
            // reusable. The finally block releases the connection even if consuming throws.
            if (this.reusable){
                FrameEncoder.consume(wrapped);
                ((ConnectionAdapter) this.connection).reusable = true;
            }
            else{
                ((ConnectionAdapter) this.connection).reusable = false;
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
                ((ConnectionAdapter) this.connection).release();
            } finally {
                // connection is cleared in finally, so a second call does nothing even when
                // release threw.
                this.connection = null;
            }
        }
    }

    /**
     * Called when the wrapper stream closes. A SocketException from closing is rethrown only if
     * the connection was open beforehand. The connection is released in every case.
     */
    public void closeStream(final InputStream instream) throws IOException {
        try {
            if (this.connection != null) {
                if (this.reusable) {
                    // remember whether the connection was open before closing the stream
                    final boolean isOpen = ((ConnectionAdapter) this.connection)
                            .isOpen();
                    try {
                        instream.close();
                        ((ConnectionAdapter) this.connection).reusable = true;
                    } catch (final SocketException ex) {
                        // may happen if the connection was closed
                        if (isOpen) {
                            throw ex;
                        }
                    }
                }
                else{
                    ((ConnectionAdapter) this.connection).reusable = false;
                }
            }
        } finally {
            releaseConnection();
        }
    }
}
