package app.network;

import org.apache.http.HttpHost;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.routing.RouteInfo;

public abstract class RouteConstants {
    public static final HttpHost NO_HOST = new HttpHost("127.0.0.255", 0, "no-host");
    /**
     * Route to NO_HOST with no local address, no proxies, a false flag, and plain tunnel
     * and layer types.
     */
    public static final HttpRoute NO_ROUTE = new HttpRoute(NO_HOST, null, new HttpHost[0], false, RouteInfo.TunnelType.PLAIN, RouteInfo.LayerType.PLAIN);
}
