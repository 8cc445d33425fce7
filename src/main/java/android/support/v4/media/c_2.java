package android.support.v4.media;

import com.elvalio.itelmobiledialer.signalling.StunProvider;

/** The app's outlined string helper; its type also marks TransferTask's and MoneyTransferRequestTask's third mode. */
public final class c_2 {
    public static String n(StringBuilder sb, int i, String s) {
        return sb.append(i).append(s).toString();
    }

    public static String h(String s, int i) { return s + i; }

    public static String o(StringBuilder sb, String a, String b) { return sb.append(a).append(b).toString(); }

    public static android.content.Intent c(String action, String key, String value) { return new android.content.Intent(action).putExtra(key, value); }

    /** Whether the current signalling extension is ext. */
    public static boolean isSignalingExtension(String ext) { return StunProvider.getStunInfo2().getCurrentSignalingExtension().equalsIgnoreCase(ext); }
}
