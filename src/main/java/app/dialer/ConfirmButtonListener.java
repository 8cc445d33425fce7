/*
 * Handles the confirm tap. When connected, it opens the password dialog in a clean state;
 * otherwise it shows a not-connected message whose OK leads back to the transfer form.
 */
package app.dialer;

import android.view.View;

import com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity;
import com.sabur.k69119.R;

public final class ConfirmButtonListener implements View.OnClickListener {
    public final MoneyTransferConfirmFragment fragment;

    public ConfirmButtonListener(MoneyTransferConfirmFragment moneyTransferConfirmFragment) {
        this.fragment = moneyTransferConfirmFragment;
    }

    @Override
    public void onClick(View view) {
        if (MoneyTransferActivity.connectionManager.isConnected()) {
            this.fragment.passwordDialog.show();
            // Clears the text and error styling that PasswordOkListener leaves after a wrong
            // password.
            this.fragment.passwordInput.setText("");
            this.fragment.errorMessage.setText("");
            this.fragment.passwordInput.setBackgroundResource(R.drawable.edit_text_background);
            return;
        }
        MoneyTransferConfirmFragment.showMessageDialog(this.fragment, this.fragment.getString(R.string.not_connected_to_server), true);
    }
}
