/*
 * Submit handler for the top-up form. It checks, in order, that the mobile number is non-empty,
 * that the amount is non-empty, and that an operator list has been received, and shows a toast for
 * the first check that fails. When all pass it starts BackgroundTask kind 4 with this listener.
 */
package app.topup.ui;

import android.view.View;
import android.widget.Toast;

import app.dialer.worker.BackgroundTask;
import com.elvalio.itelmobiledialer.topup.MobileTopUpActivity;
import com.sabur.k69119.R;

public final class SubmitClickListener2 implements View.OnClickListener {
    public final MobileTopUpActivity activity;

    public SubmitClickListener2(MobileTopUpActivity sender) {
        super();

        activity = sender;
    }

    @Override
    public void onClick(View view) {
        if (activity.mobileInput.getText().toString().equals("")) {
            Toast.makeText(activity, R.string.please_entery_mobile_number, Toast.LENGTH_LONG)
                    .show();
        } else if (activity.amountInput.getText().toString().equals("")) {
            Toast.makeText(activity, R.string.please_enter_topup_amount, Toast.LENGTH_LONG)
                    .show();
        } else {
            // operatorList stays null until an operator-list response has been parsed, so a submit
            // before that point stops here.
            if (activity.connection.operatorList == null) {
                Toast.makeText(activity, R.string.operator_not_loaded, Toast.LENGTH_SHORT).show();
                return;
            }
            new BackgroundTask(4, this).execute(new String[]{""});
        }
    }
}
