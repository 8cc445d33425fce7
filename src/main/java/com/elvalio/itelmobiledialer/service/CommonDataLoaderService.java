package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.data.CallDataStore;
import app.dialer.callbridge.DataLoaderTask;
import app.dialer.worker.BackgroundTask;

/** Loads the contact data off the main thread (DataLoaderTask) and tells the screens when it is done. */
public class CommonDataLoaderService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new DataLoaderTask(this, 0).run();
        return START_NOT_STICKY;
    }

    /** DialerService's contact index (BackgroundTask mode 2), the subscribers' contact names, then CONTACT_LOADED. */
    public void loadData() {
        if (DialerService.instance != null) new BackgroundTask(DialerService.instance).runTask();
        CallDataStore.getInstance(this).refreshSubscriberNames();
        new DataLoaderTask(this, 3).run();
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
