/*
 * Serves as the base for the request classes, adding abort tracking to an Apache HttpCore message.
 * Each request holds an aborted flag and an atomic slot for the Cancellable of its current
 * execution step. The two bind methods wrap either a pending connection request or an open
 * connection's release trigger into that slot, unless the request is already aborted.
 */
package http.request;

import org.apache.http.HttpRequest;
import org.apache.http.client.utils.CloneUtils;
import org.apache.http.concurrent.Cancellable;
import org.apache.http.conn.ClientConnectionRequest;
import org.apache.http.conn.ConnectionReleaseTrigger;
import org.apache.http.message.AbstractHttpMessage;
import org.apache.http.message.HeaderGroup;
import org.apache.http.params.HttpParams;

import java.io.IOException;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Base request that keeps an aborted flag and the cancellable bound to the
 * request under execution.
 */
public abstract class AbstractRequestBase
        extends AbstractHttpMessage
        implements Cloneable, HttpRequest {

    /**
     * Starts as false; while it is true, the bind methods leave the cancellable slot unchanged.
     */
    public final AtomicBoolean aborted;

    /**
     * Holds the most recently bound Cancellable, or null; each bind replaces the previous one.
     */
    public final AtomicReference cancellable;

    /** Default constructor. */
    public AbstractRequestBase() {
        super();
        this.aborted = new AtomicBoolean(false);
        this.cancellable = new AtomicReference<>(null);
    }

    public final void bindCancellable(final ClientConnectionRequest cancellable) {
        // The wrapper aborts the pending connection request and always reports success.
        final Cancellable requestCancellable = () -> { cancellable.abortRequest(); return true; };
        if (!this.aborted.get()) {
            this.cancellable.set(requestCancellable);
        }
    }

    public final void bindCancellableRequest(final ConnectionReleaseTrigger connection) {
        final Cancellable requestCancellable = () -> {
            // An IOException from abortConnection becomes a false result instead of being thrown.
            try { connection.abortConnection(); return true; } catch (IOException ex) { return false; }
        };
        if (!this.aborted.get()) {
            this.cancellable.set(requestCancellable);
        }
    }

    public final boolean isAborted() {
        return this.aborted.get();
    }

    /**
     * Object.clone copies references, so the clone shares this request's aborted flag and
     * cancellable holder. Only headergroup and params are replaced, using CloneUtils.cloneObject.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        final AbstractRequestBase clone = (AbstractRequestBase) super.clone();
        clone.headergroup = (HeaderGroup) CloneUtils.cloneObject((HeaderGroup) this.headergroup);
        clone.params = (HttpParams) CloneUtils.cloneObject((HttpParams) this.params);
        return clone;
    }
}
