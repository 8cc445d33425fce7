package android.support.v4.media;

import com.elvalio.itelmobiledialer.signalling.StunProvider;

/** The app's small helpers (string joins, an intent with one extra, the signalling-extension check). Its type, passed as null, also picks a constructor of TransferTask, MoneyTransferRequestTask, KeepAliveTimer and SocketProviderThread2. */
public final class AppHelpers {
    public static String append(StringBuilder sb, int i, String s) {
        return sb.append(i).append(s).toString();
    }

    public static String concat(String s, int i) { return s + i; }

    public static String append(StringBuilder sb, String a, String b) { return sb.append(a).append(b).toString(); }

    public static android.content.Intent intentWithExtra(String action, String key, String value) { return new android.content.Intent(action).putExtra(key, value); }

    /** Whether the current signalling extension is ext. */
    public static boolean isSignalingExtension(String ext) { return StunProvider.getStunInfo2().getCurrentSignalingExtension().equalsIgnoreCase(ext); }
}
