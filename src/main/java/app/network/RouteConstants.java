package app.network;

import com.elvalio.http.HttpHost;
import com.elvalio.http.conn.routing.RouteInfo$LayerType;
import com.elvalio.http.conn.routing.RouteInfo$TunnelType;

import java.util.Collections;

import proxy.RouteDescriptor;

public abstract class RouteConstants {
    public static final HttpHost NO_HOST = new HttpHost("127.0.0.255", 0, "no-host");
    /**
     * Route to NO_HOST with no local address, an empty proxy list, a false flag, and plain tunnel
     * and layer types.
     */
    public static final RouteDescriptor NO_ROUTE = new RouteDescriptor(NO_HOST, null, Collections.emptyList(), false, RouteInfo$TunnelType.PLAIN, RouteInfo$LayerType.PLAIN);
}
