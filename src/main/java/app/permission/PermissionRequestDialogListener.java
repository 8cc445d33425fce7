/*
 * Dialog button listener that asks its BasePermission to request itself from the stored activity
 * and report to the given callback; it does not close the dialog itself.
 */
package app.permission;

import android.app.Activity;
import android.content.DialogInterface;

import runtime.BasePermission;

import app.call.proximity.StartUpCallback;

public final class PermissionRequestDialogListener implements DialogInterface.OnClickListener {
    public final BasePermission request;
    public final Activity activity;
    public final PermissionCallback callback;

    public PermissionRequestDialogListener(BasePermission request, Activity activity, StartUpCallback callback) {
        this.request = request;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface di, int i) {
        request.requestPermission(activity, callback);
    }
}
