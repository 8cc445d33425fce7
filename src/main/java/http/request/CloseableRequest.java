package http.request;

import com.elvalio.http.m_2;

import java.io.Closeable;

/**
 * A {@link m_2} that is also {@link Closeable}.
 */
public interface CloseableRequest extends m_2, Closeable {
}
