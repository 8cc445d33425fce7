/*
 * Checks and requests read and write contacts access together, calling onGranted at once when both
 * are held and otherwise passing both permissions to PermissionRequester.
 */
package app.permission;

import android.app.Activity;
import android.content.Context;

import runtime.BasePermission;

import androidx.core.content.ContextCompat;

public final class ContactsPermissionRequest extends BasePermission {
    public final Context context;

    public ContactsPermissionRequest(Context context) {
        this.context = context;
    }

    @Override
    public final boolean isGranted() {
        Context context = this.context;
        // Both must be granted; read access alone still reports false and leads to a request for
        // both.
        return ContextCompat.checkSelfPermission(context, "android.permission.READ_CONTACTS") == 0
                && ContextCompat.checkSelfPermission(context, "android.permission.WRITE_CONTACTS") == 0;
    }

    @Override
    public final void requestPermission(Activity activity, PermissionCallback callback) {
        if (isGranted()) {
            callback.onGranted();
            return;
        }
        PermissionRequester.request(activity, "CONTACTS", callback,
                new String[]{"android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS"});
    }
}
