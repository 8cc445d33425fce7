package http.request;

import com.elvalio.http.g_2;
import com.elvalio.http.h_2;
import com.elvalio.http.p_2;

/**
 * A generic HTTP request that can enclose an arbitrary request entity.
 *
 */
public abstract  class EnclosingRequest extends BaseRequest implements h_2 {

    public g_2 entity;

    public EnclosingRequest() {
        super();
    }

    /**
     * True only when p gives a non-null result for "Expect" whose value equals 100-continue,
     * ignoring case.
     */
    @Override
    public final boolean a() {
        final p_2 expect = this.p("Expect");
        return expect != null && "100-continue".equalsIgnoreCase(expect.getValue());
    }

    @Override
    public final g_2 g() {
        return this.entity;
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        final EnclosingRequest clone = (EnclosingRequest) super.clone();
        // A null entity stays null in the clone rather than going through i2.c_2.l.
        if (this.entity != null) {
            clone.entity = (g_2) i2.c_2.l(this.entity);
        }
        return clone;
    }
}
