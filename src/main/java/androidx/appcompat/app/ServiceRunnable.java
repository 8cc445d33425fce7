package androidx.appcompat.app;

import app.dialer.callbridge.DialerReceiver;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/** Runnables posted by the service: kind 8 shows the restricted-country message, kind 9 subscribes to the presence of the contact index's numbers. */
public final class ServiceRunnable implements Runnable {
    private final Object owner, arg;
    private final int kind;

    public ServiceRunnable(Object owner, int kind, Object arg) {
        this.owner = owner;
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public void run() {
        if (kind == 8) ((DialerService) owner).setInfoText((String) arg);
        else if (kind == 9) {
            SIPProvider provider = ((DialerReceiver) owner).service.sipProvider;
            if (provider != null && DialerService.contactIndex != null) provider.subscribe(DialerService.contactIndex.keySet());
        }
    }
}
