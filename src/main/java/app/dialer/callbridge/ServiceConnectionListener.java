/*
 * Links a ServiceBinding to the dialer service: on connect it stores DialerService.instance in the
 * holder and wakes one thread waiting on the holder's lock, ending a getBoundService wait early;
 * on disconnect it clears the service and bound flag.
 */
package app.dialer.callbridge;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.elvalio.itelmobiledialer.service.DialerService;

import logging.Logger2;

/**
 * ServiceConnection for a ServiceBinding: stores the running dialer service on connect and wakes
 * any thread waiting on the binding's lock.
 */
public final class ServiceConnectionListener implements ServiceConnection {

    public final ServiceBinding holder;

    public ServiceConnectionListener(ServiceBinding holder) {
        this.holder = holder;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // The IBinder argument is ignored; if instance is null, the waiter keeps polling until its
        // limit.
        holder.service = DialerService.instance;
        Logger2.debug("Service connected");
        synchronized(holder.lock) {
            try {
                holder.lock.notify();
                Logger2.debug("Releasing Service Lock");
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        Logger2.debug("Service disconnected");
        // With bound cleared, getBoundService returns null at once until the binding is marked
        // bound again.
        holder.service = null;
        holder.bound = false;
    }
}
