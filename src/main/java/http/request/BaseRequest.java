package http.request;

import com.elvalio.http.ProtocolVersion;
import com.elvalio.http.message.BasicRequestLine;

import java.net.URI;

/**
 * Basic implementation of a {@link com.elvalio.http.k_2} and {@link UriRequest}.
 */
public abstract class BaseRequest
        extends AbstractRequestBase
        implements UriRequest {

    public ProtocolVersion protocolVersion;
    public URI uri;
    public x3.a config;

    /** Default constructor. */
    public BaseRequest() {
        super();
    }

    @Override
    public final URI getUri() {
        return this.uri;
    }
    /**
     * A null or empty URI becomes "/", so the request line always has a target.
     */
    @Override
    public final BasicRequestLine d() {
        final String method = getMethod();
        final ProtocolVersion ver = f();
        final URI uri = getUri();
        String uritext = null;
        if (uri != null) {
            uritext = uri.toASCIIString();
        }
        if (uritext == null || uritext.isEmpty()) {
            uritext = "/";
        }
        return new BasicRequestLine(method, uritext, ver);
    }

    /**
     * An explicitly set protocolVersion wins; otherwise the version is derived from s().
     */
    @Override
    public final ProtocolVersion f() {
        return this.protocolVersion != null ?
                this.protocolVersion : j1.a.K(this.s());
    }

    /**
     * A null URI prints as "null" here, unlike the request line, which uses "/".
     */
    @Override
    public final String toString() {
        return getMethod() + " " + this.getUri() + " " + this.f();
    }

}
