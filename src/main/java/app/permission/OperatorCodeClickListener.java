/*
 * Click handler whose three constructor objects are read according to type. Type 0 cancels a
 * permission dialog and calls openNotificationSettings or openAppSettings; any other type saves an
 * entered operator code and calls proceed on the activity.
 */
package app.permission;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.elvalio.itelmobiledialer.dialer.RootActivity;

public final class OperatorCodeClickListener implements View.OnClickListener {
    public final int type;
    public final Object first;
    public final Object second;
    public final Object third;

    public OperatorCodeClickListener(Object first, Object second, Object third, int type) {
        this.type = type;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void onClick(View view) {
        int type = this.type;
        Object third = this.third;
        Object second = this.second;
        Object first = this.first;
        switch (type) {
            case 0:
                {
                    // For type 0 the objects must be the dialog, the permission type string and a
                    // context, in that order, or the casts fail.
                    Dialog dialog = (AlertDialog) first;
                    String permissionType = (String) second;
                    Context context = (Context) third;
                    dialog.cancel();
                    // Only the exact string "NOTIFICATION" takes this branch; every other value
                    // goes to openAppSettings.
                    if (permissionType.equals("NOTIFICATION")) {
                        PermissionRequester.openNotificationSettings(context);
                    } else {
                        PermissionRequester.openAppSettings(context);
                    }
                    return;
                }
            default:
                {
                    RootActivity activity = (RootActivity) first;
                    EditText text = (EditText) second;
                    DialogInterface di = (DialogInterface) third;
                    // Blank or whitespace-only input keeps the dialog open and shows a long toast.
                    // The saved value is the text as typed, not trimmed.
                    if (text.getText().toString().trim().length() > 0) {
                        di.dismiss();
                        String code = text.getText().toString();
                        // commit writes synchronously, so the code is stored before proceed runs.
                        activity.preferences.edit().putString("op_code", code).commit();
                        activity.proceed();
                    } else {
                        Toast.makeText(activity, "Please enter operator code first.", 1).show();
                    }
                    return;
                }
        }
    }
}
