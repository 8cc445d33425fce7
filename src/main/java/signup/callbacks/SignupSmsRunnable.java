/*
 * Runs one of two stages of an SMS signup on a shared activity, chosen by step. Step 0 sets the
 * activity's activating flag, shows progress, starts a 20-second timer ticking every 2 seconds and
 * sends a pinverification request. Any other step saves the phone number as username and phone,
 * shows a message and starts a 30-second timer ticking every 3 seconds. Each stage puts its new
 * timer in the activity's countDownTimer field and passes this runnable to it.
 */
package signup.callbacks;

import com.elvalio.itelmobiledialer.signup.SignupActivityWithSMS;
import com.sabur.k69119.R;

import logging.Logger2;

public final class SignupSmsRunnable implements Runnable {
    /**
     * Zero selects activation; any other value falls to the default branch that sends signup.
     */
    public int step;
    public final SignupActivityWithSMS activity;

    public SignupSmsRunnable(final SignupActivityWithSMS signupActivityWithSMS) {
        this(signupActivityWithSMS, 0);
    }

    public SignupSmsRunnable(final SignupActivityWithSMS signupActivityWithSMS, final int step) {
        this.step = step;
        this.activity = signupActivityWithSMS;
    }

    // Runs the step that sends the signup request
    public SignupSmsRunnable(final SignupActivityWithSMS signupActivityWithSMS, final Object unused) {
        this(signupActivityWithSMS, 1);
    }

    @Override
    public void run() {
        switch (step) {
            default:
                Logger2.log("Sending signup request to server.. with number:  %s", activity.phoneNumber);
                // Removes every non-digit, so "+1 (555) 010" is saved as "1555010"; commit writes
                // synchronously, before the timer starts.
                activity.preferences.edit().putString("username", activity.phoneNumber.replaceAll("\\D", "")).putString("phone", activity.phoneNumber.replaceAll("\\D", "")).commit();
                activity.showProgressMessage("Sending Signup request");
                activity.countDownTimer = new SignupCountDownTimer(this, 30000L, 3000L, 3).start();
                break;

            case 0:
                activity.activating = true;
                Logger2.log("OnActivateRunnable");
                activity.showProgressMessage(activity.getString(R.string.singup_in_progress));
                activity.countDownTimer = new SignupCountDownTimer(this, 20000L, 2000L, 2).start();
                SignupActivityWithSMS.sendServiceRequest(activity, "pinverification");
                break;
        }
    }
}
