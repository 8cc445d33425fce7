/*
 * Fills CallDataStore and a Contacts provider with known data and checks what the SMS history,
 * conversation, notification, invite and compose screens show and send. Records go straight into
 * the store, screens are built with Robolectric, and row forces each ListView into layout so its
 * child views can be read. Outgoing SMS requests are caught by a receiver on the dialer GUI
 * broadcast action, so no service is started.
 */
package com.elvalio.itelmobiledialer.sms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialer.InviteFriendsActivity;
import com.elvalio.itelmobiledialer.dialer.NotificationActivity;
import com.sabur.k69119.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.data.CallDataStore;
import app.data.MessageRecord;
import app.data.SmsRecord;

/** The message screens on data put in: SMS history and conversation, notifications, invites and SMS recipients from the contacts. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MessageScreensTest {
    /** Contacts 1 Alice (one number), 2 Bob (two numbers), 3 Carol (none). */
    public static class Contacts extends ContentProvider {
        /**
         * Each row is id, name, then zero or more phone numbers from index 2 on.
         */
        static final String[][] ROWS = {{"1", "Alice", "+1 555 0101"}, {"2", "Bob", "555-0202", "555 0203"}, {"3", "Carol"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Columns follow the caller's projection, so the values added below must fit it.
            MatrixCursor c = new MatrixCursor(projection);
            if (uri.getPathSegments().get(0).equals("contacts")) {
                // addRow needs as many values as projection columns, so the contacts query must
                // ask for exactly three: id, name and a null.
                for (String[] r : ROWS) c.addRow(new Object[] {Long.parseLong(r[0]), r[1], null});
                return c;
            }
            // Any path other than contacts or data gets an empty cursor.
            if (!uri.getPathSegments().get(0).equals("data")) return c;
            Matcher m = Pattern.compile("'(\\d+)'").matcher(String.valueOf(selection));
            // The id is the first selection argument, else the first quoted digits in the
            // selection, else empty, which matches no row; a selection containing '2' gives id 2.
            String id = args != null ? args[0] : m.find() ? m.group(1) : "";
            // Each number of the matching contact becomes a data1 row: id 2 yields 555-0202 and
            // 555 0203, id 3 yields none.
            for (String[] r : ROWS) for (int i = 2; i < r.length && r[0].equals(id); i++) c.newRow().add("data1", r[i]);
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    final Context context = RuntimeEnvironment.getApplication();

    @org.junit.Before
    public void appContext() {
        // Both are statics, cleared so each test gets a store built again on this application
        // context.
        com.elvalio.itelmobiledialer.util.ConnectionNotifier.context = context;
        CallDataStore.instance = null;
    }

    /**
     * Builds one SmsRecord from the arguments and inserts it into the store.
     */
    private static void sms(CallDataStore store, String number, String text, int type, long date) {
        SmsRecord r = new SmsRecord();
        r.number = number;
        r.content = text;
        r.type = type;
        r.date = date;
        store.insertSms(r);
    }

    private static android.view.View row(ListView list, int i) {
        // A ListView creates child rows only on layout, so it is measured and laid out at 480 by
        // 2000 before fetching child i, which counts visible children.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list.getChildAt(i);
    }

    @Test
    public void historyConversationAndNotificationsShowTheStore() {
        CallDataStore store = CallDataStore.getInstance(context);
        // Three SMS over two numbers give two history rows, with 222 (date 3000) first.
        sms(store, "111", "first", 0, 1000);
        sms(store, "111", "see www.example.com", 1, 2000);
        sms(store, "222", "other", 0, 3000);
        SmsHistoryActivity history = Robolectric.buildActivity(SmsHistoryActivity.class).setup().get();
        ListView list = history.findViewById(R.id.sms_list);
        assertEquals(2, list.getAdapter().getCount());
        android.view.View first = row(list, 0);
        assertEquals("222", ((TextView) first.findViewById(R.id.pcl_number)).getText().toString());
        ((CheckBox) first.findViewById(R.id.item_select)).setChecked(true);
        // Ticking the row's checkbox records its number in selectedIds, and delete then leaves
        // only 111.
        assertEquals(List.of("222"), history.selectedIds);
        history.findViewById(R.id.delete_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());

        ShowSMSDetailsActivity details = Robolectric.buildActivity(ShowSMSDetailsActivity.class,
                new Intent(context, ShowSMSDetailsActivity.class).putExtra("number", "111")).setup().get();
        assertEquals(2, details.listView.getAdapter().getCount());
        assertEquals("see www.example.com", ((TextView) row(details.listView, 1).findViewById(R.id.content_text)).getText().toString());
        // A record added while the conversation is open must show after the looper is idled, so
        // the screen follows store changes.
        sms(store, "111", "third", 0, 4000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, details.listView.getAdapter().getCount());

        MessageRecord m = new MessageRecord();
        m.number = "5551234";
        m.callerId = "5551234";
        m.messageContent = "hello";
        m.messageType = 1;
        // Type 1 with notification 1 matches the row the IM test expects for an incoming message,
        // which the notification screen must list.
        m.notification = 1;
        m.date = 5000;
        store.insertMessage(m);
        NotificationActivity notes = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        assertEquals("hello", ((TextView) row(notes.findViewById(R.id.notification_list), 0).findViewById(R.id.message_body)).getText().toString());
    }

    @Test
    public void inviteBySmsToTwoContactsAndSmsRecipientFromAContactsNumbers() {
        // Registers Contacts under the contacts authority, so the invite and compose screens read
        // its three rows.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        List<Intent> sent = new ArrayList<>();
        // Captures what the screens broadcast on the dialer action, in place of a running service.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) { sent.add(i); }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
        InviteFriendsActivity invite = Robolectric.buildActivity(InviteFriendsActivity.class).setup().get();
        // All three contacts are ticked, but Carol has no number and Bob gives only his first, so
        // to1 must hold two numbers.
        for (int i = 0; i < 3; i++) ((CheckBox) row(invite.findViewById(R.id.contact_list), i).findViewById(R.id.invite)).setChecked(true);
        assertEquals(3, invite.selectedContactIds.size());
        invite.findViewById(R.id.invite_sms).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, sent.size());
        assertArrayEquals(new String[] {"+1 555 0101", "555-0202"}, sent.get(0).getStringArrayExtra("to1"));
        // The invite text must name the app.
        assertTrue(sent.get(0).getStringExtra("compose").contains(context.getString(R.string.app_name)));
        assertTrue(invite.isFinishing());

        NewSMSActivity compose = Robolectric.buildActivity(NewSMSActivity.class).setup().get();
        compose.findViewById(R.id.contact_picker).performClick();
        Intent pick = shadowOf(compose).getNextStartedActivityForResult().intent;
        // The picker result is faked with the URI of contact 2, Bob, whose two numbers are offered
        // in a dialog; item 1 is 555 0203, stored as 5550203 without spaces.
        shadowOf(compose).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/2")));
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        choose.getListView().performItemClick(null, 1, 1);
        assertEquals("5550203", compose.recipients.get(0).number);
        compose.messageInput.setText("hi");
        compose.findViewById(R.id.send_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The second captured broadcast carries only the chosen recipient.
        assertArrayEquals(new String[] {"5550203"}, sent.get(1).getStringArrayExtra("to1"));
    }
}
