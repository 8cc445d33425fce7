/*
 * Robolectric tests of the recharge history and recharge screens against a BillingServer started
 * on a free port for each test. start creates user "1001" with balance "10.00" and three recharges
 * in mixed order, puts the server's URL into a new StunInfo's billingUrl, and stores the matching
 * credentials. The helpers poll the main looper: waitFor sleeps and idles until a condition holds,
 * loaded and alert tell when the loading dialog has gone or a result alert is up, and rows renders
 * the history adapter into "date amount" strings. The tests check row order, a successful recharge
 * with its follow-up broadcast, a wrong password and a slow server.
 */
package com.elvalio.itelmobiledialer.recharge;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.sabur.k69119.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.BillingServer;

/** Begun behind the signing check: the app holds the StunInfo whose billingUrl points at the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RechargeScreensTest {
    final Application app = RuntimeEnvironment.getApplication();
    BillingServer billing;

    @Before
    public void start() throws Exception {
        billing = new BillingServer(0).start();
        billing.addUser("1001", "secret", "10.00");
        // Dates are day-month-year. Two recharges fall one second apart on the same day, and
        // "20-12-2025" must come first although as plain text it sorts after "05-01-2026". The
        // expected order therefore needs sorting by parsed date and time.
        billing.addRecharge("1001", "05-01-2026 08:00:00", "7");
        billing.addRecharge("1001", "20-12-2025 18:30:00", "5");
        billing.addRecharge("1001", "05-01-2026 07:59:59", "3");
        StunProvider.cachedStunInfo = new StunInfo();
        byte[] url = billing.getUrl().getBytes();
        // The URL bytes are appended whole into billingUrl on a fresh StunInfo.
        StunProvider.cachedStunInfo.billingUrl.append(url, 0, url.length);
        login("secret");
    }

    @After
    public void stop() {
        billing.stop();
    }

    void login(String password) {
        // commit writes synchronously, so an activity built next reads these credentials.
        app.getSharedPreferences("MobileDialer", 0).edit().putString("username", "1001").putString("password", password).commit();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 300 times at 50 ms, about 15 seconds. On timeout it returns without
        // failing and leaves the following assertions to report it.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        // One more sleep and idle after the condition holds lets callbacks posted in response to
        // it run before the caller asserts.
        Thread.sleep(50);
        shadowOf(getMainLooper()).idle();
    }

    static boolean loaded() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Before any dialog has been shown this is false. Afterwards it becomes true once the
        // latest dialog, the loading dialog, has been dismissed.
        return dialog != null && !dialog.isShowing();
    }

    static AlertDialog alert() throws InterruptedException {
        // ProgressDialog is itself an AlertDialog, so it is excluded to wait for the result alert
        // rather than the spinner.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static List<String> rows(RechargeReportActivity report) {
        ListView list = report.findViewById(R.id.recharge_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing null as the reused view makes the adapter build a fresh row for each
            // position.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.recharge_date)).getText() + " " + ((TextView) row.findViewById(R.id.recharge_amount)).getText());
        }
        return rows;
    }

    @Test
    public void historyListedInDateOrder() throws Exception {
        RechargeReportActivity report = Robolectric.buildActivity(RechargeReportActivity.class).setup().get();
        waitFor(RechargeScreensTest::loaded);
        assertEquals(Arrays.asList("20-12-2025 18:30:00 5", "05-01-2026 07:59:59 3", "05-01-2026 08:00:00 7"), rows(report));
        // With rows present, the empty-state view must be hidden.
        assertEquals(View.GONE, report.emptyView.getVisibility());
    }

    @Test
    public void rechargeFromTheHistoryScreen() throws Exception {
        RechargeReportActivity report = Robolectric.buildActivity(RechargeReportActivity.class).setup().get();
        waitFor(RechargeScreensTest::loaded);
        report.findViewById(R.id.recharge_now).performClick();
        Intent next = shadowOf(report).getNextStartedActivity();
        assertEquals(RechargeOptionsActivity.class.getName(), next.getComponent().getClassName());
        // The options screen is built from the very intent the history screen started, so any
        // extras it carries are kept.
        RechargeOptionsActivity options = Robolectric.buildActivity(RechargeOptionsActivity.class, next).setup().get();
        List<Intent> sent = new ArrayList<>();
        // The receiver is registered before submitting so the broadcast sent after the alert is
        // dismissed is captured.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
        ((EditText) options.findViewById(R.id.recharge_amount_input)).setText("5.50");
        options.findViewById(R.id.recharge_submit).performClick();
        AlertDialog alert = alert();
        assertEquals("Recharge Successful", shadowOf(alert).getMessage().toString());
        // 10.00 plus the 5.50 entered gives 15.50 on the server.
        assertEquals("15.50", billing.getBalance("1001"));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, sent.size());
        // Pressing OK sends exactly one broadcast, and it carries "start_registration".
        assertTrue(sent.get(0).hasExtra("start_registration"));
    }

    @Test
    public void refusedRecharge() throws Exception {
        // Overwrites the password stored by start, so the server refuses the request and the
        // balance stays 10.00.
        login("wrong");
        RechargeOptionsActivity options = Robolectric.buildActivity(RechargeOptionsActivity.class).setup().get();
        ((EditText) options.findViewById(R.id.recharge_amount_input)).setText("5");
        options.findViewById(R.id.recharge_submit).performClick();
        assertEquals("Recharge Failed, Invalid password", shadowOf(alert()).getMessage().toString());
        assertEquals("10.00", billing.getBalance("1001"));
    }

    @Test
    public void historyTimeout() throws Exception {
        // An 11-second reply delay is long enough for the screen to give up with a timeout toast,
        // and it stays under waitFor's 15-second limit. No records are kept.
        billing.setDelayMillis(11000);
        RechargeReportActivity report = Robolectric.buildActivity(RechargeReportActivity.class).setup().get();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Timeout.Please try again later", ShadowToast.getTextOfLatestToast());
        assertTrue(report.records.isEmpty());
    }
}
