package http.request;

import org.apache.http.HttpRequest;

import java.net.URI;

/**
 * A {@link HttpRequest} that also exposes its method, target URI and aborted state.
 *
 */
public interface UriRequest extends HttpRequest {

    /**
     * Returns the request method.
     *
     * @return the request method
     */
    String getMethod();

    /**
     * Returns the target URI for this request.
     *
     * @return the URI
     */
    URI getUri();

    /**
     * Returns {@code true} if request execution has been aborted
     *
     * @return {@code true} if request execution has been aborted, {@code false}
     * otherwise
     */
    boolean isAborted();

}
