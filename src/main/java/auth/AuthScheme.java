package auth;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.protocol.HttpContext;

/**
 * This interface represents an authentication scheme used for HTTP authorization.
 */
public interface AuthScheme {

  /**
   * Processes the given challenge token. Some authentication schemes
   * may involve multiple challenge-response exchanges before the authentication
   * process is completed.
   *
   * @param header the challenge header
   *
   * @throws MalformedChallengeException is thrown if the authentication challenge
   * is malformed
   */
  void processChallenge(final Header header) throws MalformedChallengeException;

  /**
   * Returns textual designation of the given authentication scheme.
   *
   * @return the name of the given authentication scheme
   */
  String getSchemeName();

  /**
   * Returns authentication realm. If the concept of an authentication
   * realm is not applicable to the given authentication scheme, returns
   * {@code null}.
   *
   * @return the authentication realm
   */
  String getRealm();

  /**
   * Returns {@code true} if the authentication process has been completed,
   * {@code false} otherwise.
   *
   * @return {@code true} if the authentication process has been completed,
   * {@code false} otherwise.
   */
  boolean isComplete();

  /**
   * Returns {@code true} if the authentication scheme is connection based,
   * {@code false} if it is request based.
   *
   * @return {@code true} if the authentication scheme is connection based or
   * {@code false} if it is request based.
   */
  boolean isConnectionBased();

  /**
   * Produces an authorization header for the given set of {@link Credentials}.
   *
   * @param credentials The set of credentials to be used for athentication
   * @param request The request being authenticated
   * @throws AuthenticationException if authorization string cannot
   *   be generated due to an authentication failure
   *
   * @return the authorization header
   */
  Header authenticate(final Credentials credentials, final HttpRequest request)
    throws AuthenticationException;

  /**
   * Produces an authorization header for the given set of {@link Credentials}.
   *
   * @param credentials The set of credentials to be used for athentication
   * @param request The request being authenticated
   * @param context the context of the request
   * @throws AuthenticationException if authorization string cannot
   *   be generated due to an authentication failure
   *
   * @return the authorization header
   */
  Header authenticate(
      final Credentials credentials,
      final HttpRequest request,
      final HttpContext context) throws AuthenticationException;

}
