/*
 * Button listener for a permission prompt: it closes the dialog, then asks the stored
 * BasePermission to request itself from the activity, so the callback gets onGranted at once if
 * access is already held.
 */
package app.permission;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import runtime.BasePermission;

import app.call.proximity.StartUpCallback;

public final class PermissionRequestClickListener implements View.OnClickListener {
    public final BasePermission request;
    public final AlertDialog dialog;
    public final Activity activity;
    public final PermissionCallback callback;

    /**
     * A StartUpCallback is accepted as the PermissionCallback that the request reports to.
     */
    public PermissionRequestClickListener(BasePermission request, AlertDialog dialog, Activity activity, StartUpCallback callback) {
        this.request = request;
        this.dialog = dialog;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        BasePermission request = this.request;
        dialog.dismiss();
        request.requestPermission(activity, callback);
    }
}
