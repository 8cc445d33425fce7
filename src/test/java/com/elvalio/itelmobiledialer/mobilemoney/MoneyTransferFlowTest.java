package com.elvalio.itelmobiledialer.mobilemoney;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.widget.Spinner;

import app.data.CallDataStore;
import app.dialer.ConnectionManager;
import app.dialer.MoneyTransferFragment;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.sabur.k69119.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static support.MainLoop.await;
import static support.MainLoop.settle;

import stubs.MobileMoneyServer;

/** Mobile money through MoneyTransferActivity against stubs.MobileMoneyServer. */
@RunWith(RobolectricTestRunner.class)
public class MoneyTransferFlowTest {
    MobileMoneyServer server;

    @Before
    public void setUp() throws Exception {
        server = new MobileMoneyServer(0).start();
        server.addUser("bob", "pw", 100.0);
        ConnectionManager.instance = null;
        com.elvalio.itelmobiledialer.util.ConnectionNotifier.context = org.robolectric.RuntimeEnvironment.getApplication();
        app.dialer.MoneyTransferLogFragment.pendingReload = false;
        MoneyTransferFragment.connecting = false;
        MoneyTransferActivity.requestPending = false;
        MoneyTransferActivity.transferInProgress = false;
        giveConfiguration("127.0.0.1", server.getPort());
    }

    /** The StunInfo a passed signing check keeps (the check itself stays in force): the mobile-money server's address. */
    static void giveConfiguration(String host, int port) {
        StunInfo info = new StunInfo();
        for (byte b : host.getBytes()) info.moneyTransferIP.appendByte(b);
        info.moneyTransferPort = port;
        StunProvider.cachedStunInfo = info;
    }

    @After
    public void tearDown() {
        server.stop();
        StunProvider.cachedStunInfo = null;
    }

    static void pick(Spinner spinner, String name) {
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).equals(name)) {
                spinner.setSelection(i);
                spinner.getOnItemSelectedListener().onItemSelected(spinner, null, i, i);
                return;
            }
        throw new AssertionError(name);
    }

    MoneyTransferFragment openForm(String password) throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", 0).edit()
                .putString("username", "bob").putString("password", password).commit();
        MoneyTransferActivity activity = Robolectric.buildActivity(MoneyTransferActivity.class).setup().get();
        activity.findViewById(R.id.new_money_transfer).performClick();
        await(() -> "MoneyTransferFragment".equals(activity.currentFragmentTag) || !password.equals("pw"));
        settle();
        return (MoneyTransferFragment) activity.getSupportFragmentManager().findFragmentByTag("MoneyTransferFragment");
    }

    @Test
    public void transferThenPendingStatusCheck() throws Exception {
        MoneyTransferFragment form = openForm("pw");
        MoneyTransferActivity activity = (MoneyTransferActivity) form.getActivity();
        pick(form.countrySpinner, "Bangladesh");
        await(() -> form.transactionTypes.size() == 2);
        settle();
        pick(form.transactionTypeSpinner, "Bank");
        form.transactionNumberField.setText("01711000000");
        form.amountField.setText("1100");
        activity.findViewById(R.id.submit_button).performClick();
        await(() -> "MoneyTransferConfirmFragment".equals(activity.currentFragmentTag) && activity.confirmFragment.isResumed());
        assertEquals("10.20", ((android.widget.TextView) activity.findViewById(R.id.total_cost)).getText().toString());
        activity.findViewById(R.id.confirm_button).performClick();
        activity.confirmFragment.passwordInput.setText("pw");
        activity.confirmFragment.passwordDialog.findViewById(R.id.ok_button).performClick();
        CallDataStore store = CallDataStore.getInstance(activity);
        await(() -> store.getMobileMoneyPendingIds().length == 1);
        assertEquals(89.8, server.balances.get("bob"), 1e-9);
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(60));
        assertTrue(!MoneyTransferActivity.connectionManager.isConnected());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> store.getMobileMoneyPendingIds().length == 0);
        Cursor logs = store.getMobileMoneyLogs();
        assertTrue(logs.moveToFirst());
        assertEquals(1, logs.getInt(logs.getColumnIndex("status")));
        assertEquals("1100 BDT", logs.getString(logs.getColumnIndex("amount")));
        logs.close();
        android.widget.ListView history = activity.findViewById(R.id.money_transfer_history);
        await(() -> history.getAdapter() != null && history.getAdapter().getCount() == 2);
    }

    @Test
    public void wrongPasswordIsRefusedAtConfirm() throws Exception {
        MoneyTransferFragment form = openForm("pw");
        MoneyTransferActivity activity = (MoneyTransferActivity) form.getActivity();
        pick(form.countrySpinner, "Bangladesh");
        await(() -> form.transactionTypes.size() == 2);
        settle();
        form.transactionNumberField.setText("01711000000");
        form.amountField.setText("500");
        activity.findViewById(R.id.submit_button).performClick();
        await(() -> activity.confirmFragment.isResumed());
        activity.findViewById(R.id.confirm_button).performClick();
        activity.confirmFragment.passwordInput.setText("nope");
        activity.confirmFragment.passwordDialog.findViewById(R.id.ok_button).performClick();
        assertEquals(activity.getString(R.string.password_is_not_correct), activity.confirmFragment.errorMessage.getText().toString());
        assertTrue(server.transfers.isEmpty());
    }

    @Test
    public void loginWithWrongPasswordFails() throws Exception {
        MoneyTransferFragment form = openForm("bad");
        assertEquals(null, form);
        await(() -> RuntimeEnvironment.getApplication().getString(R.string.login_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.transfers.isEmpty());
    }

    @Test
    public void emptyAmountIsRefused() throws Exception {
        MoneyTransferFragment form = openForm("pw");
        pick(form.countrySpinner, "Kenya");
        await(() -> form.transactionTypes.size() == 1);
        settle();
        form.transactionNumberField.setText("0722000000");
        form.getActivity().findViewById(R.id.submit_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(form.getString(R.string.give_amount), shadowOf(dialog).getMessage().toString());
    }
}
