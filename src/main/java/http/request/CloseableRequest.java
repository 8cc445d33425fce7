package http.request;

import org.apache.http.HttpResponse;

import java.io.Closeable;

/**
 * A {@link HttpResponse} that is also {@link Closeable}.
 */
public interface CloseableRequest extends HttpResponse, Closeable {
}
