package net.melroro;

import com.elvalio.http.i_2;

import javax.net.ssl.SSLSession;

/**
 * Adds an accessor for the SSL session to f_2 and i_2.
 */
public interface SslConnection extends com.elvalio.http.f_2, i_2 {

    /**
     * Returns the SSL session of this connection.
     */
    SSLSession getSslSession();

}
