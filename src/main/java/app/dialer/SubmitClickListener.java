/*
 * Validates the money transfer form when Submit is tapped. The entered texts are first copied into
 * the fragment's fields, where TransferTask later reads them. A valid form starts a TransferTask.
 * Otherwise the first invalid field is highlighted and focused, and an explanatory dialog is
 * shown.
 */
package app.dialer;

import android.view.View;

import com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity;
import com.sabur.k69119.R;

public final class SubmitClickListener implements View.OnClickListener {
    public final MoneyTransferFragment fragment;

    public SubmitClickListener(MoneyTransferFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        MoneyTransferFragment fragment = this.fragment;
        // A form with no service types can never be valid, whatever the other fields hold.
        boolean valid = !fragment.transactionTypes.isEmpty();

        fragment.accountNumber = fragment.transactionNumberField.getText().toString();
        if (fragment.accountNumber.length() == 0 || valid == false) {
            valid = false;
        }

        fragment.amountText = fragment.amountField.getText().toString();
        if (fragment.amountText.length() == 0) {
            valid = false;
        } else {
            try {
                // For example, "12.5" sets amountState to 1, "0" or "0.00" sets it to 0, and "abc"
                // throws and sets it to -1.
                float amount = Float.parseFloat(fragment.amountText);
                boolean isZero;
                if (amount != 0.0f) {
                    isZero = false;
                } else {
                    isZero = true;
                }

                if (isZero) {
                    valid = false;
                }

                if (isZero) {
                    fragment.amountState = 0;
                } else {
                    fragment.amountState = 1;
                }
            } catch (NumberFormatException e) {
                fragment.amountState = -1;
                valid = false;
            }
        }

        // The notification number is stored but not checked, so it may be empty.
        fragment.notificationNumber = fragment.notificationNumberField.getText().toString();

        if (valid) {
            // Overload resolution sends a bare null to the constructor with the more specific
            // parameter type, which sets mode 2, the transfer request. When not connected, the
            // one-argument constructor runs mode 0, the login, instead.
            if (MoneyTransferActivity.connectionManager.isConnected()) {
                (new TransferTask(fragment, null)).execute(new Void[0]);
            } else {
                (new TransferTask(fragment)).execute(new Void[0]);
            }
        } else {
            String message;
            // These checks run in the same order as the validation above, and only the first
            // failing one is reported. The failing field gets the error background and focus,
            // while the other fields are reset to the normal background.
            if (fragment.transactionTypes.size() == 0) {
                fragment.transactionTypeSpinner.setBackgroundResource(R.drawable.edit_text_background_error);
                fragment.transactionTypeSpinner.requestFocus();
                fragment.accountNumberHolder.setBackgroundResource(R.drawable.edit_text_background);
                fragment.amountField.setBackgroundResource(R.drawable.edit_text_background);
                message = fragment.getString(R.string.not_available);
            } else if (fragment.accountNumber.length() == 0) {
                fragment.transactionTypeSpinner.setBackgroundResource(R.drawable.edit_text_background);
                fragment.accountNumberHolder.setBackgroundResource(R.drawable.edit_text_background_error);
                fragment.accountNumberHolder.requestFocus();
                fragment.amountField.setBackgroundResource(R.drawable.edit_text_background);
                message = fragment.getString(R.string.give_account_number);
            } else if (fragment.amountText.length() == 0) {
                fragment.transactionTypeSpinner.setBackgroundResource(R.drawable.edit_text_background);
                fragment.accountNumberHolder.setBackgroundResource(R.drawable.edit_text_background);
                fragment.amountField.setBackgroundResource(R.drawable.edit_text_background_error);
                fragment.amountField.requestFocus();
                message = fragment.getString(R.string.give_amount);
            } else {
                int state = fragment.amountState;
                if (state == 0) {
                    fragment.transactionTypeSpinner.setBackgroundResource(R.drawable.edit_text_background);
                    fragment.accountNumberHolder.setBackgroundResource(R.drawable.edit_text_background);
                    fragment.amountField.setBackgroundResource(R.drawable.edit_text_background_error);
                    fragment.amountField.requestFocus();
                    message = fragment.getString(R.string.zero_amount_alert);
                } else {
                    // When none of the checks explains the failure, no message is shown.
                    if (state != -1) {
                        return;
                    }
                    fragment.transactionTypeSpinner.setBackgroundResource(R.drawable.edit_text_background);
                    fragment.accountNumberHolder.setBackgroundResource(R.drawable.edit_text_background);
                    fragment.amountField.setBackgroundResource(R.drawable.edit_text_background_error);
                    fragment.amountField.requestFocus();
                    message = fragment.getString(R.string.invalid_amount);
                }
            }

            MoneyTransferFragment.showMessage(fragment, message);
        }
    }
}
