package app.permission;

/** Result of a permission request. */
public interface PermissionCallback {
    void onGranted();

    void onDenied();
}
