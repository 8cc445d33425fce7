/*
 * Background loop that keeps the SIP client registered: each tick it checks stored credentials and
 * signalling settings, then sends a register, presence update or social-registrar register through
 * the shared SIPProvider. Ticks last 500 ms, or 200 ms on some signalling setups, and tick counts
 * derived from that length choose the request. Other threads drive it through unpause and
 * shutdown, sharing the paused and running flags and this object's monitor with the loop. A static
 * counter numbers each instance so an older loop stops once a newer one is constructed.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.content.SharedPreferences;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.CallState;

import logging.Logger2;

public final class SipRegistrationThread extends Thread
{


    public final SIPProvider sipProvider;
    /**
     * Incremented by every constructor; compared with createdIndex to detect a newer thread.
     */
    public static int threadCount = 0;
    public static int expirySeconds;
    public volatile boolean paused;
    public volatile boolean started, running;
    /**
     * Milliseconds to sleep once before the next tick; cleared only after an uninterrupted sleep.
     */
    public int pendingDelay;
    public long lastRequestTime;
    public SharedPreferences preferences;

    /**
     * Ticks since the last periodic register; starts at -1 so the first tick is 0.
     */
    public int tickCount;

    /**
     * This thread's number, e.g. the third thread built gets 3 and its name ends in _3.
     */
    public final int createdIndex;


    public SipRegistrationThread(SIPProvider sipProvider, String transport) {
        super("SIPRegistration_" + transport + "_" + ++threadCount);
        this.running = false;
        this.started = false;
        this.paused = true;
        this.pendingDelay = 0;
        this.lastRequestTime = 0;
        this.preferences = null;
        this.tickCount = -1;
        this.createdIndex = SipRegistrationThread.threadCount;

        this.sipProvider = sipProvider;
        this.preferences = this.sipProvider.context.getSharedPreferences("MobileDialer", 0);
    }


    public final void shutdown() {
        if(this.running) {
            this.running = false;
            // Clearing paused and notifying wakes a loop blocked in wait so it sees running is
            // false; interrupt breaks any sleep, and join blocks until run returns.
            this.paused = false;
            synchronized(this) {
                this.notify();
            }

            this.interrupt();

            try {
                this.join();
                Logger2.info(this.getName() + " exited successully.");
                Logger2.log(this.getName() + " exited successully.");
            }
            catch(InterruptedException e) {
                e.printStackTrace();
                Logger2.error(this.getName() + " error ocured during exit");
            }
        }
    }

    public final void unpause() {
        Logger2.debug("unPausing registration");
        this.paused = false;
        synchronized(this) {
            // Wakes a loop blocked in wait; the flag is cleared first so later ticks do not wait
            // again.
            this.notify();
        }
    }

    @Override
    public final void run() {
        this.started = true;
        this.running = true;
        this.paused = false;

        SipRegistrationThread.expirySeconds = 60;
        while(this.running) {
            int pendingDelay;
            if((pendingDelay = this.pendingDelay) > 0) {
                try {
                    Thread.sleep((long)pendingDelay);
                    this.pendingDelay = 0;


                }
                catch(InterruptedException e) {
                    // An interrupted delay leaves pendingDelay set, so the sleep is retried unless
                    // running was cleared.
                    continue;
                }
            }

            if(this.paused) {
                Logger2.info("pausing registration");
                synchronized(this) {

                    try {
                        // Blocks until unpause or shutdown calls notify on this object.
                        this.wait();
                    }
                    catch(InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // a newer registration thread has been created, so this one stops
            if(!this.running || createdIndex < threadCount) {
                break;
            }
            try {
                long psstInt = 500L;
                // Ticks shorten to 200 ms for extension 116 or 110 or server type 106, except
                // while the call state is 183 progress.
                if((StunProvider.getStunInfo2().getCurrentSignalingExtension().equalsIgnoreCase("116") || StunProvider.getStunInfo2().getCurrentSignalingExtension().equalsIgnoreCase("110") || DialerService.serverType == 106)
                        && SIPProvider.callState != CallState._183_PROGRESS) {
                    psstInt = 200L;
                }
                // Cycles are in ticks: at 500 ms, refresh every 60, inform every 4, social bypass
                // every 6; at 200 ms, 150, 10 and 15.
                final int registerCycle = (int) (30000L / psstInt);
                final int informCycle = (int) (2000L / psstInt);
                final int socialBypassCycle = (int) (3000L / psstInt);
                ++this.tickCount;
                // Sleeps off the part of the interval not yet elapsed since lastRequestTime.
                while(psstInt > System.currentTimeMillis() - this.lastRequestTime) {
                    long remaining = (psstInt - (System.currentTimeMillis() - this.lastRequestTime));
                    Thread.sleep(remaining);
                }

                // Nothing is sent without a stored username and password, but the tick still
                // counts.
                if(this.preferences.getString("username", "").length() > 0 && this.preferences.getString("password", "").length() > 0) {

                    if(!StunProvider.getStunInfo2().invalidSwitchIpAndPort()) {

                        // Registers either as the 30-second refresh while registered, or each
                        // inform cycle while a register is pending, registration is missing, or IM
                        // lacks IM registration; e.g. unregistered at 500 ms it retries every 4
                        // ticks, about 2 s.
                        if(this.tickCount >= registerCycle && SIPProvider.registered || (this.sipProvider.pendingRegisterCount > 0
                                || !SIPProvider.registered || StunProvider.getStunInfo2().IM && !SIPProvider.imRegistered) && this.tickCount%informCycle == 0) {

                            this.sipProvider.sendRegister(SipRegistrationThread.expirySeconds);
                            if (StunProvider.getStunInfo2().IM) {
                                this.sipProvider.sendPresence(this.preferences.getString("presence_status", ""), this.preferences.getString("presence_note", ""));
                            }

                            // Only the refresh case restarts the count, so retries do not delay
                            // the next refresh.
                            if (this.tickCount >= registerCycle) {
                                this.tickCount = 0;
                            }

                        } else if((StunProvider.getStunInfo2().getCurrentSignalingExtension().equalsIgnoreCase("0")
                                || StunProvider.getStunInfo2().getCurrentSignalingExtension().startsWith("1"))
                                && this.tickCount%socialBypassCycle == 0 && SIPProvider.registered && StunProvider.getStunInfo2().enableSocialBypass == 1) {

                            this.sipProvider.sendSocialRegister(); //register to social registrar
                        }else {
                            boolean socialRegisterSent = false;
                            // States 0 to 3 trigger a social register; the flag stops the fallback
                            // below from sending a second one this tick.
                            if (DialerService.serverType == 103) {
                                int state = j1.SocialRegistrarState.state;
                                if (state == 2 ||
                                        state == 3 ||
                                        state == 1 ||
                                        state == 0) {
                                    this.sipProvider.sendSocialRegister(); //register to social registrar
                                    socialRegisterSent = true;
                                }
                            }

                            if (!socialRegisterSent && (DialerService.serverType == 106
                                    || StunProvider.getStunInfo2().getCurrentSignalingExtension().equalsIgnoreCase("110")
                                    || StunProvider.getStunInfo2().getCurrentSignalingExtension().equalsIgnoreCase("116"))) {
                                this.sipProvider.sendSocialRegister(); //register to social registrar
                            }

                        }
                    }
                }
                // Stamped after the send phase so the next tick's wait measures from here.
                this.lastRequestTime = System.currentTimeMillis();
                Thread.sleep(psstInt);
                continue;
            }
            catch(Exception e) {
                // Any exception, including an interrupted sleep, is printed and the loop goes on
                // until running is false or a newer thread exists.
                e.printStackTrace();
            }

        }

    }
}
