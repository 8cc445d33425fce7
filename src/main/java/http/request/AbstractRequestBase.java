package http.request;

import androidx.appcompat.app.i0_2;

import com.elvalio.http.k_2;
import com.elvalio.http.message.HeaderGroup;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Base request that keeps an aborted flag and the cancellable bound to the
 * request under execution.
 */
public abstract class AbstractRequestBase
        extends i0_2
        implements Cloneable, k_2 {

    /**
     * The bind methods store a cancellable only while this is false.
     */
    public final AtomicBoolean aborted;

    public final AtomicReference cancellable;

    /** Default constructor. */
    public AbstractRequestBase() {
        super();
        this.aborted = new AtomicBoolean(false);
        this.cancellable = new AtomicReference<>(null);
    }

    /**
     * Wraps the handle together with this request. If the request is already aborted, the wrapper
     * is dropped and the stored value is left as it was.
     */
    public final void bindCancellable(final m4.c_2 cancellable) {
        final y2.d_2 requestCancellable = new y2.d_2(this, cancellable);
        if (!this.aborted.get()) {
            this.cancellable.set(requestCancellable);
        }
    }

    /**
     * Same rule as bindCancellable, applied to a connection handle.
     */
    public final void bindCancellableRequest(final d4.f_2 connection) {
        final y2.d_2 requestCancellable = new y2.d_2(this, connection);
        if (!this.aborted.get()) {
            this.cancellable.set(requestCancellable);
        }
    }

    public final boolean isAborted() {
        return this.aborted.get();
    }

    /**
     * Object.clone copies references, so the clone shares this request's aborted flag and
     * cancellable holder. Only c and g are replaced, using i2.c_2.l.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        final AbstractRequestBase clone = (AbstractRequestBase) super.clone();
        clone.c = (HeaderGroup) i2.c_2.l((HeaderGroup) this.c);
        clone.g = (s4.b_2) i2.c_2.l((s4.b_2) this.g);
        return clone;
    }
}
