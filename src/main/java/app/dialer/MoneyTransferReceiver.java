/*
 * Broadcast receiver that drives the money transfer screens from server events. With kind 0 it
 * reacts to action strings: login success checks pending transfers, a country list opens the
 * transfer form, an amount reply shows the confirmation page or an error, a transfer reply records
 * the result and may end processing, and login failure shows a toast. Any kind other than 0 or 1
 * finishes the activity on an exit extra. Data comes from static fields of MoneyTransferActivity
 * and its ConnectionManager, not from the intent.
 */
package app.dialer;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import app.data.CallDataStore;
import logging.Logger2;

import com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity;
import com.sabur.k69119.R;

import java.util.ArrayList;

public final class MoneyTransferReceiver extends BroadcastReceiver {

    /**
     * Selects which branch of onReceive runs; fixed at construction.
     */
    public final int kind;
    public final MoneyTransferActivity activity;

    public MoneyTransferReceiver(MoneyTransferActivity moneyTransferActivity, int i) {
        this.kind = i;
        this.activity = moneyTransferActivity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (this.kind) {
            case 0:
                Logger2.debug("Activity BroadcastReceived for action  :  %s", new Object[]{intent.getAction()});
                if (intent.getAction().equals("login_success_action")) {
                    // Pending ids come from the local store; with none there is nothing more to
                    // wait for, so the progress dialog is closed here.
                    String[] mobileMoneyPendingIds = CallDataStore.getInstance(activity).getMobileMoneyPendingIds();
                    if (mobileMoneyPendingIds.length > 0) {
                        activity.checkPendingTransfers(mobileMoneyPendingIds);
                    } else {
                        ConnectionManager.progressDialog.dismiss();
                    }
                    // The manager's countries are appended to the activity's list without clearing
                    // it first, unlike the country-list branch below.
                    ArrayList countryList = MoneyTransferActivity.connectionManager.countryList;
                    if (countryList != null) {
                        MoneyTransferActivity moneyTransferActivity = activity;
                        moneyTransferActivity.countryList.addAll(countryList);
                    }
                } else if (intent.getAction().equals("counrty_list_action")) {
                    ConnectionManager.progressDialog.dismiss();
                    // An existing list is kept and refilled in place; only when it is null does
                    // the activity adopt the manager's list object itself.
                    ArrayList list = activity.countryList;
                    if (list != null) {
                        list.clear();
                        activity.countryList.addAll(MoneyTransferActivity.connectionManager.countryList);
                    } else {
                        activity.countryList = MoneyTransferActivity.connectionManager.countryList;
                    }
                    activity.showTransferForm();
                } else if (intent.getAction().equals("amount_action")) {
                    ConnectionManager.progressDialog.dismiss();
                    // Resets the static MoneyTransferFragment.connecting flag now that the reply
                    // is in.
                    MoneyTransferFragment.connecting = false;
                    MoneyTransferData balanceInfo = MoneyTransferActivity.connectionManager.balanceInfo;
                    // Stored on the activity before branching, because the confirmation fragment
                    // reads its text and detail when its view is created.
                    MoneyTransferActivity.amountResponse = balanceInfo;
                    // Code "0" is the only value that leads to the confirmation page; every other
                    // code is treated as an error.
                    if ("0".equals(balanceInfo.code)) {
                        Logger2.info("switchToMoneyTransferConfirmFragment:  %s", activity.confirmFragment.isAdded());
                        try {
                            // The isAdded check keeps a second reply from replacing the page
                            // again; the old tag is saved in previousFragmentTag before the new
                            // one is set.
                            if (!activity.confirmFragment.isAdded()) {
                                activity.previousFragmentTag = activity.currentFragmentTag;
                                activity.currentFragmentTag = "MoneyTransferConfirmFragment";
                                FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
                                FragmentTransaction transaction = supportFragmentManager.beginTransaction();
                                transaction.replace(R.id.mobile_money_page_container, activity.confirmFragment, activity.currentFragmentTag);
                                transaction.commit();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (MoneyTransferActivity.amountResponse.text.length() > 0) {
                        MoneyTransferActivity.showMessage(activity, MoneyTransferActivity.amountResponse.text, false);
                    } else {
                        // maps the server's error code to a message
                        int messageId;
                        // Unlisted codes, including an empty one, map to the unknown error; for
                        // example "-9" shows the amount-too-high message.
                        switch (MoneyTransferActivity.amountResponse.code) {
                            case "-8":
                                messageId = R.string.amount_is_too_low;
                                break;
                            case "-9":
                                messageId = R.string.amount_is_too_high;
                                break;
                            case "-10":
                                messageId = R.string.invalid_amount;
                                break;
                            case "-2":
                                messageId = R.string.low_balance;
                                break;
                            case "-4":
                                messageId = R.string.agent_low_balance;
                                break;
                            case "-5":
                                messageId = R.string.agent_rate_not_found;
                                break;
                            default:
                                messageId = R.string.unknown_error;
                                break;
                        }
                        MoneyTransferActivity.showMessage(activity, activity.getString(messageId), false);
                    }
                } else if (intent.getAction().equals("money_transfer_action")) {
                    ConnectionManager.progressDialog.dismiss();
                    // Without both a result and the original request there is nothing to record,
                    // so the connection is dropped and the rest is skipped.
                    if (MoneyTransferActivity.connectionManager.transferInfo == null || MoneyTransferActivity.transferRequest == null) {
                        MoneyTransferActivity.connectionManager.disconnect();
                    } else {
                        String empty = "";
                        // An empty transaction id skips the database step but still runs the
                        // status check and the reset below.
                        if (!MoneyTransferActivity.connectionManager.transferInfo.primary.equals(empty)) {
                            String currency;
                            try {
                                // A failure reading the bank label leaves the currency empty, so
                                // the amount is stored as the number followed by a single space.
                                currency = MoneyTransferActivity.connectionManager.bankList.label;
                            } catch (Exception e2) {
                                e2.printStackTrace();
                                currency = empty;
                            }
                            // primary and secondary must be decimal integers; parseInt throws
                            // otherwise, and the exception leaves onReceive. For example, primary
                            // 57 becomes transaction 57.
                            int transactionId = Integer.parseInt(empty + MoneyTransferActivity.connectionManager.transferInfo.primary);
                            String number = MoneyTransferActivity.transferRequest.number;
                            String amount = MoneyTransferActivity.transferRequest.amount + " " + currency;
                            int status = Integer.parseInt(MoneyTransferActivity.connectionManager.transferInfo.secondary);
                            long currentTimeMillis = System.currentTimeMillis();
                            // With a request number, a new mobilemoneylog row is inserted with the
                            // current time and observers of the log URI are notified. With an
                            // empty number, only the stored status for that transaction id
                            // changes.
                            if (!MoneyTransferActivity.transferRequest.number.equals(empty)) {
                                CallDataStore instance = CallDataStore.getInstance(activity);
                                try {
                                    ContentValues contentValues = new ContentValues();
                                    contentValues.put("transactionid", Integer.valueOf(transactionId));
                                    contentValues.put("number", number);
                                    contentValues.put("amount", amount);
                                    contentValues.put("date", Long.valueOf(currentTimeMillis));
                                    contentValues.put("status", Integer.valueOf(status));
                                    instance.dbHelper.getWritableDatabase().insert("mobilemoneylog", null, contentValues);
                                    instance.context.getContentResolver().notifyChange(CallDataStore.mobileMoneyLogUri, null);
                                } catch (Exception e22) {
                                    e22.printStackTrace();
                                }
                            } else {
                                CallDataStore.getInstance(activity).updateMobileMoneyStatus(Integer.parseInt(MoneyTransferActivity.connectionManager.transferInfo.primary), Integer.parseInt(MoneyTransferActivity.connectionManager.transferInfo.secondary));
                            }
                        }
                        Logger2.debug(MoneyTransferActivity.connectionManager.transferInfo.primary + " : " + MoneyTransferActivity.connectionManager.transferInfo.secondary);
                        // Status 2 leaves the processing dialog open. Any other status closes it,
                        // clears transferInProgress, disconnects and shows the tertiary text with
                        // proceed true.
                        if (Integer.parseInt(MoneyTransferActivity.connectionManager.transferInfo.secondary) != 2 && MoneyTransferConfirmFragment.processingDialog != null) {
                            MoneyTransferConfirmFragment.processingDialog.dismiss();
                            MoneyTransferConfirmFragment.processingDialog = null;
                            MoneyTransferActivity.transferInProgress = false;
                            MoneyTransferActivity.connectionManager.disconnect();
                            MoneyTransferActivity.showMessage(activity, MoneyTransferActivity.connectionManager.transferInfo.tertiary, true);
                        }
                        // Runs after the record is written because it blanks the request and
                        // response fields used above and drops the manager's cached lists and
                        // results, so the next flow starts from empty data.
                        MoneyTransferData amountResponse = MoneyTransferActivity.amountResponse;
                        amountResponse.code = empty;
                        amountResponse.text = empty;
                        amountResponse.detail = empty;
                        amountResponse.amount = empty;
                        amountResponse.notificationNumber = empty;
                        ConnectionManager connectionManager = MoneyTransferActivity.connectionManager;
                        connectionManager.countryList = null;
                        connectionManager.bankList = null;
                        connectionManager.balanceInfo = null;
                        connectionManager.transferInfo = null;
                        MoneyTransferData transferRequest = MoneyTransferActivity.transferRequest;
                        transferRequest.code = empty;
                        transferRequest.text = empty;
                        transferRequest.detail = empty;
                        transferRequest.number = empty;
                        transferRequest.amount = empty;
                        transferRequest.notificationNumber = empty;
                    }
                } else if (intent.getAction().equals("login_failed_action")) {
                    MoneyTransferActivity.requestPending = false;
                    Toast.makeText(activity, R.string.login_failed, Toast.LENGTH_LONG).show();
                }
                return;
            case 1:
                if (intent != null) {
                    intent.getExtras();
                }
                return;
            default:
                // Other kinds finish the activity only when the intent carries an exit extra; the
                // intent must not be null here, unlike in kind 1.
                BaseBundle extras = intent.getExtras();
                if (extras != null && extras.containsKey("exit")) {
                    this.activity.finish();
                }
                return;
        }
    }
}
