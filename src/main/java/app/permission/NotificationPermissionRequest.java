/*
 * Treats notification access as granted only when the app's notifications are enabled, and from
 * API 26 only when none of its channels is blocked as well. Requesting it uses the
 * POST_NOTIFICATIONS runtime permission from API 33 and opens notification settings on older
 * versions, which have no such runtime permission.
 */
package app.permission;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import runtime.BasePermission;

import androidx.core.app.NotificationManagerCompat;

import java.util.Iterator;

public final class NotificationPermissionRequest extends BasePermission {
    public final Context context;

    public NotificationPermissionRequest(Context context) {
        this.context = context;
    }

    // Granted only if notifications are enabled and no channel is blocked.
    @Override
    public final boolean isGranted() {
        int sdk = Build.VERSION.SDK_INT;
        Context context = this.context;
        boolean granted;
        if (sdk >= 26) {
            NotificationManager systemService = (NotificationManager) context.getSystemService("notification");
            boolean areNotificationsEnabled = systemService.areNotificationsEnabled();
            granted = false;
            if (areNotificationsEnabled) {
                // Scans channels until one has importance 0 (IMPORTANCE_NONE), which leaves
                // granted false; running out of channels, including having none, returns true.
                // Channels with importance 3 and 0 give false.
                Iterator<NotificationChannel> iterator = systemService.getNotificationChannels().iterator();
                do {
                    if (!iterator.hasNext()) {
                        return true;
                    }
                } while (iterator.next().getImportance() != 0);
            }
        } else {
            // Below API 26 there are no channels, so only the app-wide switch counts.
            granted = NotificationManagerCompat.from(context).areNotificationsEnabled();
        }
        return granted;
    }

    @Override
    public final void requestPermission(Activity activity, PermissionCallback callback) {
        if (isGranted()) {
            callback.onGranted();
            return;
        }
        if (Build.VERSION.SDK_INT >= 33) {
            PermissionRequester.request(activity, "NOTIFICATION", callback, new String[]{"android.permission.POST_NOTIFICATIONS"});
        } else {
            PermissionRequester.openNotificationSettings(context);
        }
    }
}
