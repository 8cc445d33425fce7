package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialer.SettingsActivity;
import com.elvalio.itelmobiledialer.signup.SignupActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.sabur.k69119.R;

import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.data.CallDataStore;
import stubs.Switch;
import support.MainLoop;

/** The account jobs: the switch accounts among the contacts as subscribers and their sync, the data loader's contact index and the PIN change. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AccountJobsTest extends ServiceTestBase {
    /** The device's contacts provider: raw contacts and their data rows, phones joined with their names. */
    public static class Contacts extends ContentProvider {
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT, sync1 TEXT)");
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (uri.getPath().equals("/data/phones")) {
                return db.rawQuery("SELECT data1, (SELECT n.data1 FROM data n WHERE n.raw_contact_id = d.raw_contact_id AND n.mimetype = ?) AS display_name,"
                        + " NULL AS photo_thumb_uri FROM data d WHERE mimetype = ?", new String[] {StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE});
            }
            return db.query(uri.getPathSegments().get(0), projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
        }

        /** A contact with its name (none: null) and one phone number. */
        public void add(int rawContact, String name, String number) {
            ContentValues v = new ContentValues();
            v.put("raw_contact_id", rawContact);
            v.put("mimetype", StructuredName.CONTENT_ITEM_TYPE);
            v.put("data1", name);
            if (name != null) insert(ContactsContract.Data.CONTENT_URI, v);
            v.put("mimetype", Phone.CONTENT_ITEM_TYPE);
            v.put("data1", number);
            insert(ContactsContract.Data.CONTENT_URI, v);
        }

        @Override
        public String getType(Uri uri) { return null; }

        @Override
        public int delete(Uri uri, String selection, String[] args) { return 0; }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    Contacts contacts;

    @Before
    public void device() {
        contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    @Test
    public void switchAccountsAmongTheContactsBecomeSubscribersSyncedToTheDeviceContactsOnce() throws Exception {
        contacts.add(101, "Ann", "+1 555-0001");
        contacts.add(102, null, "15550002");
        contacts.add(103, "Cy", "15550003");
        Switch sw = new Switch(0).start();
        sw.setAccount("15550001", "a", BigDecimal.ONE);
        sw.setAccount("15550002", "b", BigDecimal.ONE);
        sw.messages().setPresence("15550001", "busy;In a meeting");
        switchInfo(sw);
        try {
            settings("4711", "4711000", "secret");
            sw.setAccount("4711000", "secret", BigDecimal.ONE);
            DialerService service = startService();
            // registered before the contact index is there: the loader's signal asks for the contacts' presence
            assertTrue(await(() -> SIPProvider.registered, 10000));
            loadContacts(service);
            ArrayList<String> rows = new ArrayList<>();
            MainLoop.await(() -> {
                rows.clear();
                try (Cursor c = CallDataStore.getInstance(context).getSubscribers()) {
                    while (c.moveToNext()) rows.add(c.getString(1) + "=" + c.getString(2) + "," + c.getInt(4) + "," + c.getString(5));
                }
                return rows.size() == 2;
            });
            assertEquals(Arrays.asList("15550001=Ann,2,In a meeting", "15550002=null,4,"), rows);
        } finally {
            sw.stop();
        }
        ContactsSyncAdapterService sync = Robolectric.buildService(ContactsSyncAdapterService.class).create().get();
        Account account = AccountManager.get(context).getAccountsByType(context.getString(R.string.account_type))[0];
        assertTrue(android.content.ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY));
        for (int i = 0; i < 2; i++) sync.syncAdapter.onPerformSync(account, new Bundle(), ContactsContract.AUTHORITY, null, new SyncResult());
        Cursor raw = contacts.db.rawQuery("SELECT r.account_name, r.account_type, d.data1 FROM raw_contacts r JOIN data d ON d.raw_contact_id = r._id AND d.mimetype = ?"
                + " ORDER BY d.data1", new String[] {StructuredName.CONTENT_ITEM_TYPE});
        ArrayList<String> synced = new ArrayList<>();
        while (raw.moveToNext()) synced.add(raw.getString(0) + raw.getString(1) + "=" + raw.getString(2));
        raw.close();
        assertEquals(Arrays.asList(account.name + account.type + "=15550002", account.name + account.type + "=Ann"), synced);
    }

    @Test
    public void addingTheAccountInSettingsOpensSignup() throws Exception {
        settings("4711", "alice", "secret");
        AccountAuthenticatorService auth = Robolectric.buildService(AccountAuthenticatorService.class).create().get();
        Intent login = auth.authenticator.addAccount(null, context.getString(R.string.account_type), null, null, null).getParcelable(AccountManager.KEY_INTENT);
        RootActivity root = Robolectric.buildActivity(RootActivity.class, login).setup().get();
        assertEquals(SignupActivity.class.getName(), shadowOf(root).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dataLoaderFillsTheContactIndex() throws Exception {
        contacts.add(1, "Ben", "+1 (555) 010-9999");
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput("LAST_CONTACT.txt", 0))) {
            out.writeObject(new ArrayList<>(Arrays.asList("15550109999")));
        }
        boolean[] loaded = new boolean[1];
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                loaded[0] = i.getBooleanExtra("TYPE_CONTACT_INFO_LOADED_SIGNAL", false);
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(r, new IntentFilter("CONTACT_LOADED_INTENT_FILTER"));
        loadContacts(startService());
        assertEquals("Ben", DialerService.contactIndex.get("15550109999"));
        assertEquals(Arrays.asList("15550109999"), DialerService.lastContacts);
        MainLoop.await(() -> loaded[0]);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(r);
    }

    @Test
    public void pinChangeIsCheckedWithTheSwitchAndKept() throws Exception {
        Switch sw = new Switch(0).start();
        sw.setAccount("alice", "secret", new BigDecimal("1.00"));
        sw.setAccount("bob", "bobpass", new BigDecimal("2.00"));
        switchInfo(sw);
        try {
            settings("4711", "alice", "secret");
            DialerService service = startService();
            assertTrue(await(() -> SIPProvider.registered && sw.isRegistered("alice"), 10000));
            assertEquals(1, AccountManager.get(context).getAccountsByType(context.getString(R.string.account_type)).length);
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            ((EditText) settings.findViewById(R.id.new_pin)).setText("bob");
            ((EditText) settings.findViewById(R.id.new_password)).setText("bobpass");
            settings.findViewById(R.id.change_pin).performClick();
            MainLoop.await(() -> "bob".equals(service.getUsername()));
            assertEquals("Your pin is successfully changed.", ShadowToast.getTextOfLatestToast());
            assertEquals("bobpass", service.preferences.getString("password", ""));
            assertTrue("alice's binding is kept", sw.isRegistered("alice"));
        } finally {
            sw.stop();
        }
    }

    @Test
    public void refusedPinChangeRegistersTheKeptAccountAgain() throws Exception {
        Switch sw = new Switch(0).start();
        sw.setAccount("alice", "secret", new BigDecimal("1.00"));
        switchInfo(sw);
        try {
            settings("4711", "alice", "secret");
            DialerService service = startService();
            assertTrue(await(() -> SIPProvider.registered, 10000));
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            ((EditText) settings.findViewById(R.id.new_pin)).setText("bob");
            ((EditText) settings.findViewById(R.id.new_password)).setText("wrong");
            settings.findViewById(R.id.change_pin).performClick();
            MainLoop.await(() -> !SIPProvider.registered);
            assertTrue("after the ten tries", await(() -> SIPProvider.registered, 45000));
            assertEquals("alice", service.sipProvider.username.toString());
            MainLoop.settle();
            assertEquals("Pin information is not valid. Please check.", ShadowToast.getTextOfLatestToast());
        } finally {
            sw.stop();
        }
    }
}
