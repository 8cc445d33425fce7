package app.dialer.callbridge;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/**
 * Runnable run on behalf of a DialerReceiver. Kind 0 asks the service's SIP provider to refresh its
 * registration with 60; any other kind lets the receiver refresh SIP itself.
 */
public final class SipTimeoutTask implements Runnable {
    /**
     * Only 0 is told apart; every other value takes the default branch.
     */
    public final int kind;
    public final DialerReceiver owner;

    public SipTimeoutTask(DialerReceiver owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        // owner.service must be non-null for kind 0. Only a null SIP provider is tolerated, and
        // then nothing is refreshed.
        switch (kind) {
            case 0:
                {
                    DialerService service = owner.service;
                    SIPProvider provider = service.sipProvider;
                    if (provider != null) {
                        provider.refreshRegistration(60);
                    }
                    break;
                }
            default:
                owner.refreshSip();
                break;
        }
    }
}
