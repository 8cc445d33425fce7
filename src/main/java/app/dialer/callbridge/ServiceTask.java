package app.dialer.callbridge;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.StunProvider;

/** Kind 0 pauses registration and asks the configuration servers again; the new configuration resumes it. */
public final class ServiceTask implements Runnable {
    private final DialerService service;
    private final int kind;

    public ServiceTask(DialerService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind != 0 || service.sipProvider == null) return;
        service.pauseRegistration();
        StunProvider.initStunThread(service.sipProvider.stunProvider);
    }
}
