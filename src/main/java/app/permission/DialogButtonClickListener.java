/*
 * Handles view clicks for permission dialogs and snackbar actions, dispatching on type. Types 0
 * and 1 both close an AlertDialog and report onDenied; they differ in the order of the two steps
 * and in dismissing rather than cancelling. The other type runs a wrapped click listener and then
 * dismisses its Snackbar.
 */
package app.permission;

import android.app.Dialog;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

/**
 * `type` decides the casts. Types 0 and 1 expect a dialog and a PermissionCallback; any other type
 * expects a Snackbar and an OnClickListener.
 */
public final class DialogButtonClickListener implements View.OnClickListener {
    public final int type;
    public final Object target;
    public final Object action;

    public DialogButtonClickListener(Object target, int type, Object action) {
        this.type = type;
        this.target = target;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        int type = this.type;
        Object action = this.action;
        Object target = this.target;
        switch (type) {
            case 0:
                {
                    AppCompatDialog dialog = (AlertDialog) target;
                    PermissionCallback callback = (PermissionCallback) action;
                    // dismiss closes the dialog without firing a cancel listener, unlike cancel in
                    // type 1.
                    dialog.dismiss();
                    callback.onDenied();
                    return;
                }
            case 1:
                {
                    PermissionCallback callback = (PermissionCallback) action;
                    Dialog dialog = (AlertDialog) target;
                    callback.onDenied();
                    dialog.cancel();
                    return;
                }
            default:
                {
                    BaseTransientBottomBar bar = (Snackbar) target;
                    View.OnClickListener listener = (View.OnClickListener) action;
                    // The wrapped listener gets the clicked view before the bar is dismissed.
                    listener.onClick(view);
                    bar.dismiss();
                    return;
                }
        }
    }

    /**
     * Fixes type 1; the callback comes first here, while the general constructor takes the dialog
     * first.
     */
    public DialogButtonClickListener(PermissionCallback action, AlertDialog target) {
        type = 1;
        this.action = action;
        this.target = target;
    }
}
