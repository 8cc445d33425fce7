package androidx.appcompat.app;

import com.elvalio.itelmobiledialer.service.DialerService;

/** Runnables posted by the service: kind 8 shows the restricted-country message. */
public final class r_2 implements Runnable {
    private final Object owner, arg;
    private final int kind;

    public r_2(Object owner, int kind, Object arg) {
        this.owner = owner;
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public void run() {
        if (kind == 8) ((DialerService) owner).setInfoText((String) arg);
    }
}
