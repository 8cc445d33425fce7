/*
 * Handles dialog button clicks in one of three ways chosen by type, with target cast to match:
 * type 0 reports denial to a PermissionCallback and cancels the dialog, type 1 opens
 * SettingsActivity from the dialer screen, and any other type resets the settings language
 * spinner.
 */
package app.permission;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.activity.ComponentActivity;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.SettingsActivity;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final int type;
    public final Object target;

    public DialogActionListener(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface di, int i) {
        int type = this.type;
        Object target = this.target;
        switch (type) {
            case 0:
                ((PermissionCallback) target).onDenied();
                di.cancel();
                return;
            case 1:
                {
                    ComponentActivity activity = (ITelMobileDialerGUI) target;
                    boolean active = ITelMobileDialerGUI.isActive;
                    Intent intent = new Intent(activity, SettingsActivity.class);
                    intent.putExtra("started_from", "mobilediaelrGui");
                    // Request code 1 identifies this launch when its result returns to the dialer
                    // activity.
                    activity.startActivityForResult(intent, 1);
                    return;
                }
            default:
                {
                    SettingsActivity activity = (SettingsActivity) target;
                    // Restores the saved position, or the first item when none is stored.
                    activity.languageSpinner.setSelection(activity.preferences.getInt("language_iso_position", 0));
                    return;
                }
        }
    }
}
