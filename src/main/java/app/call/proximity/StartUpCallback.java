/*
 * Handles permission results during start-up, with mode choosing the step. Modes 0 and 1 hand off
 * to the activity's first or second continuation. In any other mode, a grant asks Dexter for seven
 * dialer permissions and sends their outcome to the activity's permissionsListener rather than
 * back here. A denial calls onPermissionsDenied.
 */
package app.call.proximity;

import app.permission.PermissionCallback;
import com.karumi.dexter.Dexter;
import com.elvalio.itelmobiledialer.dialer.StartUpActivtiy;
import com.sabur.k69119.R;

public final class StartUpCallback implements PermissionCallback {
    public final int mode;
    public final StartUpActivtiy activity;

    public StartUpCallback(StartUpActivtiy activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    // Modes 0 and 1 continue start-up either way; any other mode requests the dialer permissions.
    @Override
    public final void onGranted() {
        StartUpActivtiy obj = activity;
        switch(this.mode) {
            case 0:
                obj.continueAfterFirstRequest();
                return;
            case 1:
                obj.continueAfterSecondRequest();
                return;
            default:
                // check() starts the request; nothing after this call waits for its result.
                Dexter.withActivity(obj).withPermissions(new String[]{"android.permission.GET_ACCOUNTS", "android.permission.RECEIVE_BOOT_COMPLETED", "android.permission.ACCESS_WIFI_STATE", "android.permission.ACCESS_NETWORK_STATE", "android.permission.READ_PHONE_STATE", "android.permission.CALL_PHONE", "android.permission.RECORD_AUDIO"}).withListener(obj.permissionsListener).check();
        }
    }

    @Override
    public final void onDenied() {
        StartUpActivtiy obj = activity;
        switch(this.mode) {
            case 0:
                obj.continueAfterFirstRequest();
                return;
            case 1:
                obj.continueAfterSecondRequest();
                return;
            default:
                obj.getString(R.string.app_permission_message_denied);
                // Start-up then continues along the activity's denial path instead of requesting
                // further permissions.
                obj.onPermissionsDenied();
        }
    }
}
