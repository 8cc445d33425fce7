/*
 * Holds a normalized host, port, realm and scheme name that together identify where credentials
 * apply, with value equality over all four fields and a readable text form.
 */
package auth;

import org.apache.http.HttpHost;
import org.apache.http.util.Args;
import org.apache.http.util.LangUtils;

import java.util.Locale;

/**
 * The class represents an authentication scope consisting of a host name, a port
 * number, a realm name and an authentication scheme name.
 *
 */
public final class AuthScope {

  public final String host;
  public final int port;
  public final String realm;
  public final String scheme;

  public AuthScope(HttpHost host, String realm, String authscheme) {
    super();
    Args.notNull(host, "Host");
    // Host names are lowercased and scheme names uppercased with Locale.ROOT, and any negative
    // port becomes -1, so scopes built from differently cased input compare equal; a null host
    // fails Args.notNull with IllegalArgumentException.
    this.host = host.getHostName().toLowerCase(Locale.ROOT);
    this.port = host.getPort() < 0 ? -1 : host.getPort();
    this.realm = realm == null ? null: realm;
    this.scheme = authscheme == null ? null: authscheme.toUpperCase(Locale.ROOT);
  }

  @Override
  public boolean equals(final Object o) {
    if (o == null) {
      return false;
    }
    if (o == this) {
      return true;
    }
    if (!(o instanceof AuthScope)) {
      // Object.equals compares references, and that case was already handled above, so any object
      // that is not an AuthScope yields false.
      return super.equals(o);
    }
    AuthScope that = (AuthScope) o;
    return 
      LangUtils.equals(this.host, that.host)
      && this.port == that.port
      && LangUtils.equals(this.realm, that.realm)
      && LangUtils.equals(this.scheme, that.scheme);
  }

  @Override
  public int hashCode() {
    // Combines the same four fields that equals compares, so equal scopes always hash alike.
    int hash = LangUtils.hashCode(17, this.host);
    hash = LangUtils.hashCode(hash, this.port);
    hash = LangUtils.hashCode(hash, this.realm);
    hash = LangUtils.hashCode(hash, this.scheme);
    return hash;
  }

  @Override
  public String toString() {
    // Example: host Server with port 8080, realm files and scheme basic gives BASIC
    // 'files'@server:8080; a null realm prints <any realm> and a port of -1 is left out.
    StringBuilder buffer = new StringBuilder();
    if (this.scheme != null) {
      buffer.append(this.scheme.toUpperCase(Locale.ROOT))
        .append(' ');
    }
    if (this.realm != null) {
      buffer.append('\'')
        .append(this.realm)
        .append('\'');
    } else {
      buffer.append("<any realm>");
    }
    if (this.host != null) {
      buffer.append('@').append(this.host);
      if (this.port >= 0) {
        buffer.append(':').append(this.port);
      }
    }
    return buffer.toString();
  }

}
