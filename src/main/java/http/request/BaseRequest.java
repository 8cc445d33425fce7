/*
 * Gives requests a URI, a protocol version and a request line, leaving only the method name to
 * subclasses.
 */
package http.request;

import org.apache.http.ProtocolVersion;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.message.BasicRequestLine;
import org.apache.http.params.HttpProtocolParams;

import java.net.URI;

/**
 * Basic implementation of a {@link org.apache.http.HttpRequest} and {@link UriRequest}.
 */
public abstract class BaseRequest
        extends AbstractRequestBase
        implements UriRequest {

    public ProtocolVersion protocolVersion;
    public URI uri;
    public RequestConfig config;

    /** Default constructor. */
    public BaseRequest() {
        super();
    }

    @Override
    public final URI getUri() {
        return this.uri;
    }
    @Override
    public final BasicRequestLine getRequestLine() {
        final String method = getMethod();
        final ProtocolVersion ver = getProtocolVersion();
        final URI uri = getUri();
        // A null URI, or one whose ASCII form is empty, becomes the path "/". toASCIIString
        // percent-encodes non-ASCII characters, so the line stays ASCII.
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
     * An explicitly set protocolVersion wins; otherwise the version is derived from getParams().
     */
    @Override
    public final ProtocolVersion getProtocolVersion() {
        return this.protocolVersion != null ?
                this.protocolVersion : HttpProtocolParams.getVersion(this.getParams());
    }

    @Override
    public final String toString() {
        return getMethod() + " " + this.getUri() + " " + this.getProtocolVersion();
    }

}
