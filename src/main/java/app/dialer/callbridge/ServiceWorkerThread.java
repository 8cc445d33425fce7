package app.dialer.callbridge;

import com.elvalio.itelmobiledialer.service.DialerService;

/** Kind 1 ends the call from our side: reject while it rings, hang up once answered. */
public final class ServiceWorkerThread extends Thread {
    private final DialerService service;
    private final int kind;

    public ServiceWorkerThread(DialerService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1 && service.sipProvider != null) service.sipProvider.hangUp();
    }
}
