/*
 * Handles dialog button clicks for SignupActivityWithSMS, with the action code choosing the
 * effect. Code 0 does nothing, 1 requests a voice call, 2 dismisses dialog 4, 3 posts the
 * signup-request step on the activity's handler, and any other code restarts signup.
 */
package signup.callbacks;

import android.content.DialogInterface;

import com.elvalio.itelmobiledialer.signup.SignupActivityWithSMS;

public final class SignupSmsDialogListener implements DialogInterface.OnClickListener {
    public final int action;
    public final SignupActivityWithSMS activity;

    public SignupSmsDialogListener(final SignupActivityWithSMS signupActivity, final int action) {
        this.action = action;
        this.activity = signupActivity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        switch (this.action) {
            case 0:
                break;

            default:
                SignupActivityWithSMS.restartSignup(this.activity);
                break;

            case 1:
                SignupActivityWithSMS.sendServiceRequest(this.activity, "voicecall");
                break;

            case 3:
                // The null argument selects step 1, which saves the number and sends signup under
                // a 30-second phase-3 timer.
                this.activity.handler.post(new SignupSmsRunnable(this.activity, null));
                break;

            case 2:
                this.activity.dismissDialog(4);
                break;
        }
    }
}
