package http.request;

import com.elvalio.http.k_2;

import java.net.URI;

/**
 * A {@link k_2} that also exposes its method, target URI and aborted state.
 *
 */
public interface UriRequest extends k_2 {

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
