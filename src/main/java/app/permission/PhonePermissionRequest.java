/*
 * Checks and requests phone-state and call access together, calling onGranted at once when both
 * are held and otherwise passing both permissions to PermissionRequester.
 */
package app.permission;

import android.app.Activity;
import android.content.Context;

import runtime.BasePermission;

import androidx.core.content.ContextCompat;

public final class PhonePermissionRequest extends BasePermission {
    public final Context context;

    public PhonePermissionRequest(Context context) {
        this.context = context;
    }

    @Override
    public final boolean isGranted() {
        Context context = this.context;
        // Both must be held; phone-state access alone still reports false and leads to a request
        // for both.
        return ContextCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE") == 0
                && ContextCompat.checkSelfPermission(context, "android.permission.CALL_PHONE") == 0;
    }

    @Override
    public final void requestPermission(Activity activity, PermissionCallback callback) {
        if (isGranted()) {
            callback.onGranted();
            return;
        }
        PermissionRequester.request(activity, "PHONE", callback,
                new String[]{"android.permission.READ_PHONE_STATE", "android.permission.CALL_PHONE"});
    }
}
