/*
 * Handles button clicks on SignupActivity dialogs, with the action code fixed at construction
 * choosing the effect. The effects are dismissing the dialog, clearing the PIN field, re-creating
 * or dismissing managed dialogs 4 and 5, requesting a voice call, or posting the SMS-wait step.
 * Any code without its own case falls to the default, which asks the splash screen to exit and
 * finishes the activity.
 */
package signup.callbacks;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;

import androidx.activity.j_2;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.signup.SignupActivity;

public final class SignupDialogListener implements DialogInterface.OnClickListener {
    public final int action;
    public final SignupActivity activity;

    public SignupDialogListener(final SignupActivity signupActivity, final int action) {
        this.action = action;
        this.activity = signupActivity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        switch (this.action) {
            default:
                // Broadcasts an exit request to the splash screen, then closes this screen
                final Intent localIntent = new Intent("splash_intent");
                localIntent.putExtra("exit", "");
                LocalBroadcastManager.getInstance(this.activity).sendBroadcast(localIntent);
                this.activity.finish();
                break;

            case 1:
                // Removing before showing makes the activity build dialog 4 again instead of
                // reusing its cached instance.
                this.activity.removeDialog(4);
                this.activity.showDialog(4);
                break;

            case 2:
                this.activity.pinInput.setText("");
                break;

            case 0:
                dialog.dismiss();
                break;

            case 6:
                this.activity.pinInput.setText("");
                this.activity.dismissDialog(5);
                break;

            case 4:
                this.activity.pinInput.setText("");
                this.activity.dismissDialog(4);
                break;

            case 5:
                // The null argument selects the constructor that sets step 2, which saves the
                // number and starts the 30-second wait. Posting runs it after this click handler
                // returns.
                new Handler().post(new SignupActivityRunnable(this.activity, null));
                break;

            case 7:
                new Handler().post(new j_2(26, this));
                break;

            case 3:
                SignupActivity.sendServiceRequest(this.activity, "voicecall");
                break;
        }
    }
}
