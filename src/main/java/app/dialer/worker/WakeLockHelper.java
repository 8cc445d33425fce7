package app.dialer.worker;

import android.content.ComponentName;
import android.content.Context;
import android.os.PowerManager;

/**
 * Two partial wake locks without reference counting, so one release undoes any number of acquires.
 * held makes repeated acquire or release calls no-ops.
 */
public final class WakeLockHelper extends WakeLockBase
{
    public final PowerManager.WakeLock runLock;
    public final PowerManager.WakeLock launchLock;
    public boolean held;

    public WakeLockHelper(Context context, ComponentName service)
    {
        context.getApplicationContext();
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        this.launchLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, service.getClassName() + ":launch");
        this.launchLock.setReferenceCounted(false);
        this.runLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, service.getClassName() + ":run");
        this.runLock.setReferenceCounted(false);
    }

    @Override
    public final void release()
    {
        synchronized (this)
        {
            if (held)
            {
                held = false;
                runLock.release();
            }
        }
    }

    @Override
    public final void acquire()
    {
        synchronized (this)
        {
            if (!held)
            {
                held = true;
                // runLock expires after 600000 ms (ten minutes) even without a release. launchLock
                // is let go once runLock is held.
                runLock.acquire(600000L);
                launchLock.release();
            }
        }
    }

    @Override
    public final void refresh()
    {
        synchronized (this)
        {

        }
    }
}
