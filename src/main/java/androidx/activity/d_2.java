/*
 * Runs one of two UI actions chosen by kind. Kind 17 makes a DialerReceiver refresh SIP, kind 18
 * shows the not-connected toast for the top-up screen, and any other kind does nothing.
 */
package androidx.activity;

import android.widget.Toast;

import app.dialer.worker.BackgroundTask;
import com.elvalio.itelmobiledialer.topup.MobileTopUpActivity;
import com.sabur.k69119.R;

/** The app's runnables, chosen by kind. */
public final class d_2 implements Runnable {
    public final int kind;
    public final Object target;

    public d_2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        if (kind == 17) ((app.dialer.callbridge.DialerReceiver) target).refreshSip();
        if (kind == 18) {
            // For kind 18, the BackgroundTask's own target must be the MobileTopUpActivity.
            MobileTopUpActivity activity = (MobileTopUpActivity) ((BackgroundTask) target).target;
            Toast.makeText(activity.getApplicationContext(), R.string.not_connected_to_server, Toast.LENGTH_LONG).show();
        }
    }
}
