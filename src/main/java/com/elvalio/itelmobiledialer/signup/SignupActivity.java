/*
 * Drives sign-up in which the user types the PIN. The button opens confirmation dialog 5 once the
 * typed number holds a digit, and the dialog buttons are SignupDialogListener instances with
 * action codes. Requests reach the service as local broadcasts built by sendServiceRequest, and
 * answers come back through receiver as "code;status" strings handled by onServiceAnswer. Dialog 4
 * asks for the PIN, dialog 6 asks before leaving, and onDestroy cancels the timer, hides the
 * progress dialog and unregisters the receiver.
 */
package com.elvalio.itelmobiledialer.signup;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.sabur.k69119.R;

import signup.callbacks.SignupActivityRunnable;
import signup.callbacks.SignupDialogListener;

/**
 * Sign-up with the PIN typed in: the number (dialog 5 confirms it), "signup" resent until the
 * server answers, then the PIN from the SMS or a voice call typed into dialog 4 and verified.
 */
public class SignupActivity extends BaseActivity {
    public EditText pinInput, numberInput;
    public boolean activating, pinVerified, signupResponded;
    public ProgressDialog progressDialog;
    public CountDownTimer countDownTimer;
    public String phoneNumber;
    /**
     * One final instance, so onDestroy unregisters exactly the object that onCreate registered.
     */
    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onServiceAnswer(intent.getStringExtra("value"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup);
        numberInput = findViewById(R.id.signup_number);
        // Created once in code and reused each time dialog 4 is rebuilt; onCreateDialog detaches
        // it first, because a view can have only one parent.
        pinInput = new EditText(this);
        findViewById(R.id.signup_button).setOnClickListener(v -> {
            phoneNumber = numberInput.getText().toString();
            // At least one digit is required: "abc" strips to "" and is ignored, while "+1 (555)"
            // strips to "1555" and opens the dialog.
            if (phoneNumber.replaceAll("\\D", "").length() > 0) {
                // Removing first makes the activity build dialog 5 again, so its message shows the
                // number just typed.
                removeDialog(5);
                showDialog(5);
            }
        });
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(DialerService.ACTION_SIGNUP));
    }

    /** The service's answer "code;status": 100 sign-up, 101 PIN verification, 102 voice call. */
    public void onServiceAnswer(String answer) {
        // f[1] must exist; for example, "101;200" marks the PIN as verified and finishes, and
        // "100;500" cancels the timer, hides the progress dialog and shows the failure toast.
        String[] f = answer.split(";");
        boolean ok = f[1].equals("200");
        if (f[0].equals("100")) {
            signupResponded = true;
            if (!ok) {
                // countDownTimer must already be set before a failed sign-up answer or a
                // successful verification arrives, because both paths cancel it.
                countDownTimer.cancel();
                hideProgressDialog(this);
                Toast.makeText(this, R.string.signup_failed, Toast.LENGTH_LONG).show();
            }
        } else if (f[0].equals("101")) {
            pinVerified = ok;
            activating = false;
            if (ok) {
                countDownTimer.cancel();
                hideProgressDialog(this);
                finish();
            }
        } else if (ok) {
            onSignupTimeout(this);
        }
    }

    public static void sendServiceRequest(SignupActivity a, String requestType) {
        if (requestType.equals("pinverification")) {
            // commit() writes TEMP_PIN synchronously, so the PIN is stored before the verification
            // broadcast goes out.
            a.preferences.edit().putString("TEMP_PIN", a.pinInput.getText().toString().trim()).commit();
        }
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("requesttype", requestType));
    }

    public static void hideProgressDialog(SignupActivity a) {
        if (a.progressDialog != null && a.progressDialog.isShowing()) a.progressDialog.dismiss();
    }

    /** No PIN verified in time: ask for the PIN again (dialog 4) with the keyboard up. */
    public static void onSignupTimeout(SignupActivity a) {
        // Removing first makes the dialog rebuild, so the detach step in onCreateDialog runs again
        // for pinInput.
        a.removeDialog(4);
        a.showDialog(4);
        new Handler(a.getMainLooper()).post(new SignupActivityRunnable(a, 0));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 4:
                // Without this detach, calling setView with a view that still has a parent from an
                // earlier dialog would fail.
                if (pinInput.getParent() != null) ((ViewGroup) pinInput.getParent()).removeView(pinInput);
                pinInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                return new AlertDialog.Builder(this).setTitle(R.string.enter_pin).setView(pinInput)
                        .setPositiveButton(R.string.verify, new SignupDialogListener(this, 7))
                        .setNeutralButton(R.string.voice_call, new SignupDialogListener(this, 3))
                        .setNegativeButton(R.string.cancel, new SignupDialogListener(this, 4)).create();
            case 5:
                return new AlertDialog.Builder(this).setMessage(getString(R.string.signup_confirm, phoneNumber))
                        .setPositiveButton(R.string.ok, new SignupDialogListener(this, 5))
                        .setNegativeButton(R.string.cancel, new SignupDialogListener(this, 6)).create();
            case 6:
                return new AlertDialog.Builder(this).setMessage(R.string.exit_signup)
                        .setPositiveButton(R.string.exit, new SignupDialogListener(this, 8))
                        .setNegativeButton(R.string.cancel, new SignupDialogListener(this, 0)).create();
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not leave directly; dialog 6 decides whether to exit.
        showDialog(6);
    }

    @Override
    protected void onDestroy() {
        // The timer is null when sign-up never got far enough to create it.
        if (countDownTimer != null) countDownTimer.cancel();
        hideProgressDialog(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }
}
