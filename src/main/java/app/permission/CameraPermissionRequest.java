package app.permission;

import android.app.Activity;
import android.content.Context;

import common.Intrinsics;

import util.ColorStateListUtils;

/**
 * Counts as granted when checkPermission returns 0 for CAMERA. Otherwise requests it with the
 * "CAMERA" label.
 */
public final class CameraPermissionRequest extends Intrinsics {
    public final Context context;

    public CameraPermissionRequest(Context context) {
        this.context = context;
    }

    @Override
    public final boolean isGranted() {
        return ColorStateListUtils.checkPermission(context, "android.permission.CAMERA") == 0;
    }

    @Override
    public final void requestPermission(Activity activity, PermissionCallback callback) {
        // An existing grant calls onGranted at once, with no request.
        if (isGranted()) {
            callback.onGranted();
            return;
        }
        PermissionRequester.request(activity, "CAMERA", callback, new String[]{"android.permission.CAMERA"});
    }
}
