package network;

import com.elvalio.itelmobiledialer.service.DialerService;

/** The connection kind (4 = TCP "EF" with ping threads) and whether a network is up. */
public final class NetworkState {
    public static volatile int type;

    public static boolean isAvailable() {
        DialerService s = DialerService.instance;
        android.net.NetworkInfo n = s == null ? null : ((android.net.ConnectivityManager) s.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return s == null || n == null || n.isConnected();
    }
}
