/*
 * Receives the outcome of a multi-permission request and routes it. If any permission was
 * permanently denied, it shows a non-cancelable dialog built from the settings explanation text.
 * Otherwise it calls onGranted when all were granted and onDenied when not. The custom dialog's
 * allow button is handled by OperatorCodeClickListener with type 0 and its cancel button gets the
 * callback. A plain alert dialog with settings and cancel buttons replaces it if building it
 * throws.
 */
package app.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.sabur.k69119.R;

import java.util.List;

public final class PermissionsCheckListener implements MultiplePermissionsListener {
    public final PermissionCallback callback;
    public final Activity activity;
    public final String permissionType;

    public PermissionsCheckListener(Activity activity, PermissionCallback callback, String permissionType) {
        this.callback = callback;
        this.activity = activity;
        this.permissionType = permissionType;
    }

    @Override
    public final void onPermissionRationaleShouldBeShown(List list, PermissionToken token) {
        // Always continues the request at once; no rationale is shown.
        token.continuePermissionRequest();
    }

    @Override
    public final void onPermissionsChecked(MultiplePermissionsReport report) {
        boolean anyPermissionPermanentlyDenied = report.isAnyPermissionPermanentlyDenied();
        PermissionCallback callback = this.callback;
        // Permanent denial is checked first, so a report with some grants and one permanent denial
        // still gets the dialog and no callback call here.
        if (anyPermissionPermanentlyDenied) {
            Activity activity = this.activity;
            String permissionType = this.permissionType;
            try {
                AlertDialog dialog = new AlertDialog.Builder(activity).create();
                View view = LayoutInflater.from(activity).inflate(R.layout.activity_permission_dialog_layout, null);
                dialog.setView(view);
                try {
                    Drawable applicationIcon = activity.getPackageManager().getApplicationIcon(activity.getPackageName());
                    view.findViewById(R.id.icon).setBackground(applicationIcon);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    // Without the app icon, the message spans the full width (MATCH_PARENT by
                    // WRAP_CONTENT) with no margins. The icon view becomes INVISIBLE, so it still
                    // keeps its space.
                    ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                    params.setMargins(0, 0, 0, 0);
                    view.findViewById(R.id.message).setLayoutParams(params);
                    view.findViewById(R.id.icon).setVisibility(4);
                }
                ((TextView) view.findViewById(R.id.message)).setMovementMethod(new ScrollingMovementMethod());
                ((TextView) view.findViewById(R.id.message)).setText(activity.getString(R.string.settingsExplanation, permissionType, permissionType));
                // permissionType fills both format arguments of the explanation shown above this
                // button.
                view.findViewById(R.id.allowPermission).setOnClickListener(new OperatorCodeClickListener(dialog, permissionType, activity, 0));
                view.findViewById(R.id.cancel).setOnClickListener(new DialogButtonClickListener(callback, dialog));
                // A transparent window background (color 0) leaves only the inflated layout
                // visible.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                // Back presses and outside touches cannot dismiss it, so the user must press one
                // of the two buttons.
                dialog.setCancelable(false);
                dialog.show();
            } catch (Exception e) {
                // Fall back to a plain alert dialog when the custom layout cannot be shown.
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(activity.getString(R.string.need_permission));
                    // Uses the same explanation text as the custom dialog, with permissionType
                    // filling both arguments.
                    builder.setMessage(String.format(activity.getString(R.string.settingsExplanation), permissionType, permissionType));
                    builder.setCancelable(false);
                    String string = activity.getString(R.string.go_to_settings_btn);
                    PermissionsClickListener settingsListener = new PermissionsClickListener(activity, permissionType);
                    builder.setPositiveButton(string, settingsListener);
                    String string1 = activity.getString(R.string.cancel);
                    DialogActionListener cancelListener = new DialogActionListener(0, callback);
                    builder.setNegativeButton(string1, cancelListener);
                    builder.create().show();
                } catch (Exception e1) {
                    // If the fallback also throws, no dialog appears and the callback is not
                    // called from here.
                    e1.printStackTrace();
                }
                e.printStackTrace();
            }
        } else if (report.areAllPermissionsGranted()) {
            callback.onGranted();
        } else {
            callback.onDenied();
        }
    }
}
