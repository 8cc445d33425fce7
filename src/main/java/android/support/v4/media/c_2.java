package android.support.v4.media;

import com.elvalio.itelmobiledialer.signalling.StunProvider;

public final class c_2 {
    /** Whether the current signalling extension is ext. */
    public static boolean w(String ext) { return StunProvider.getStunInfo2().getCurrentSignalingExtension().equalsIgnoreCase(ext); }
}
