package androidx.activity;

import app.signalling.UdpReceiveThread;
import logging.Logger2;

/** Kind 25: watches a UDP receiver and reports when a sent request gets no reply within 5 s. */
public final class j_2 implements Runnable {
    private final int kind;
    private final Object target;

    public j_2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        UdpReceiveThread t = (UdpReceiveThread) target;
        while (kind == 25 && t.running) {
            try {
                synchronized (t.lock) { t.lock.wait(); }
                Thread.sleep(5000);
                if (!t.received) Logger2.warn("no reply on %s", t.getName());
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
