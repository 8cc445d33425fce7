package app.dialer.callbridge;

import android.accounts.Account;
import android.accounts.OperationCanceledException;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.elvalio.itelmobiledialer.service.ContactsSyncAdapterService;
import logging.Logger2;

public final class ContactsSyncAdapter extends AbstractThreadedSyncAdapter {

    public final Context context;

    public final ContactsSyncAdapterService service;

    public ContactsSyncAdapter(ContactsSyncAdapterService service, Context context) {
        super(context, true);
        this.service = service;
        Logger2.info("Sync adapter created");
        this.context = context;
    }

    @Override
    public final void onPerformSync(Account account, Bundle extras, String authority,
            ContentProviderClient provider, SyncResult syncResult) {
        Logger2.info("Sync adapter called");
        try {
            service.performSync(context, account);
        } catch (OperationCanceledException e) {
            e.printStackTrace();
        }
    }
}
