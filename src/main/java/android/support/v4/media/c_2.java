package android.support.v4.media;

/** The app's outlined string helper; its type also marks TransferTask's and MoneyTransferRequestTask's third mode. */
public final class c_2 {
    public static String n(StringBuilder sb, int i, String s) {
        return sb.append(i).append(s).toString();
    }
}
