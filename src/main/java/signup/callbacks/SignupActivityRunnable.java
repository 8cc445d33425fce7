/*
 * Runs one step of the signup flow on a SignupActivity, chosen by the integer step. Step 0 shows
 * the soft keyboard and focuses the PIN field. Step 1 sets the activity's activating flag, shows a
 * progress dialog, starts a 20-second phase-0 SignupCountDownTimer and then sends a
 * "pinverification" request. Any other step saves the digits of the phone number and starts a
 * 30-second phase-1 timer. Each timer is stored in the activity's countDownTimer field so that its
 * callbacks can cancel it, and it keeps this runnable to reach the activity.
 */
package signup.callbacks;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.elvalio.itelmobiledialer.signup.SignupActivity;
import com.sabur.k69119.R;

import logging.Logger2;

public final class SignupActivityRunnable implements Runnable {
    public int step;
    public final SignupActivity activity;

    /**
     * Defaults to step 1, the PIN verification step.
     */
    public SignupActivityRunnable(final SignupActivity signupActivity) {
        this(signupActivity, 1);
    }

    public SignupActivityRunnable(final SignupActivity signupActivity, final int step) {
        this.step = step;
        this.activity = signupActivity;
    }

    // Runs the step that stores the number and waits for the SMS
    public SignupActivityRunnable(final SignupActivity signupActivity, final Object unused) {
        this(signupActivity, 2);
    }

    @Override
    public void run() {
        switch (step) {
            case 0:
                final InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager != null) {
                    inputManager.toggleSoftInputFromWindow(activity.pinInput.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                }
                activity.pinInput.requestFocus();
                break;

            case 1:
                activity.activating = true;
                Logger2.log("OnActivateRunnable");
                final String message = activity.getString(R.string.singup_in_progress);
                // A dialog that is already showing is reused and only its text changes, so
                // repeated runs never stack a second dialog.
                if ((activity.progressDialog == null) || !activity.progressDialog.isShowing()) {
                    activity.progressDialog = ProgressDialog.show(activity, "", message, true);
                } else {
                    activity.progressDialog.setMessage(message);
                }
                // 20000 ms with a 2000 ms interval gives roughly ten ticks, and each tick resends
                // pinverification while activating stays true.
                SignupCountDownTimer timer = new SignupCountDownTimer(this, 20000L, 2000L, 0);
                activity.countDownTimer = timer.start();
                SignupActivity.sendServiceRequest(activity, "pinverification");
                break;

            default:
                // replaceAll("\\D", "") keeps only digits, so "+1 (555) 010" becomes "1555010".
                // The same value goes under both keys, and commit writes it synchronously.
                activity.preferences.edit().putString("username", activity.phoneNumber.replaceAll("\\D", "")).putString("phone", activity.phoneNumber.replaceAll("\\D", "")).commit();
                final String message2 = activity.getString(R.string.waiting_for_sms);
                if ((activity.progressDialog == null) || !activity.progressDialog.isShowing()) {
                    activity.progressDialog = ProgressDialog.show(activity, "", message2, true);
                } else {
                    activity.progressDialog.setMessage(message2);
                }
                // Phase 1 ticks every 3 seconds for 30 seconds and resends signup until the
                // activity records a response.
                SignupCountDownTimer timer2 = new SignupCountDownTimer(this, 30000L, 3000L, 1);
                activity.countDownTimer = timer2.start();
                break;
        }
    }
}
