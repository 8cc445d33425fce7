package net.melroro;

import org.apache.http.HttpInetConnection;

/**
 * Adds no members of its own. It only joins SslConnection and HttpInetConnection.
 */
public interface ManagedConnection extends SslConnection, HttpInetConnection {

}
