/*
 * Sends a tap on the confirmation page's back button to the host activity's onBackPressed, so
 * leaving that page follows normal back navigation.
 */
package app.dialer;

import android.view.View;

public final class BackButtonListener implements View.OnClickListener {
    public final MoneyTransferConfirmFragment fragment;

    public BackButtonListener(MoneyTransferConfirmFragment moneyTransferConfirmFragment) {
        this.fragment = moneyTransferConfirmFragment;
    }

    @Override
    public void onClick(View view) {
        this.fragment.getActivity().onBackPressed();
    }
}
