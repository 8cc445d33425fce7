package net.melroro;

import org.apache.http.HttpClientConnection;
import org.apache.http.HttpInetConnection;

import javax.net.ssl.SSLSession;

/**
 * Adds an accessor for the SSL session to HttpClientConnection and HttpInetConnection.
 */
public interface SslConnection extends HttpClientConnection, HttpInetConnection {

    /**
     * Returns the SSL session of this connection.
     */
    SSLSession getSslSession();

}
