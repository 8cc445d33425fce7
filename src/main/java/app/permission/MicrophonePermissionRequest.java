/*
 * Checks the RECORD_AUDIO runtime permission and asks PermissionRequester for it when missing;
 * when it is already held, onGranted runs at once with no prompt.
 */
package app.permission;

import android.app.Activity;
import android.content.Context;

import runtime.BasePermission;

import androidx.core.content.ContextCompat;

public final class MicrophonePermissionRequest extends BasePermission {
    public final Context context;

    public MicrophonePermissionRequest(Context context) {
        this.context = context;
    }

    @Override
    public final boolean isGranted() {
        // A result of 0 means PERMISSION_GRANTED.
        return ContextCompat.checkSelfPermission(context, "android.permission.RECORD_AUDIO") == 0;
    }

    @Override
    public final void requestPermission(Activity activity, PermissionCallback callback) {
        if (isGranted()) {
            callback.onGranted();
            return;
        }
        PermissionRequester.request(activity, "MICROPHONE", callback, new String[]{"android.permission.RECORD_AUDIO"});
    }
}
