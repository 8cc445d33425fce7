/*
 * Handles the password dialog's OK button. With no server connection it reports that and stops;
 * with a matching password it starts the transfer; otherwise it marks the input as wrong.
 */
package app.dialer;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;

import com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity;
import com.sabur.k69119.R;

import app.dialer.worker.BackgroundTask;

public final class PasswordOkListener implements View.OnClickListener {
    public PasswordOkListener(MoneyTransferConfirmFragment moneyTransferConfirmFragment) {
        this.fragment = moneyTransferConfirmFragment;
    }

    @Override
    public void onClick(View view) {
        if (!MoneyTransferActivity.connectionManager.isConnected()) {
            this.fragment.passwordDialog.dismiss();
            // proceed true sends the user back to the transfer form once the message is
            // acknowledged.
            MoneyTransferConfirmFragment.showMessageDialog(this.fragment, this.fragment.getString(R.string.not_connected_to_server), true);
        } else if (this.fragment.passwordInput.getText().toString().equals(this.fragment.getActivity().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getString("password", ""))) {
            this.fragment.passwordDialog.dismiss();
            String message = this.fragment.getString(R.string.your_transaction_is_processing);
            MoneyTransferConfirmFragment.processingDialog = ProgressDialog.show(this.fragment.getActivity(), "", "", true);
            MoneyTransferConfirmFragment.processingDialog.setMessage(message);
            MoneyTransferActivity.transferInProgress = true;
            // A runnable is queued on the fragment's handler for 60000 ms, that is 60 seconds,
            // before the BackgroundTask is started.
            this.fragment.handler.postDelayed(new androidx.activity.j_2(21, this), 60000L);
            new BackgroundTask(this.fragment).execute(new Void[0]);
        } else {
            // The dialog stays open so the password can be typed again.
            this.fragment.errorMessage.setText(R.string.password_is_not_correct);
            this.fragment.passwordInput.setBackgroundResource(R.drawable.edit_text_background_error);
        }
    }

    public final MoneyTransferConfirmFragment fragment;
}
