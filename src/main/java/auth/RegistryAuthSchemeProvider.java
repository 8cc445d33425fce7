/*
 * Delays the choice of an authentication scheme until create is called, then resolves the stored
 * name against the registry's factory map.
 */
package auth;

import org.apache.http.HttpRequest;
import org.apache.http.message.AbstractHttpMessage;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.Args;

import java.util.Locale;

/**
 * {@link AuthSchemeProvider} implementation that looks up {@link AuthScheme}s from the authentication scheme
 * {@link AuthSchemeRegistry registry} instance.
 *
 */
public final class RegistryAuthSchemeProvider implements AuthSchemeProvider {

  public final AuthSchemeRegistry registry;
  public final String schemeName;

  public RegistryAuthSchemeProvider(AuthSchemeRegistry registry, String schemeName) {
    super();
    this.registry = registry;
    this.schemeName = schemeName;
  }

  /** {@inheritDoc} */
  @Override
  public AuthScheme create(HttpContext context) {
    ((AbstractHttpMessage) (HttpRequest) context.getAttribute("http.request")).getParams();
    String name = this.schemeName;
    Args.notNull(name, "Name");
    // Keys are lowercased with Locale.ENGLISH, as in AuthSchemeRegistry.register, so the lookup
    // ignores case; a null name fails Args.notNull first.
    AuthSchemeFactory factory = (AuthSchemeFactory) this.registry.schemes.get(name.toLowerCase(Locale.ENGLISH));
    if (factory == null) {
      // A name with no registered factory ends in IllegalStateException rather than a null scheme.
      throw new IllegalStateException("Unsupported authentication scheme: " + name);
    }
    // The factory is asked again on each call to create.
    return factory.create();
  }

}
