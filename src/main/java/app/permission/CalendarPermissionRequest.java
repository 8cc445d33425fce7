/*
 * Checks and requests read and write calendar access as one unit, calling onGranted at once when
 * both are held and otherwise passing both permissions to PermissionRequester.
 */
package app.permission;

import android.app.Activity;
import android.content.Context;

import runtime.BasePermission;

import androidx.core.content.ContextCompat;

public final class CalendarPermissionRequest extends BasePermission {
    public final Context context;

    public CalendarPermissionRequest(Context context) {
        this.context = context;
    }

    @Override
    public final boolean isGranted() {
        Context context = this.context;
        // Both must be granted; holding only one still reports false, so the request asks for both
        // again.
        return ContextCompat.checkSelfPermission(context, "android.permission.WRITE_CALENDAR") == 0
                && ContextCompat.checkSelfPermission(context, "android.permission.READ_CALENDAR") == 0;
    }

    @Override
    public final void requestPermission(Activity activity, PermissionCallback callback) {
        if (isGranted()) {
            callback.onGranted();
            return;
        }
        PermissionRequester.request(activity, "CALENDER", callback,
                new String[]{"android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR"});
    }
}
