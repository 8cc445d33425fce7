package com.elvalio.itelmobiledialer.dialer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.itelmobiledialer.calllog.CallLogFragment;
import com.elvalio.itelmobiledialer.dialogues.ConfirmDialogue;
import com.elvalio.itelmobiledialer.phonebook.ContactsFragment;
import com.elvalio.itelmobiledialer.phonebook.ShowDetailsActivity;
import com.sabur.k69119.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.data.CallDataStore;
import app.data.CallRecord;

/** The call-log, contacts and more tabs, and the number picker, as RootActivity shows them. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, Activity> tabs = new HashMap<>();
    final List<Intent> sent = new ArrayList<>();

    /** Contacts as the Contacts provider answers them: _id, name, numbers. */
    public static class ContactsProvider extends ContentProvider {
        static final Object[][] CONTACTS = {{1L, "Alice", "+1 555 0101"}, {2L, "Bob", "555-0202", "555 0203"}, {3L, "bert", "0204"}, {4L, "Carol", "0301"}, {5L, "2Pac", "0401"}};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            List<String> path = uri.getPathSegments();
            if (path.get(0).equals("data")) {
                MatrixCursor phones = new MatrixCursor(new String[]{"data1", "data2", "data3"});
                for (Object[] c : CONTACTS) {
                    for (int i = 2; i < c.length && c[0].toString().equals(args[0]); i++) {
                        phones.addRow(new Object[]{c[i], 2, null});
                    }
                }
                return phones;
            }
            String filter = path.size() > 2 ? path.get(2).toLowerCase() : "";
            MatrixCursor contacts = new MatrixCursor(projection);
            List<Object[]> rows = new ArrayList<>(Arrays.asList(CONTACTS));
            rows.sort((a, b) -> ((String) a[1]).compareToIgnoreCase((String) b[1]));
            for (Object[] c : rows) {
                if (((String) c[1]).toLowerCase().startsWith(filter)) {
                    Object[] row = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        row[i] = projection[i].equals("_id") ? c[0] : projection[i].equals("display_name") ? c[1] : null;
                    }
                    contacts.addRow(row);
                }
            }
            return contacts;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @org.junit.Before
    public void freshStore() {
        com.elvalio.itelmobiledialer.util.ConnectionNotifier.context = app;
        CallDataStore.instance = null;
    }

    RootActivity root() {
        app.getSharedPreferences("MobileDialer", 0).edit().putString("op_code", "1234").commit();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        root.getTabHost().setOnTabChangedListener(tag -> shadowOf(root).setCurrentActivity(tabs.get(tag)));
        return root;
    }

    Activity tab(RootActivity root, int index) {
        Activity activity = RootScreensTest.tab(root, index);
        tabs.put(RootActivity.TABS[index], activity);
        return activity;
    }

    /** Loaders run on a background thread: wait until the list holds the expected rows. */
    public static void waitFor(ListView list, int rows) {
        for (int i = 0; i < 300 && list.getAdapter().getCount() != rows; i++) {
            SystemClock.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        shadowOf(getMainLooper()).idle();
        assertEquals(rows, list.getAdapter().getCount());
    }

    static CallRecord call(String number, int type, long date) {
        CallRecord record = new CallRecord();
        record.number = number;
        record.type = type;
        record.date = date;
        record.duration = 125000;
        record.minInSec = 60;
        return record;
    }

    @Test
    public void callLogListsTapsToDialerAndDeletesSelected() {
        RootActivity root = root();
        ITelMobileDialerGUI dialer = (ITelMobileDialerGUI) tab(root, 0);
        CallDataStore store = CallDataStore.getInstance(app);
        long now = System.currentTimeMillis();
        store.insertCallLog(call("5550101", 1, now - 1000));
        store.insertCallLog(call("5550102", 2, now - 2000));
        store.insertCallLog(call("5550103", 0, now - 3 * 86400000L));
        FragmentActivity host = (FragmentActivity) tab(root, 1);
        CallLogFragment log = (CallLogFragment) host.getSupportFragmentManager().getFragments().get(0);
        waitFor(log.listView, 3);
        View first = log.listView.getChildAt(0);
        assertEquals("5550101", ((TextView) first.findViewById(R.id.pcl_name)).getText().toString());
        assertEquals("Today", ((TextView) first.findViewById(R.id.header)).getText().toString());
        assertEquals("Duration: 02m:05s", ((TextView) first.findViewById(R.id.pcl_duration)).getText().toString());

        first.findViewById(R.id.log_item).performClick();
        assertEquals(dialer, root.getCurrentActivity());
        assertEquals("5550101", dialer.numberView.getText().toString());

        host.findViewById(R.id.select_button).performClick();
        shadowOf(getMainLooper()).idle();
        log.listView.getChildAt(0).findViewById(R.id.item_select).performClick();
        log.listView.getChildAt(2).findViewById(R.id.item_select).performClick();
        assertEquals(2, log.selectedIds.size());
        log.selectAllBox.performClick();
        assertEquals(3, log.selectedIds.size());
        log.selectAllBox.performClick();
        log.listView.getChildAt(1).findViewById(R.id.item_select).performClick();
        host.findViewById(R.id.delete_selected).performClick();
        waitFor(log.listView, 2);
        assertEquals("5550103", ((TextView) log.listView.getChildAt(1).findViewById(R.id.pcl_name)).getText().toString());
    }

    @Test
    public void contactsListWithIndexSearchAndDetails() {
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        RootActivity root = root();
        FragmentActivity host = (FragmentActivity) tab(root, 2);
        ContactsFragment contacts = (ContactsFragment) host.getSupportFragmentManager().getFragments().get(0);
        waitFor(contacts.listView, 5);
        assertEquals(Arrays.asList("#", "A", "B", "C"), contacts.sideIndex.letters);
        View firstB = contacts.listView.getChildAt(2);
        assertEquals("B", ((TextView) firstB.findViewById(R.id.header)).getText().toString());
        assertEquals(View.GONE, contacts.listView.getChildAt(3).findViewById(R.id.head).getVisibility());

        float y = contacts.sideIndex.getHeight() * 2.5f / 4;
        contacts.sideIndex.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
        assertEquals("B", ((TextView) contacts.indexOverlay).getText().toString());
        assertEquals(View.VISIBLE, contacts.indexOverlay.getVisibility());

        contacts.searchBox.setText("b");
        waitFor(contacts.listView, 2);
        assertEquals(Arrays.asList("B"), contacts.sideIndex.letters);

        contacts.listView.getChildAt(1).findViewById(R.id.content).performClick();
        Intent details = shadowOf(host).getNextStartedActivity();
        assertEquals("Bob", details.getStringExtra("name"));
        ShowDetailsActivity show = Robolectric.buildActivity(ShowDetailsActivity.class, details).setup().get();
        ListView numbers = show.findViewById(R.id.number_list);
        assertEquals(2, numbers.getAdapter().getCount());
        numbers.getChildAt(0).findViewById(R.id.call_button).performClick();
        numbers.getChildAt(1).findViewById(R.id.sms_button).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("5550202", sent.get(0).getStringExtra("startcall"));
        assertEquals("5550203", sent.get(1).getStringExtra("startsms"));
    }

    @Test
    public void contactWithoutANameAfterANamedOneStartsASection() {
        MatrixCursor rows = new MatrixCursor(new String[]{"display_name"});
        for (String name : new String[]{"Alice", "", "Bob", null, "Carol"}) rows.addRow(new Object[]{name});
        app.phonebook.ContactsAdapter contacts = new app.phonebook.ContactsAdapter(new ContactsFragment());
        app.call.proximity.ContactsAdapter invite = new app.call.proximity.ContactsAdapter(null);
        for (int i = 1; i < 5; i++) {
            rows.moveToPosition(i);
            assertTrue(contacts.isFirstInSection(rows));
            assertTrue(invite.isSectionStart(rows));
        }
    }

    @Test
    public void morePageOpensEachScreenAndNumberPickerReturnsTheChoice() {
        RootActivity root = root();
        MorePageActivity more = (MorePageActivity) tab(root, 3);
        RecyclerView menu = more.findViewById(R.id.menu_list);
        String[] screens = {"SettingsActivity", "NotificationActivity", "SmsHistoryActivity", "RateActivity", "InviteFriendsActivity",
                "RechargeReportActivity", "MobileTopUpActivity", "MoneyTransferActivity"};
        assertEquals(screens.length, menu.getAdapter().getItemCount());
        for (int i = 0; i < screens.length; i++) {
            menu.scrollToPosition(i);
            shadowOf(getMainLooper()).idle();
            menu.findViewHolderForAdapterPosition(i).itemView.performClick();
            assertTrue(shadowOf(more).getNextStartedActivity().getComponent().getClassName().endsWith("." + screens[i]));
        }

        Intent pick = new Intent(more, ConfirmDialogue.class).putExtra("Action", "PickFromMultipleContactsForCall")
                .putExtra("Message", "Pick a number").putStringArrayListExtra("Numbers", new ArrayList<>(Arrays.asList("+1 555 0101", "555 0102")));
        ConfirmDialogue dialogue = Robolectric.buildActivity(ConfirmDialogue.class, pick).setup().get();
        dialogue.findViewById(R.id.ok_button).performClick();
        assertFalse(dialogue.isFinishing());
        ListView list = dialogue.findViewById(R.id.number_list);
        list.getChildAt(1).findViewById(R.id.item_select).performClick();
        dialogue.findViewById(R.id.ok_button).performClick();
        assertTrue(dialogue.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dialogue).getResultCode());
        assertEquals("555 0102", shadowOf(dialogue).getResultIntent().getStringExtra("NumberPicked"));
    }

    @Test
    public void languageChangeAsksThenSchedulesRelaunch() {
        SettingsActivity settings = SettingsScreenTest.settings();
        settings.languageSpinner.setSelection(1);
        shadowOf(getMainLooper()).idle();
        android.app.AlertDialog ask = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ask.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(0, settings.languageSpinner.getSelectedItemPosition());
        settings.languageSpinner.setSelection(3);
        shadowOf(getMainLooper()).idle();
        ask = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(getMainLooper()).idle();
            org.junit.Assert.fail("the app ends itself after a language change");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        assertEquals(3, settings.preferences.getInt("language_iso_position", 0));
        android.app.AlarmManager alarms = (android.app.AlarmManager) settings.getSystemService(Context.ALARM_SERVICE);
        assertEquals(RootActivity.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void resetDeletesCachedConfigurationAndRelaunches() throws Exception {
        RootActivity root = root();
        app.openFileOutput("STUN_INFO_1234", 0).close();
        shadowOf(root).clickMenuItem(11);
        shadowOf(getMainLooper()).idle();
        androidx.appcompat.app.AlertDialog reset = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        reset.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(Arrays.asList(app.fileList()).contains("STUN_INFO_1234"));
        assertTrue(root.isFinishing());
        android.app.AlarmManager alarms = (android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(RootActivity.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());

        RootActivity again = Robolectric.buildActivity(RootActivity.class).setup().get();
        new app.call.proximity.RootDialogRunnable(again, (Object) null).run();
        androidx.appcompat.app.AlertDialog alert = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        alert.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("root_empty_alert", shadowOf(again).getNextStartedActivity().getStringExtra("started_from"));
    }

    @Test
    public void notificationsListCopyAndBackToRoot() {
        app.data.MessageRecord message = new app.data.MessageRecord();
        message.number = "operator";
        message.callerId = "100";
        message.date = System.currentTimeMillis();
        message.messageContent = "Your balance is 5.00";
        message.notification = 1;
        CallDataStore.getInstance(app).insertMessage(message);
        NotificationActivity notes = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        ListView list = notes.findViewById(R.id.notification_list);
        assertEquals(1, list.getAdapter().getCount());
        list.getChildAt(0).findViewById(R.id.message_body).performLongClick();
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Your balance is 5.00", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        notes.findViewById(R.id.open_root).performClick();
        assertEquals(RootActivity.class.getName(), shadowOf(notes).getNextStartedActivity().getComponent().getClassName());
        assertTrue(notes.isFinishing());
    }
}
