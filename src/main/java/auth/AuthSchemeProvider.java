package auth;

import org.apache.http.protocol.HttpContext;

/**
 * Abstract factory for creating {@link AuthScheme} implementations.
 */
public interface AuthSchemeProvider {

  /**
   * Creates an instance of {@link AuthScheme} to be used in the given context.
   */
  AuthScheme create(HttpContext context);

}
