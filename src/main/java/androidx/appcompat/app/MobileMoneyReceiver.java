package androidx.appcompat.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.loader.app.LoaderManager;

import app.data.CallDataStore;
import app.dialer.ConnectionManager;
import app.dialer.LogEntryStrings;
import app.dialer.MoneyTransferFragment;
import app.dialer.MoneyTransferLogFragment;
import app.dialer.TransferTask;
import com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity;

/** The app's receivers, chosen by kind: 11 the mobile-money form, 12 the mobile-money log's status check. */
public final class MobileMoneyReceiver extends BroadcastReceiver {
    public final int kind;
    public final Object target;

    public MobileMoneyReceiver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (kind == 11) {
            MoneyTransferFragment fragment = (MoneyTransferFragment) target;
            if (ConnectionManager.progressDialog != null && !MoneyTransferFragment.connecting) ConnectionManager.progressDialog.dismiss();
            if ("bank_list_action".equals(action)) {
                fragment.loading = false;
                if (MoneyTransferActivity.connectionManager.bankList.items.isEmpty()) fragment.transactionTypes.clear();
                else fragment.populateTransactionTypes();
            } else if ("retry_amount_request_action".equals(action)) {
                new TransferTask(fragment, (android.support.v4.media.AppHelpers) null).execute();
            }
        } else if (kind == 12) {
            MoneyTransferLogFragment fragment = (MoneyTransferLogFragment) target;
            CallDataStore store = CallDataStore.getInstance(context);
            for (Object o : MoneyTransferActivity.connectionManager.statusList) {
                LogEntryStrings entry = (LogEntryStrings) o;
                try {
                    store.updateMobileMoneyStatus(Integer.parseInt(entry.primary.trim()), Integer.parseInt(entry.secondary.trim()));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            if (ConnectionManager.progressDialog != null) ConnectionManager.progressDialog.dismiss();
            MoneyTransferLogFragment.pendingReload = false;
            MoneyTransferActivity.requestPending = false;
            if (fragment.isAdded()) LoaderManager.getInstance(fragment).restartLoader(0, null, fragment);
        }
    }
}
