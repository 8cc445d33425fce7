/*
 * Runs the contacts sync adapter and copies the app's subscribers into the device contacts under
 * the app's own account. addAccount creates that account and turns on automatic contact syncing
 * for it; performSync walks CallDataStore's subscriber cursor and inserts a raw contact with a
 * name and a mobile number for each number not yet stored in a raw contact's SYNC1 column.
 */
package com.elvalio.itelmobiledialer.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OperationCanceledException;
import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import app.data.CallDataStore;
import app.dialer.callbridge.ContactsSyncAdapter;
import com.elvalio.itelmobiledialer.util.ConnectionNotifier;
import com.sabur.k69119.R;

import java.util.ArrayList;

import logging.Logger2;

/** The contacts sync adapter's service (res/xml/syncadapter.xml): the app's subscribers become device contacts of its account. */
public class ContactsSyncAdapterService extends Service {
    public ContactsSyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        // CallDataStore's URIs read the account type through it, and a sync may start before DialerService
        ConnectionNotifier.context = getApplicationContext();
        syncAdapter = new ContactsSyncAdapter(this, getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) { return syncAdapter.getSyncAdapterBinder(); }

    /** The app's account for username, made once and synced with the contacts. */
    public static void addAccount(Context c, String username) {
        Account account = new Account(username, c.getString(R.string.account_type));
        // An empty username skips the account; an account that already exists makes
        // addAccountExplicitly return false, so its sync settings are left as they are.
        if (username.length() > 0 && AccountManager.get(c).addAccountExplicitly(account, null, null)) {
            ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
            ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
        }
    }

    /** Each subscriber without a raw contact of this account gets one with its name and number. */
    public void performSync(Context context, Account account) throws OperationCanceledException {
        ContentResolver resolver = context.getContentResolver();
        // Marking the URI as the sync adapter's own lets this code write the account's rows and
        // the SYNC1 column.
        Uri rawUri = RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
        Cursor subscribers = CallDataStore.getInstance(context).getSubscribers();
        if (subscribers == null) return;
        try {
            while (subscribers.moveToNext()) {
                // In the cursor getSubscribers returns, column 1 is the number and column 2 the
                // display name.
                String number = subscribers.getString(1), name = subscribers.getString(2);
                // SYNC1 holds the subscriber number, so a match on account and number means the
                // contact exists and is skipped; a number repeated in the cursor is therefore
                // inserted once.
                try (Cursor c = resolver.query(rawUri, new String[] {RawContacts._ID}, RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE
                        + "=? AND " + RawContacts.SYNC1 + "=?", new String[] {account.name, account.type, number}, null)) {
                    if (c != null && c.getCount() > 0) continue;
                }
                ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                ops.add(ContentProviderOperation.newInsert(rawUri).withValue(RawContacts.ACCOUNT_NAME, account.name)
                        .withValue(RawContacts.ACCOUNT_TYPE, account.type).withValue(RawContacts.SYNC1, number).build());
                // withValueBackReference(…, 0) takes the new raw contact's id from the first
                // operation's result, so the three inserts must stay in this order and in one
                // batch.
                ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                        .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(StructuredName.DISPLAY_NAME, name == null || name.isEmpty() ? number : name).build());
                ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                        .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, number).withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
                resolver.applyBatch(ContactsContract.AUTHORITY, ops);
            }
        } catch (Exception e) {
            Logger2.error(e, "contacts sync");
        } finally {
            // The subscriber cursor is closed on every path once the loop has started.
            subscribers.close();
        }
    }
}
