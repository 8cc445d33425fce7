/*
 * Handles cancellation of a dialer activity dialog, with the kind chosen at construction deciding
 * the reaction: kind 0 finishes the activity, kind 1 dismisses dialog 14, and any other kind
 * resumes the activity's flow through continueAfterDialog.
 */
package app.call.proximity;

import android.content.DialogInterface;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;

public final class DialerCancelListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final ITelMobileDialerGUI activity;

    public DialerCancelListener(ITelMobileDialerGUI activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // The dialog argument is not consulted; only the stored kind and activity decide the
        // outcome.
        switch (kind) {
            case 0: {
                final ITelMobileDialerGUI dialer = activity;
                dialer.finish();
                break;
            }
            case 1: {
                final ITelMobileDialerGUI dialer = activity;
                dialer.dismissDialog(14);
                break;
            }
            default: {
                final ITelMobileDialerGUI dialer = activity;
                dialer.continueAfterDialog();
            }
        }
    }
}
