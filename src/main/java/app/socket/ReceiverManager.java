/*
 * Pairs a SIPProvider with a flag marking the primary slot (1) or the secondary slot (0).
 */
package app.socket;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/** The provider's primary (1) or secondary (0) receiver slot. */
public final class ReceiverManager {
    public final SIPProvider provider;
    public final int primary;

    public ReceiverManager(SIPProvider provider, int primary) {
        this.provider = provider;
        this.primary = primary;
    }
}
