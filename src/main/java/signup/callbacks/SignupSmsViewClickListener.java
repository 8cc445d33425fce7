/*
 * Handles a view click by dismissing the given dialog and restarting signup on
 * SignupActivityWithSMS.
 */
package signup.callbacks;

import android.app.Dialog;
import android.view.View;

import com.elvalio.itelmobiledialer.signup.SignupActivityWithSMS;

public final class SignupSmsViewClickListener implements View.OnClickListener {

    public final SignupActivityWithSMS activity;
    public final Dialog dialog;

    public SignupSmsViewClickListener(SignupActivityWithSMS signupActivity, Dialog dialog) {
        this.activity = signupActivity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(final View v) {
        // The dialog is closed before restartSignup runs.
        dialog.dismiss();
        SignupActivityWithSMS.restartSignup(activity);
    }

}
