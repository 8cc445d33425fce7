/*
 * Starts the permission dialog screen, or opens the app's system settings pages. request passes
 * the callback through a static field on PermissionDialogActivity, so a later request replaces an
 * earlier callback that has not yet been reported.
 */
package app.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.iftalab.runtimepermission.PermissionDialogActivity;

/** Asks for permissions through PermissionDialogActivity, which reports to the callback. */
public final class PermissionRequester {
    public static void request(Activity activity, String label, PermissionCallback callback, String[] permissions) {
        // Stored before the activity starts, so it is already in place when the dialog screen
        // reads it.
        PermissionDialogActivity.callback = callback;
        activity.startActivity(new Intent(activity, PermissionDialogActivity.class)
                .putExtra(PermissionDialogActivity.EXTRA_LABEL, label)
                .putExtra(PermissionDialogActivity.EXTRA_PERMISSIONS, permissions));
    }

    public static void openAppSettings(Context context) {
        // NEW_TASK allows these calls from a context that is not an activity.
        context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void openNotificationSettings(Context context) {
        context.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
