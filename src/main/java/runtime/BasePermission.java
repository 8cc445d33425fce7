package runtime;

import android.app.Activity;

import app.permission.PermissionCallback;

/** One runtime permission group: whether it is held, and how to ask for it. */
public abstract class BasePermission {
    public abstract boolean isGranted();

    public abstract void requestPermission(Activity activity, PermissionCallback callback);
}
