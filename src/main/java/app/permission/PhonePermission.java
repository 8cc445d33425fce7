/*
 * Checks and requests the READ_PHONE_NUMBERS runtime permission and reports the outcome through a
 * PermissionCallback.
 */
package app.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import runtime.BasePermission;

public final class PhonePermission extends BasePermission {
    public final Context context;

    public PhonePermission(Context context) {
        this.context = context;
    }

    @Override
    public final boolean isGranted() {
        return ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public final void requestPermission(Activity activity, PermissionCallback callback) {
        // When the permission is already held, onGranted fires at once on the caller's thread and
        // no request is made; otherwise the request goes through PermissionRequester under the
        // label "PHONE".
        if (isGranted()) {
            callback.onGranted();
        } else {
            PermissionRequester.request(activity, "PHONE", callback, new String[]{Manifest.permission.READ_PHONE_NUMBERS});
        }
    }
}
