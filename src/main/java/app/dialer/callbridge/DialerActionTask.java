package app.dialer.callbridge;

import android.content.ContentValues;
import android.content.Context;
import android.os.PowerManager;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SipRegistrationThread;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import app.data.CallDataStore;
import logging.Logger2;

public final class DialerActionTask implements Runnable {

    public final int action;

    public final DialerService service;

    public DialerActionTask(DialerService service, int action) {
        this.action = action;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (action) {
        case 0: {
            CallDataStore dataStore = service.callDataStore;

            try {
                ContentValues values = new ContentValues();
                values.put("deliverystatus", Short.valueOf((short) 404));
                dataStore.dbHelper.getWritableDatabase().update("messages",
                        values,
                        "messagecontent like '[file]:%' and deliverystatus != 200",
                        null);
                dataStore.context.getContentResolver().notifyChange(CallDataStore.messagesUri, null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            CallDataStore dataStore2 = service.callDataStore;
            Context context = dataStore2.context;
            try {
                dataStore2.dbHelper.getWritableDatabase().delete("messages",
                        "messagecontent like '[file]:%' and deliverystatus=404 and messagetype = 1",
                        null);
                Logger2.trace("all failed files while receiving");
                context.getContentResolver().notifyChange(CallDataStore.subscriberUri, null);
                context.getContentResolver().notifyChange(CallDataStore.messagesUri, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        }
        case 1: {
            try {
                Logger2.info("PauseRegistration pausing registration now...");
                service.pauseRegistration();

                if (service.alarmManager != null)
                    service.alarmManager.cancel(service.alarmIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        }
        default: {
            PowerManager.WakeLock wakeLock = null;
            try {
                wakeLock = ((PowerManager) service
                        .getSystemService(Context.POWER_SERVICE))
                        .newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
                                "GCM:");
                wakeLock.acquire();

                if (service.sipProvider != null && !StunProvider.getStunInfo2().isSwitchIpIntAndPortInvalid()) {
                    Logger2.info("GOT_PUSH sending registration");
                    service.sipProvider.sendRegistration(60);
                }

                if (service.sipProvider == null
                        || service.sipProvider.registrationThread == null
                        || !service.sipProvider.registrationThread.isAlive()
                        || !service.sipProvider.registrationThread.paused) {
                    if (service.sipProvider == null
                            || service.sipProvider.registrationThread == null
                            || !service.sipProvider.registrationThread.isAlive()
                            || !service.sipProvider.registrationThread.running
                            || service.sipProvider.registrationThread.paused) {
                        Logger2.info("GOT_PUSH restarting SIPProvider");
                        service.restartSipProvider();
                    }
                } else {
                    Logger2.info("GOT_PUSH resuming registration");
                    SipRegistrationThread registrationThread = service.sipProvider.registrationThread;
                    if (registrationThread != null) {
                        Logger2.warn("Resuming registration");
                        registrationThread.paused = false;
                        // Wakes the paused registration thread
                        synchronized (registrationThread) {
                            registrationThread.notify();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
            }
            break;
        }}
    }
}
