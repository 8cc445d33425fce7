/*
 * Drives sign-up in which the app reads the PIN SMS itself. A single receiver handles both the
 * service's ACTION_SIGNUP local broadcasts and the system's SMS_RECEIVED broadcasts, and tells
 * them apart by their action. A first "100;200" answer switches to the progress view to wait for
 * the SMS, while a failed one resets the form and shows dialog 5. A qualifying SMS stores its PIN
 * as TEMP_PIN and posts SignupSmsRunnable on the main handler, and a "101;200" answer finishes the
 * activity. signupResponded and activating decide which answers and messages count.
 */
package com.elvalio.itelmobiledialer.signup;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.sabur.k69119.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import signup.callbacks.SignupSmsDialogListener;
import signup.callbacks.SignupSmsRunnable;
import signup.callbacks.SignupSmsViewClickListener;

/**
 * Sign-up that reads the PIN SMS itself: the number (dialog 4 confirms it), "signup" resent until
 * the server answers, then the PIN from the SMS (sender and text as the configuration names them)
 * verified.
 */
public class SignupActivityWithSMS extends BaseActivity {
    /**
     * onSms uses messages only while signupResponded is true and activating is false;
     * restartSignup and a 101 answer clear activating.
     */
    public boolean activating, signupSucceeded, signupResponded;
    public View progressView, signupView;
    public CountDownTimer countDownTimer;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public String phoneNumber;
    public EditText numberInput;
    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the local broadcast carries ACTION_SIGNUP, so any other intent is treated as an
            // incoming SMS.
            if (DialerService.ACTION_SIGNUP.equals(intent.getAction())) onServiceAnswer(intent.getStringExtra("value"));
            else onSms(Telephony.Sms.Intents.getMessagesFromIntent(intent));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup);
        signupView = findViewById(R.id.signup_view);
        progressView = findViewById(R.id.progress_view);
        numberInput = findViewById(R.id.signup_number);
        findViewById(R.id.signup_button).setOnClickListener(v -> {
            phoneNumber = numberInput.getText().toString();
            if (phoneNumber.replaceAll("\\D", "").length() > 0) {
                removeDialog(4);
                showDialog(4);
            }
        });
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(DialerService.ACTION_SIGNUP));
        // The same receiver is registered a second time for system SMS broadcasts; the export flag
        // is passed because the sender is outside the app.
        ContextCompat.registerReceiver(this, receiver, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION), ContextCompat.RECEIVER_EXPORTED);
    }

    /** The service's answer "code;status": 100 sign-up, 101 PIN verification. */
    public void onServiceAnswer(String answer) {
        String[] f = answer.split(";");
        boolean ok = f[1].equals("200");
        // Only the first 100 answer is handled; later ones are ignored until resetSignupForm
        // clears signupResponded.
        if (f[0].equals("100") && !signupResponded) {
            signupResponded = true;
            if (ok) showProgressMessage(getString(R.string.waiting_for_sms));
            else {
                // The form is restored first, so it is what shows behind the failure dialog.
                restartSignup(this);
                showDialog(5);
            }
        } else if (f[0].equals("101")) {
            signupSucceeded = ok;
            activating = false;
            if (ok) {
                countDownTimer.cancel();
                finish();
            }
        }
    }

    /** The PIN SMS: from a configured sign-up number (when any), holding the configured text (when any). */
    public void onSms(SmsMessage[] messages) {
        // Once signupResponded is set, countDownTimer must be non-null, because a matching message
        // cancels it.
        StunInfo info = StunProvider.getStunInfo2();
        for (SmsMessage m : messages) {
            String body = m.getMessageBody();
            // When signupNumbers is empty, any sender is accepted; otherwise the sender must be
            // one of the listed numbers, and the body must contain the configured text.
            if (!signupResponded || activating || body == null || (!info.signupNumbers.isEmpty() && !info.signupNumbers.contains(m.getOriginatingAddress()))
                    || !body.contains(info.autoSignupSMSContent.toString())) continue;
            // The PIN is the first standalone run of 4 to 8 digits: "Code 123456." gives 123456,
            // while "12" or a 9-digit run gives no match because of the word boundaries.
            Matcher pin = Pattern.compile("\\b\\d{4,8}\\b").matcher(body);
            if (!pin.find()) continue;
            countDownTimer.cancel();
            // Each qualifying message in the array repeats these steps, so TEMP_PIN ends up
            // holding the PIN from the last one.
            preferences.edit().putString("TEMP_PIN", pin.group()).commit();
            handler.post(new SignupSmsRunnable(this));
        }
    }

    public void resetSignupForm() {
        // Clearing this lets the next 100 answer be handled again and stops SMS handling until it
        // arrives.
        signupResponded = false;
        numberInput.setText("");
    }

    public void showProgressMessage(String message) {
        // INVISIBLE rather than GONE, so the sign-up form keeps its layout space while the
        // progress view shows.
        signupView.setVisibility(View.INVISIBLE);
        progressView.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.progress_message)).setText(message);
    }

    public static void sendServiceRequest(SignupActivityWithSMS a, String requestType) {
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("requesttype", requestType));
    }

    /**
     * Cancels the timer and clears both flags before swapping the views back and clearing the
     * form.
     */
    public static void restartSignup(SignupActivityWithSMS a) {
        if (a.countDownTimer != null) a.countDownTimer.cancel();
        a.activating = false;
        a.signupSucceeded = false;
        a.progressView.setVisibility(View.INVISIBLE);
        a.signupView.setVisibility(View.VISIBLE);
        a.resetSignupForm();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 4:
                return new AlertDialog.Builder(this).setMessage(getString(R.string.signup_confirm, phoneNumber))
                        .setPositiveButton(R.string.ok, new SignupSmsDialogListener(this, 3))
                        .setNegativeButton(R.string.cancel, new SignupSmsDialogListener(this, 2)).create();
            case 5: {
                TextView message = new TextView(this);
                message.setText(R.string.signup_failed);
                message.setPadding(48, 48, 48, 48);
                AlertDialog dialog = new AlertDialog.Builder(this).setView(message).create();
                // The listener gets the dialog itself, so a tap on the message can act on that
                // dialog.
                message.setOnClickListener(new SignupSmsViewClickListener(this, dialog));
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onDestroy() {
        if (countDownTimer != null) countDownTimer.cancel();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        // The receiver was registered both locally and with the context, so each registration is
        // removed.
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
