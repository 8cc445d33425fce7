/*
 * Handles a click in one of several dialogs, picking the action by the kind fixed at construction
 * and casting target to the class that kind expects. Kind 0 puts the chosen number, reduced to
 * digits, into the rate screen's number field. Kind 1 only dismisses the dialog. Kind 2 closes the
 * recharge dialog and broadcasts a local intent asking the dialer screen to start registration.
 * Any other kind adds the chosen number as an SMS recipient.
 */
package app.call.proximity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialer.RateActivity;
import com.elvalio.itelmobiledialer.sms.NewSMSActivity;
import com.elvalio.itelmobiledialer.util.ConnectionNotifier;

import java.util.List;

import model.SmsRecipient;
import recharge.RechargeTask;

public final class ActionClickListener implements DialogInterface.OnClickListener {
    /**
     * Selects the branch in onClick, and every value above 2 takes the SMS branch; target must
     * match the kind, or the cast throws ClassCastException.
     */
    public final int kind;
    public final Object target;

    public ActionClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int i) {
        switch (kind) {
            case 0: {
                final RateActivity rateActivity = (RateActivity) target;
                final EditText numberField = rateActivity.phoneNumberField;
                final List numbers = rateActivity.phoneNumbers;
                int position = i;
                // i is the clicked item's index into phoneNumbers. Every non-digit is stripped, so
                // "+1 (555) 010" becomes "1555010".
                numberField.setText(((String) numbers.get(position)).replaceAll("\\D", ""));
                break;
            }
            case 1: {
                dialog.dismiss();
                break;
            }
            case 2: {
                final RechargeTask task = (RechargeTask) target;
                task.dialog.dismiss();
                Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                intent.putExtra("start_registration", "");
                LocalBroadcastManager.getInstance((Context) task.host.context).sendBroadcast(intent);
                break;
            }
            default: {
                final NewSMSActivity smsActivity = (NewSMSActivity) target;
                final List<String> list = smsActivity.phoneNumbers;
                final int position = i;
                final String number = list.get(position);
                final Context applicationContext = smsActivity.getApplicationContext();
                String contactName = ConnectionNotifier.getContactName(applicationContext, number);
                // A number with no matching contact gets an empty name instead of null. The name
                // is looked up with the number as listed, while the recipient keeps only its
                // digits.
                final String name = contactName == null ? "" : contactName;
                smsActivity.addRecipient(new SmsRecipient(name, ((String) list.get(position)).replaceAll("\\D", "")));
            }
        }
    }
}
