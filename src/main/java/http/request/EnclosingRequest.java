package http.request;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.utils.CloneUtils;

/**
 * A generic HTTP request that can enclose an arbitrary request entity.
 *
 */
public abstract  class EnclosingRequest extends BaseRequest implements HttpEntityEnclosingRequest {

    public HttpEntity entity;

    public EnclosingRequest() {
        super();
    }

    /**
     * True only when getFirstHeader gives a non-null result for "Expect" whose value equals 100-continue,
     * ignoring case.
     */
    @Override
    public final boolean expectContinue() {
        final Header expect = this.getFirstHeader("Expect");
        return expect != null && "100-continue".equalsIgnoreCase(expect.getValue());
    }

    @Override
    public final HttpEntity getEntity() {
        return this.entity;
    }

    @Override
    public final void setEntity(final HttpEntity entity) {
        this.entity = entity;
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        final EnclosingRequest clone = (EnclosingRequest) super.clone();
        // A null entity stays null in the clone rather than going through CloneUtils.cloneObject.
        if (this.entity != null) {
            clone.entity = CloneUtils.cloneObject(this.entity);
        }
        return clone;
    }
}
