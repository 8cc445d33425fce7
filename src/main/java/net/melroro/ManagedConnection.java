package net.melroro;

import com.elvalio.http.i_2;

/**
 * Adds no members of its own. It only joins SslConnection and i_2.
 */
public interface ManagedConnection extends SslConnection, i_2 {

}
