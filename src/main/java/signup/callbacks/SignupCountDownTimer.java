/*
 * Drives retries and timeouts during signup. Each tick resends a service request while the owning
 * activity is still waiting, and onFinish reports the timeout and restores the screen. The phase
 * selects both the activity type the task wraps and the request that is polled. Phases 0 and 2
 * poll "pinverification" while the activity's activating flag holds, and phases 1 and 3 poll
 * "signup" until signupResponded is set. The task must be the matching runnable type, or the casts
 * throw ClassCastException. Ticks cancel the timer through the activity's countDownTimer field,
 * which relies on the runnables having stored it there.
 */
package signup.callbacks;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.signup.SignupActivity;
import com.elvalio.itelmobiledialer.signup.SignupActivityWithSMS;
import com.sabur.k69119.R;

import logging.Logger2;

public final class SignupCountDownTimer extends CountDownTimer {
    // Phases 0 and 1 run for a SignupActivityRunnable, the others for a SignupSmsRunnable
    public final int phase;
    /**
     * The runnable that started this timer; only its activity field is read.
     */
    public final Runnable task;

    public SignupCountDownTimer(Runnable task, long milliseconds, long millisecondsStep, int phase) {
        // CountDownTimer calls onTick about every millisecondsStep until milliseconds have passed,
        // then calls onFinish. For example, 30000 and 3000 give about ten ticks.
        super(milliseconds, millisecondsStep);
        this.phase = phase;
        this.task = task;
    }

    @Override
    public void onFinish() {
        switch (this.phase) {
            case 0: {
                final SignupActivity activity = ((SignupActivityRunnable) task).activity;
                SignupActivity.hideProgressDialog(activity);
                SignupActivity.onSignupTimeout(activity);
                // The invalid-password toast appears only if the PIN was never verified. The
                // dialog is hidden and the timeout is reported in every case.
                if (!activity.pinVerified) {
                    Toast.makeText(activity, R.string.invalid_password, Toast.LENGTH_LONG).show();
                    activity.pinVerified = false;
                }
                break;
            }

            case 1: {
                final SignupActivity activity = ((SignupActivityRunnable) task).activity;
                SignupActivity.hideProgressDialog(activity);
                SignupActivity.onSignupTimeout(activity);
                break;
            }

            case 2: {
                final SignupActivityWithSMS activity = ((SignupSmsRunnable) task).activity;
                // Failure is reported and the form restored only if signup has not succeeded by
                // the deadline.
                if (!activity.signupSucceeded) {
                    Toast.makeText(activity, R.string.signup_failed, Toast.LENGTH_LONG).show();
                    activity.progressView.setVisibility(View.INVISIBLE);
                    activity.signupView.setVisibility(View.VISIBLE);
                    activity.resetSignupForm();
                    activity.signupSucceeded = false;
                }
                break;
            }

            // Phase 3, and any other phase, restores the signup form on expiry whatever the
            // outcome, and shows no message.
            default: {
                final SignupActivityWithSMS activity = ((SignupSmsRunnable) task).activity;
                activity.progressView.setVisibility(View.INVISIBLE);
                activity.signupView.setVisibility(View.VISIBLE);
                activity.resetSignupForm();
                break;
            }
        }
    }

    @Override
    public void onTick(final long millisecondsLeft) {
        switch (this.phase) {
            case 0: {
                final SignupActivity activity = ((SignupActivityRunnable) task).activity;
                // While activation is pending, each tick resends the verification request. Once
                // something clears activating, the next tick stops polling.
                if (activity.activating) {
                    SignupActivity.sendServiceRequest(activity, "pinverification");
                    Logger2.log("Sending intent mesage to Service for pinverification");
                    break;
                }
                // After cancel, onFinish is not called for this timer, so the failure handling
                // from onFinish is repeated inline below.
                activity.countDownTimer.cancel();
                if (!activity.pinVerified) {
                    Toast.makeText(activity, R.string.invalid_password, Toast.LENGTH_LONG).show();
                    SignupActivity.hideProgressDialog(activity);
                    SignupActivity.onSignupTimeout(activity);
                    activity.pinVerified = false;
                    break;
                }
                break;
            }

            case 1: {
                final SignupActivity activity = ((SignupActivityRunnable) task).activity;
                // Resends signup on each tick until a response arrives. After that, ticks do
                // nothing and the timer runs on to onFinish, which still hides the dialog and
                // calls onSignupTimeout.
                if (!activity.signupResponded) {
                    SignupActivity.sendServiceRequest(activity, "signup");
                    break;
                }
                break;
            }

            case 2: {
                final SignupActivityWithSMS activity = ((SignupSmsRunnable) task).activity;
                if (activity.activating) {
                    SignupActivityWithSMS.sendServiceRequest(activity, "pinverification");
                    Logger2.log("Sending intent mesage to Service for pinverification");
                } else {
                    // As in phase 0, cancelling suppresses onFinish, so the failure toast and form
                    // reset happen here instead.
                    activity.countDownTimer.cancel();
                    if (!activity.signupSucceeded) {
                        Toast.makeText(activity, R.string.signup_failed, Toast.LENGTH_LONG).show();
                        activity.progressView.setVisibility(View.INVISIBLE);
                        activity.signupView.setVisibility(View.VISIBLE);
                        activity.resetSignupForm();
                        activity.signupSucceeded = false;
                    }
                }
                break;
            }

            default: {
                final SignupActivityWithSMS activity = ((SignupSmsRunnable) task).activity;
                // Once signupResponded is set, later ticks are idle and onFinish restores the
                // form.
                if (!activity.signupResponded) {
                    SignupActivityWithSMS.sendServiceRequest(activity, "signup");
                    Logger2.log("Sending intent mesage to Service for signup");
                    break;
                }
                break;
            }
        }
    }
}
