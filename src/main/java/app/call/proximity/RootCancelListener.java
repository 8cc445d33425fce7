/*
 * Handles cancellation of a root activity dialog: kind 0 finishes the activity, and every other
 * kind dismisses the dialog before calling the activity's handleDialogCancel.
 */
package app.call.proximity;

import android.content.DialogInterface;

import com.elvalio.itelmobiledialer.dialer.RootActivity;

public final class RootCancelListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final RootActivity activity;

    public RootCancelListener(RootActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        switch (kind) {
            case 0: {
                final RootActivity rootActivity = activity;
                rootActivity.finish();
                break;
            }
            default: {
                final RootActivity rootActivity = activity;
                // Dismissal comes first, so handleDialogCancel runs with the dialog already
                // closed.
                dialog.dismiss();
                rootActivity.handleDialogCancel();
            }
        }
    }
}
