/*
 * Handles the back button of the top-up screen. From step 1 it returns to step 0 and re-enables
 * the country spinner; from any other step it closes the activity.
 */
package app.topup.ui;

import android.view.View;

import com.elvalio.itelmobiledialer.topup.MobileTopUpActivity;

public final class BackClickListener implements View.OnClickListener {
    public final MobileTopUpActivity activity;

    public BackClickListener(MobileTopUpActivity sender) {
        super();
        activity = sender;
    }


    @Override
    public void onClick(View view) {
        if (activity.step == 1) {
            activity.countrySpinner.setEnabled(true);
            activity.step = 0;
        } else {
            activity.finish();
        }
    }
}
