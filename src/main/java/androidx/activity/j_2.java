/*
 * Runs one action chosen by kind, mostly after a mobile-money request could not reach its server:
 * it resets the static progress flags on MoneyTransferActivity or its fragments and shows a
 * not-connected message. The target's type depends on kind and is cast without a check, so pairing
 * a kind with the wrong target throws ClassCastException. Kind 25 instead keeps watching a
 * UdpReceiveThread until that thread stops running, and kind 26 runs PIN verification. Unlisted
 * kinds do nothing.
 */
package androidx.activity;

import android.widget.Toast;

import app.signalling.UdpReceiveThread;
import logging.Logger2;

import app.dialer.CheckMobileMoneyStatusTask;
import app.dialer.ConnectionManager;
import app.dialer.MoneyTransferConfirmFragment;
import app.dialer.MoneyTransferFragment;
import app.dialer.MoneyTransferRequestTask;
import app.dialer.PasswordOkListener;
import app.dialer.TransferTask;
import app.dialer.worker.BackgroundTask;
import app.topup.ui.SubmitClickListener;
import com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity;
import com.sabur.k69119.R;

/** The app's runnables, chosen by kind (25: watches a UDP receiver and reports a request with no reply within 5 s). */
public final class j_2 implements Runnable {
    public final int kind;
    public final Object target;

    public j_2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 17: {
                MoneyTransferActivity activity = ((CheckMobileMoneyStatusTask) target).activity;
                // Only this case clears requestPending before showing the message; cases 18 to 20
                // leave it untouched.
                MoneyTransferActivity.requestPending = false;
                MoneyTransferActivity.showMessage(activity, activity.getString(R.string.not_connected_to_server), false);
                break;
            }
            case 18:
            case 19:
            case 20: {
                MoneyTransferActivity activity = ((MoneyTransferRequestTask) target).activity;
                MoneyTransferActivity.showMessage(activity, activity.getString(R.string.not_connected_to_server), false);
                break;
            }
            case 21: {
                MoneyTransferConfirmFragment fragment = ((PasswordOkListener) target).fragment;
                // Acts only while a transfer is still marked in progress and its processing dialog
                // still exists. Nulling the dialog and clearing the flag make a second run of this
                // case a no-op, and the connection is dropped before the user hears the
                // transaction is processing.
                if (MoneyTransferActivity.transferInProgress && MoneyTransferConfirmFragment.processingDialog != null) {
                    MoneyTransferConfirmFragment.processingDialog.dismiss();
                    MoneyTransferConfirmFragment.processingDialog = null;
                    MoneyTransferActivity.transferInProgress = false;
                    MoneyTransferActivity.connectionManager.disconnect();
                    MoneyTransferConfirmFragment.showMessageDialog(fragment, fragment.getString(R.string.your_transaction_is_processing), false);
                }
                break;
            }
            case 22: {
                MoneyTransferConfirmFragment fragment = (MoneyTransferConfirmFragment) ((BackgroundTask) target).target;
                // The trailing true sent to showMessageDialog differs from case 21's false.
                MoneyTransferActivity.transferInProgress = false;
                MoneyTransferConfirmFragment.showMessageDialog(fragment, fragment.getString(R.string.not_connected_to_server), true);
                break;
            }
            case 23: {
                MoneyTransferFragment fragment = ((TransferTask) target).fragment;
                // progressDialog is a shared static that is null when no dialog was opened.
                if (ConnectionManager.progressDialog != null) ConnectionManager.progressDialog.dismiss();
                MoneyTransferFragment.showMessage(fragment, fragment.getString(R.string.not_connected_to_server));
                break;
            }
            case 26:
                // Dialog 4's verify button: PIN verification (SignupActivityRunnable step 1)
                new signup.callbacks.SignupActivityRunnable(((signup.callbacks.SignupDialogListener) target).activity).run();
                break;
            case 28: {
                SubmitClickListener listener = (SubmitClickListener) ((BackgroundTask) target).target;
                Toast.makeText(listener.activity, R.string.not_connected_to_server, Toast.LENGTH_LONG).show();
                break;
            }
            case 25: {
                UdpReceiveThread t = (UdpReceiveThread) target;
                // Each pass blocks until t.lock is notified, then waits 5 s and warns if
                // t.received is still false. For example, a notify with a reply at 3 s logs
                // nothing, while no reply logs a warning at 5 s. running is only checked between
                // passes, so the loop ends when a notify arrives after running is cleared, or at
                // once on an interrupt.
                while (t.running) {
                    try {
                        synchronized (t.lock) { t.lock.wait(); }
                        Thread.sleep(5000);
                        if (!t.received) Logger2.warn("no reply on %s", t.getName());
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                break;
            }
            default:
                break;
        }
    }
}
