/*
 * Checks and requests external storage read and write permissions as a pair and reports the
 * outcome through a PermissionCallback.
 */
package app.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import runtime.BasePermission;

public final class StoragePermission extends BasePermission {
    public final Context context;

    public StoragePermission(Context context) {
        this.context = context;
    }

    @Override
    public final boolean isGranted() {
        Context context = this.context;
        // Both checks must pass, so holding only one of the two permissions counts as not granted.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public final void requestPermission(Activity activity, PermissionCallback callback) {
        if (isGranted()) {
            callback.onGranted();
        } else {
            // Both permissions are requested together under the label "STORAGE", even when one of
            // them is already held.
            PermissionRequester.request(activity, "STORAGE", callback, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});
        }
    }
}
