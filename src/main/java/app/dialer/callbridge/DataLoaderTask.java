/*
 * Runs one data-loading step on a CommonDataLoaderService, chosen by an integer action code fixed
 * at construction.
 */
package app.dialer.callbridge;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.service.CommonDataLoaderService;
import com.elvalio.itelmobiledialer.util.ConnectionNotifier;

public final class DataLoaderTask implements Runnable {

    public final CommonDataLoaderService service;
    public final int action;

    public DataLoaderTask(CommonDataLoaderService service, int action) {
        this.action = action;
        this.service = service;
    }

    @Override
    public void run() {
        // Action 0 re-queues itself through ConnectionNotifier.execute as action 2. Actions 1 and
        // 2 load directly. Any other code broadcasts that contact info has loaded.
        switch(action) {
            case 0:
                ConnectionNotifier.execute(new DataLoaderTask(service, 2));
                break;
            case 1:
                service.loadData();
                break;
            case 2:
                service.loadData();
                break;
            default:
                Intent intent = new Intent("CONTACT_LOADED_INTENT_FILTER");
                intent.putExtra("TYPE_CONTACT_INFO_LOADED_SIGNAL", true);
                // The service serves as the Context, and the broadcast reaches only receivers
                // inside this app.
                LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
                break;

        }
    }
}
