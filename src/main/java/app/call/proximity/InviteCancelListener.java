/*
 * Cancel listener for dialogs of InviteFriendsActivity. Mode 0 does nothing. Any other mode
 * removes managed dialog 102, so the next time it is shown it is built again instead of reused.
 */
package app.call.proximity;

import android.content.DialogInterface;

import com.elvalio.itelmobiledialer.dialer.InviteFriendsActivity;

public final class InviteCancelListener implements DialogInterface.OnCancelListener {
    public final int mode;
    public final InviteFriendsActivity activity;

    public InviteCancelListener(InviteFriendsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        InviteFriendsActivity obj = activity;
        switch (this.mode) {
            case 0:
                break;
            default:
                obj.removeDialog(102);
                break;
        }
    }
}
