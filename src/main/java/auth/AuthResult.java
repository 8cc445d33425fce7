package auth;

/**
 * Pairs an authentication scheme with the credentials used for it.
 */
public final class AuthResult {

  public final AuthScheme scheme;
  public final Credentials credentials;

  public AuthResult(AuthScheme scheme, Credentials credentials) {
    super();
    this.scheme = scheme;
    this.credentials = credentials;
  }

  /**
   * Prints only the scheme, so the credentials never appear in the string.
   */
  @Override
  public String toString() {
    return this.scheme.toString();
  }

}
