/*
 * Dialog button listener, used by PermissionsCheckListener's fallback dialog, that cancels the
 * dialog and then opens notification settings when the label is NOTIFICATION, or the app's
 * settings for any other label.
 */
package app.permission;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

public final class PermissionsClickListener implements DialogInterface.OnClickListener {
    public final String permissionType;
    public final Context context;

    public PermissionsClickListener(Activity activity, String permissionType) {
        this.permissionType = permissionType;
        context = activity;
    }

    @Override
    public final void onClick(DialogInterface di, int i) {
        di.cancel();
        // The match is exact and case-sensitive.
        boolean equals = permissionType.equals("NOTIFICATION");
        Context context = this.context;
        if (equals) {
            PermissionRequester.openNotificationSettings(context);
        } else {
            PermissionRequester.openAppSettings(context);
        }
    }
}
