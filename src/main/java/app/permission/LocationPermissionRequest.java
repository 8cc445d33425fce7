/*
 * Checks and requests fine and coarse location together, calling onGranted at once when both are
 * held and otherwise passing both permissions to PermissionRequester.
 */
package app.permission;

import android.app.Activity;
import android.content.Context;

import runtime.BasePermission;

import androidx.core.content.ContextCompat;

public final class LocationPermissionRequest extends BasePermission {
    public final Context context;

    public LocationPermissionRequest(Context context) {
        this.context = context;
    }

    @Override
    public final boolean isGranted() {
        Context context = this.context;
        // Both must be held; coarse access alone still reports false and leads to a request for
        // both.
        return ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == 0
                && ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == 0;
    }

    @Override
    public final void requestPermission(Activity activity, PermissionCallback callback) {
        if (isGranted()) {
            callback.onGranted();
            return;
        }
        PermissionRequester.request(activity, "LOCATION", callback,
                new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"});
    }
}
