/*
 * Click handler that clears the activity's mobile number field and then asks the ContactPicker
 * singleton to pick a contact for that same activity, using request code 12321.
 */
package app.topup.ui;

import android.view.View;

import com.elvalio.itelmobiledialer.topup.MobileTopUpActivity;
import com.elvalio.itelmobiledialer.util.ContactPicker;

public final class ContactPickClickListener implements View.OnClickListener {
    public final MobileTopUpActivity activity;

    public ContactPickClickListener(MobileTopUpActivity sender) {
        super();

        activity = sender;
    }

    @Override
    public void onClick(View arg0) {
        activity.mobileInput.setText("");
        ContactPicker.getInstance().pickContact(activity, 12321);
    }
}
