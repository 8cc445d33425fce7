package com.elvalio.itelmobiledialer.topup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.Spinner;

import app.data.CallDataStore;
import app.topup.ui.TopUpConnection;
import com.sabur.k69119.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static support.MainLoop.await;
import static support.MainLoop.settle;

import stubs.TopUpServer;

/** Top-up through MobileTopUpActivity, ConfirmTopUpActivity and TopUpLogReportActivity against stubs.TopUpServer. */
@RunWith(RobolectricTestRunner.class)
public class TopUpFlowTest {
    TopUpServer server;

    @Before
    public void setUp() throws Exception {
        server = new TopUpServer(0).start();
        server.addUser("alice", "secret", 5.0);
        TopUpConnection.instance = null;
        com.elvalio.itelmobiledialer.util.ConnectionNotifier.context = org.robolectric.RuntimeEnvironment.getApplication();
        TopUpConnection.host = "127.0.0.1";
        TopUpConnection.port = server.getPort();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    MobileTopUpActivity open(String password) throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", 0).edit()
                .putString("username", "alice").putString("password", password).commit();
        MobileTopUpActivity activity = Robolectric.buildActivity(MobileTopUpActivity.class).setup().get();
        await(() -> activity.isFinishing() || activity.countrySpinner.getCount() > 0);
        return activity;
    }

    static void pick(Spinner spinner, String name) {
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).equals(name)) {
                spinner.setSelection(i);
                if (spinner.getOnItemSelectedListener() != null)
                    spinner.getOnItemSelectedListener().onItemSelected(spinner, null, i, i);
                return;
            }
        throw new AssertionError(name);
    }

    int topUp(MobileTopUpActivity activity, String operator, String product) throws Exception {
        pick(activity.countrySpinner, "Bangladesh");
        await(() -> activity.operatorSpinner.getCount() == 2);
        settle();
        pick(activity.operatorSpinner, operator);
        pick(activity.serviceSpinner, product);
        activity.mobileInput.setText("+880 1711-000000");
        activity.amountInput.setText(product);
        activity.findViewById(R.id.topup_submit).performClick();
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("8801711000000", intent.getStringExtra("mobile"));
        ActivityController<ConfirmTopUpActivity> confirm = Robolectric.buildActivity(ConfirmTopUpActivity.class, intent).setup();
        confirm.get().findViewById(R.id.topup_confirm_submit).performClick();
        await(() -> confirm.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(confirm.get()).getResultCode());
        Cursor logs = CallDataStore.getInstance(activity).getTopupLogs();
        assertTrue(logs.moveToFirst());
        assertEquals("BDT " + product, logs.getString(logs.getColumnIndex("amount")));
        int status = logs.getInt(logs.getColumnIndex("status"));
        logs.close();
        return status;
    }

    @Test
    public void topUpFromMenuToLog() throws Exception {
        MobileTopUpActivity activity = open("secret");
        assertEquals(1, topUp(activity, "Grameenphone", "50"));
        assertEquals(5.0 - 0.60, server.balances.get("alice"), 1e-9);
    }

    @Test
    public void pendingTopUpResolvedByStatusCheck() throws Exception {
        MobileTopUpActivity activity = open("secret");
        assertEquals(2, topUp(activity, "Robi", "100"));
        TopUpLogReportActivity log = Robolectric.buildActivity(TopUpLogReportActivity.class).setup().get();
        log.checkStatus();
        await(() -> CallDataStore.getInstance(log).getTopupPendingIds().length == 0);
        android.widget.ListView list = log.findViewById(R.id.topup_log_list);
        assertTrue(list.getAdapter().getCount() >= 2);
    }

    @Test
    public void wrongPasswordClosesTheScreen() throws Exception {
        MobileTopUpActivity activity = open("wrong");
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void readerFailsOnAHeaderCutShort() throws Exception {
        try (java.net.ServerSocket listener = new java.net.ServerSocket(0)) {
            TopUpConnection connection = new TopUpConnection();
            connection.socket = new java.net.Socket("127.0.0.1", listener.getLocalPort());
            try (java.net.Socket peer = listener.accept()) {
                peer.getOutputStream().write(new byte[]{2, 10, 0});
            }
            connection.readPacket();
            fail();
        } catch (java.io.EOFException expected) {
        }
    }

    @Test
    public void emptyNumberIsRefused() throws Exception {
        MobileTopUpActivity activity = open("secret");
        activity.findViewById(R.id.topup_submit).performClick();
        assertEquals(activity.getString(R.string.please_entery_mobile_number), ShadowToast.getTextOfLatestToast());
    }
}
