/*
 * Each branch reads the provider from the service when the thread runs and does nothing when the
 * service has none.
 */
package app.dialer.callbridge;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;

/**
 * SIP task thread.
 *
 * Runs one SIPProvider task chosen by mode.
 */
public final class SipTaskThread extends Thread {
    /**
     * 0 sends the pending request and marks the call answered, 1 starts the heartbeat, and any
     * other value deactivates the provider.
     */
    public final int mode;
    public final DialerService service;

    public SipTaskThread(DialerService service, int mode) {
        super();
        this.mode   = mode;
        this.service= service;
    }

    @Override
    public final void run() {
        switch (mode) {
            // Sends the pending request, if any, and moves the call to the 200 OK state
            case 0:
                // The packet goes out first, then the static callState becomes _200_OK, then
                // acknowledge() and the service callback run; an exception is printed and skips
                // the remaining steps, so callState may already be set.
                try {
                    SIPProvider sipProvider = service.sipProvider;
                    if (sipProvider != null) {
                        ByteArray request = sipProvider.lastRequest;
                        // Without a stored request nothing is sent and callState stays unchanged.
                        if (request != null) {
                            sipProvider.sendPacket(request);
                            SIPProvider.callState = CallState._200_OK;
                            sipProvider.acknowledge();
                            sipProvider.dialerService.onCallAnswered();
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return;

            case 1: {
                SIPProvider sipProvider = service.sipProvider;
                if (sipProvider != null) {
                    sipProvider.startHeartbeat();
                    return;
                }
                return;
            }

            default:
                {
                    SIPProvider sipProvider = service.sipProvider;
                    if (sipProvider != null) {
                        // This is the counterpart of the setActive(true) in SipInitTask's setup
                        // branch.
                        sipProvider.setActive(false);
                    }
                    return;
                }
        }
    }
}
