/*
 * A request for GET or HEAD, chosen by methodType.
 */
package http.request;

import java.net.URI;

/**
 * {@code GET} or {@code HEAD} method.
 */
public final class GetOrHeadRequest extends BaseRequest {

    // 0 means GET, any other value HEAD
    public final int methodType;

    /**
     * Always GET. URI.create throws IllegalArgumentException for a string that is not a valid URI.
     */
    public GetOrHeadRequest(final String uri) {
        super();
        this.methodType = 0;
        this.uri = URI.create(uri);
    }

    /**
     * The URI is taken as given, including null, which makes the request line target "/".
     */
    public GetOrHeadRequest(
            final URI uri,
            final int methodType) {
        super();
        this.methodType = methodType;
        this.uri = uri;
    }

    @Override
    public final String getMethod() {
        switch (this.methodType) {
        case 0:
            return "GET";
        default:
            return "HEAD";
        }
    }

}
