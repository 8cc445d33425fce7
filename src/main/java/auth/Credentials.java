package auth;

import java.security.Principal;

/**
 * This interface represents a set of credentials consisting of a security
 * principle and a secure token.
 */
public interface Credentials {

  /**
   * Returns a {@link Principal} representing this set of credentials. The principal
   * may be either a simple user identifier (login) or an arbitrary security principal.
   *
   * @return a user principal
   */
  Principal getUserPrincipal();

  /**
   * Returns a password associated with this set of credentials.
   * Returns {@code null} if not applicable.
   *
   * @return a secure security token
   */
  String getPassword();

}
