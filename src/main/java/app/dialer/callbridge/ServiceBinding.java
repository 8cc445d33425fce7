package app.dialer.callbridge;

import android.content.Context;

import com.elvalio.itelmobiledialer.service.DialerService;

import logging.Logger2;

/**
 * Holds the state of a binding to the dialer service: the bound flag, the connected service, the
 * lock used to wait for the connection and the ServiceConnection itself.
 */
public final class ServiceBinding {

    public volatile DialerService service;
    public volatile boolean bound;
    public Context context;
    public Object lock;
    public ServiceConnectionListener connection;

    /**
     * Returns the connected service, waiting up to about 20 seconds for the connection; null when
     * not bound.
     */
    public final DialerService getBoundService() {
        if(!bound) {
            return null;
        }

        Logger2.debug("Get bounded service");
        int count = 0;

        // Waits in one-second steps. After 20 waits, about 20 seconds, it returns service even if
        // still null, so callers must handle null.
        while(service == null) {
            Logger2.debug("Service not yet connected");
            synchronized(lock) {
                try {
                    // The wait is timed, so a notify sent before this thread starts waiting delays
                    // it by at most a second.
                    lock.wait(1000);
                } catch(InterruptedException e) {
                    e.printStackTrace();
                }
            }

            count++;
            if(count == 20) {
                return service;
            }
        }

        Logger2.debug("Returning service object");
        return service;
    }
}
