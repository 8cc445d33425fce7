/*
 * Checks and requests the BLUETOOTH_CONNECT runtime permission; a held permission goes straight to
 * the callback's onGranted, otherwise PermissionRequester is asked under the label BLUETOOTH.
 */
package app.permission;

import android.app.Activity;
import android.content.Context;

import runtime.BasePermission;

import androidx.core.content.ContextCompat;

public final class BluetoothPermissionRequest extends BasePermission {
    public final Context context;

    public BluetoothPermissionRequest(Context context) {
        this.context = context;
    }

    @Override
    public final boolean isGranted() {
        // A result of 0 is PERMISSION_GRANTED; any other result counts as not granted.
        return ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_CONNECT") == 0;
    }

    @Override
    public final void requestPermission(Activity activity, PermissionCallback callback) {
        if (isGranted()) {
            callback.onGranted();
            return;
        }
        PermissionRequester.request(activity, "BLUETOOTH", callback, new String[]{"android.permission.BLUETOOTH_CONNECT"});
    }
}
