package auth;

import org.apache.http.config.Lookup;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AuthSchemeRegistry maintains a map of supported authentication schemes.
 * <p>
 * Please note that while registry itself is thread-safe type of the objects stored in the registry
 * can be stateful. In this case access to the state of the actual authentication schemes should
 * be synchronized.
 */
public final class AuthSchemeRegistry implements Lookup<AuthSchemeProvider> {
  public final int type;
  /**
   * Both register methods share this one map. A name added through registerLegacy is still found
   * by RegistryAuthSchemeProvider, but its cast to AuthSchemeFactory fails there.
   */
  public final ConcurrentHashMap schemes;

  public AuthSchemeRegistry(int type) {
    super();
    this.type = type;
    if (type != 1) {
      this.schemes = new ConcurrentHashMap();
      return;
    }
    this.schemes = new ConcurrentHashMap();
  }

  /**
   * Registers a factory under the given name, ignoring case. An entry already registered
   * under that name is replaced.
   *
   * @param name the identifier for this scheme
   * @param factory the factory to register
   */
  public void registerLegacy(String name, org.apache.http.cookie.CookieSpecFactory factory) {
    // Keys are lowercased with Locale.ENGLISH, the same way the provider lowercases its lookup. A
    // null name or null factory throws NullPointerException, because ConcurrentHashMap takes no
    // nulls.
    this.schemes.put(name.toLowerCase(Locale.ENGLISH), factory);
  }

  /**
   * Registers an {@link AuthSchemeFactory} under the given name, ignoring case. An entry already
   * registered under that name is replaced.
   *
   * @param name the identifier for this scheme
   * @param factory the {@link AuthSchemeFactory} to register
   */
  public void register(String name, AuthSchemeFactory factory) {
    this.schemes.put(name.toLowerCase(Locale.ENGLISH), factory);
  }

  @Override
  public AuthSchemeProvider lookup(String name) {
    return new RegistryAuthSchemeProvider(this, name);
  }

}
