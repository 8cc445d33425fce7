/*
 * Abstract wake-lock control, implemented by WakeLockHelper with PowerManager locks.
 */
package app.dialer.worker;

public abstract class WakeLockBase
{
    public abstract void acquire();

    public abstract void refresh();

    public abstract void release();
}
