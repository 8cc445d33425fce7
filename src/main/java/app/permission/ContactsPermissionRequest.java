package app.permission;

import android.app.Activity;
import android.content.Context;

import common.Intrinsics;

import util.ColorStateListUtils;

/**
 * Counts as granted only when both read and write contacts are granted. Otherwise both are
 * requested together under "CONTACTS".
 */
public final class ContactsPermissionRequest extends Intrinsics {
    public final Context context;

    public ContactsPermissionRequest(Context context) {
        this.context = context;
    }

    @Override
    public final boolean isGranted() {
        Context context = this.context;
        return ColorStateListUtils.checkPermission(context, "android.permission.READ_CONTACTS") == 0
                && ColorStateListUtils.checkPermission(context, "android.permission.WRITE_CONTACTS") == 0;
    }

    @Override
    public final void requestPermission(Activity activity, PermissionCallback callback) {
        // An existing grant calls onGranted at once, with no request.
        if (isGranted()) {
            callback.onGranted();
            return;
        }
        PermissionRequester.request(activity, "CONTACTS", callback,
                new String[]{"android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS"});
    }
}
