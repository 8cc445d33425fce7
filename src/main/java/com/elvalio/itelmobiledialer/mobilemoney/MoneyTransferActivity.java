package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.AlertDialog;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.dialer.ConnectionManager;
import app.dialer.CheckMobileMoneyStatusTask;
import app.dialer.DialogClickListener;
import app.dialer.MoneyTransferConfirmFragment;
import app.dialer.MoneyTransferData;
import app.dialer.MoneyTransferFragment;
import app.dialer.MoneyTransferLogFragment;
import app.dialer.MoneyTransferReceiver;
import app.dialer.MoneyTransferRequestTask;
import com.bumptech.glide.AccountProtocol;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.sabur.k69119.R;

import java.util.ArrayList;

/** Mobile money: the transfer history, the transfer form, the confirm page and the mobile-money server session. */
public class MoneyTransferActivity extends BaseActivity {
    public static ConnectionManager connectionManager;
    public static boolean transferInProgress;
    public static boolean requestPending;
    public static MoneyTransferData transferRequest = new MoneyTransferData();
    public static MoneyTransferData amountResponse = new MoneyTransferData();
    public Handler handler;
    public ArrayList countryList = new ArrayList();
    public MoneyTransferConfirmFragment confirmFragment;
    public String currentFragmentTag = "";
    public String previousFragmentTag = "";
    public String activeTransactionId = "";
    public int selectedCountryPosition, selectedTransactionTypePosition, selectedAccountTypePosition;
    MoneyTransferReceiver receiver, exitReceiver;

    public static void showMessage(MoneyTransferActivity activity, String message, boolean proceed) {
        new AlertDialog.Builder(activity).setMessage(message).setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogClickListener(0, activity, proceed)).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mobile_money);
        handler = new Handler();
        ConnectionManager.userName = preferences.getString("username", "");
        ConnectionManager.password = preferences.getString("password", "");
        StunInfo info = StunProvider.getStunInfo2();
        if (info != null) {
            ConnectionManager.host = new String(info.moneyTransferIP.getBytes());
            ConnectionManager.port = info.moneyTransferPort;
        }
        connectionManager = ConnectionManager.getInstance(this);
        transferRequest = new MoneyTransferData();
        amountResponse = new MoneyTransferData();
        confirmFragment = new MoneyTransferConfirmFragment();
        receiver = new MoneyTransferReceiver(this, 0);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"login_success_action", "counrty_list_action", "amount_action", "money_transfer_action", "login_failed_action"})
            filter.addAction(action);
        registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        exitReceiver = new MoneyTransferReceiver(this, 2);
        LocalBroadcastManager.getInstance(this).registerReceiver(exitReceiver, new IntentFilter("splash_intent"));
        returnToStart();
    }

    void show(Fragment fragment, String tag) {
        previousFragmentTag = currentFragmentTag;
        getSupportFragmentManager().beginTransaction().replace(R.id.mobile_money_page_container, fragment, tag).commitNow();
        currentFragmentTag = tag;
    }

    public void showTransferForm() {
        show(new MoneyTransferFragment(), "MoneyTransferFragment");
    }

    public void returnToStart() {
        activeTransactionId = "";
        show(new MoneyTransferLogFragment(), "MoneyTransferReportFragment");
    }

    public void checkPendingTransfers(String[] ids) {
        requestPending = true;
        handler.post(() -> {
            if (connectionManager.isConnected() && AccountProtocol.serverNonce.length() > 0)
                new CheckMobileMoneyStatusTask(this, ids).execute();
            else
                new MoneyTransferRequestTask(this, (android.support.v4.media.AppHelpers) null).execute();
        });
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(exitReceiver);
        new Thread(connectionManager::disconnect).start();
        super.onDestroy();
    }
}
