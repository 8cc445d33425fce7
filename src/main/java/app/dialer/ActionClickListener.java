/*
 * Handles a click on the money-transfer log screen, choosing what to do from the action number
 * fixed at construction. Action 0 logs and starts a MoneyTransferRequestTask on the hosting
 * MoneyTransferActivity. Any other action asks that activity to check the pending transfer IDs
 * read from CallDataStore.
 */
package app.dialer;

import android.view.View;

import androidx.fragment.app.Fragment;

import app.data.CallDataStore;
import com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity;
import logging.Logger2;

public final class ActionClickListener implements View.OnClickListener {
    public final MoneyTransferLogFragment fragment;
    public final int action;

    public ActionClickListener(MoneyTransferLogFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        Fragment fragment = this.fragment;
        switch (this.action) {
            case 0: {
                MoneyTransferActivity activity = (MoneyTransferActivity) fragment.getActivity();
                Logger2.info("sendDialerLoginRequest");
                new MoneyTransferRequestTask(activity).execute(new Void[0]);
                return;
            }
            default: {
                String[] pendingIds = CallDataStore.getInstance(fragment.getActivity()).getMobileMoneyPendingIds();
                // Nothing happens when the store holds no pending IDs or
                // MoneyTransferActivity.requestPending is set. Otherwise the static pendingReload
                // flag is raised before checkPendingTransfers is called.
                if (pendingIds.length > 0 && !MoneyTransferActivity.requestPending) {
                    MoneyTransferLogFragment.pendingReload = true;
                    ((MoneyTransferActivity) fragment.getActivity()).checkPendingTransfers(pendingIds);
                }
                return;
            }
        }
    }
}
