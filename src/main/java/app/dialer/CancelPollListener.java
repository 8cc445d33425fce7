/*
 * Click handler that marks the given transfer fragment as not initialized, then asks the shared
 * contact picker to pick a contact for it, passing 12321.
 */
package app.dialer;

import android.view.View;

import com.elvalio.itelmobiledialer.util.ContactPicker;

public final class CancelPollListener implements View.OnClickListener {
    public final MoneyTransferFragment amountFragment;

    public CancelPollListener(MoneyTransferFragment moneyTransferFragment) {
        this.amountFragment = moneyTransferFragment;
    }

    @Override
    public void onClick(View view) {
        this.amountFragment.initialized = false;
        ContactPicker.getInstance().pickContact(12321, this.amountFragment);
    }
}
