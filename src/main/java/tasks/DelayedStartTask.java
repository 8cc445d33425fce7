/*
 * Sleeps the given number of seconds, then has the running service's SIPProvider send a register
 * with argument 60.
 */
package tasks;

import com.elvalio.itelmobiledialer.service.DialerService;

/** Re-sends the registration after a delay of the given seconds. */
public final class DelayedStartTask implements Runnable {
    private final int seconds;

    public DelayedStartTask(int seconds) { this.seconds = seconds; }

    @Override
    public void run() {
        try {
            // Interruption during the sleep skips the register, and the long multiply keeps large
            // second counts from overflowing.
            Thread.sleep(seconds * 1000L);
            DialerService s = DialerService.instance;
            if (s != null && s.sipProvider != null) s.sipProvider.sendRegister(60);
        } catch (InterruptedException ignored) {
        }
    }
}
