package auth;

/**
 * RegistryAuthSchemeProvider calls create once for every scheme it hands out.
 */
public interface AuthSchemeFactory {

  /**
   * Creates an instance of {@link AuthScheme}.
   *
   */
  AuthScheme create();

}
