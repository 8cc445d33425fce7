package auth;

import androidx.appcompat.app.i0_2;

import com.elvalio.http.k_2;

import java.util.Locale;

import k1.k0_2;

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
  public AuthScheme create(t4.a context) {
    ((i0_2) (k_2) context.b("http.request")).s();
    String name = this.schemeName;
    k0_2.G("Name", name);
    AuthSchemeFactory factory = (AuthSchemeFactory) this.registry.schemes.get(name.toLowerCase(Locale.ENGLISH));
    // An unregistered name is an error rather than a null result.
    if (factory == null) {
      throw new IllegalStateException("Unsupported authentication scheme: " + name);
    }
    return factory.create();
  }

}
