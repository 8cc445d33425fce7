package http.request;

import java.net.URI;

/**
 * POST method with support for an arbitrary request entity.
 */
public final class PostRequest
        extends EnclosingRequest {

    /**
     * URI.create throws IllegalArgumentException for a malformed string.
     */
    public PostRequest(final String uri) {
        super();
        this.uri = URI.create(uri);
    }

    @Override
    public final String getMethod() {
        return "POST";
    }

}
