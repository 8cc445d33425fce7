/*
 * Reacts to a dialog button press on the dialer activity according to the kind given at
 * construction. Kind 0 and any kind outside 1 to 4 continue the flow, kind 1 opens the system
 * Wi-Fi settings, kind 2 finishes the activity, and kinds 3 and 4 open dialogs 14 and 13 with the
 * activity's current dialog argument.
 */
package app.call.proximity;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;

public final class DialerClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final ITelMobileDialerGUI activity;

    public DialerClickListener(ITelMobileDialerGUI activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int i) {
        switch (kind) {
            case 0: {
                final ITelMobileDialerGUI dialer = activity;
                dialer.continueAfterDialog();
                break;
            }
            case 1: {
                final ITelMobileDialerGUI dialer = activity;
                // Settings are launched first and wifiSettingsOpened is then raised on the
                // activity for its own later checks; which button was pressed (i) makes no
                // difference.
                dialer.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                dialer.wifiSettingsOpened = true;
                break;
            }
            case 2: {
                final ITelMobileDialerGUI dialer = activity;
                dialer.finish();
                break;
            }
            case 3: {
                final ITelMobileDialerGUI dialer = activity;
                dialer.openDialog(14,dialer.getDialogArgument());
                break;
            }
            case 4: {
                final ITelMobileDialerGUI dialer = activity;
                dialer.openDialog(13,dialer.getDialogArgument());
                break;
            }
            default: {
                final ITelMobileDialerGUI dialer = activity;
                dialer.continueAfterDialog();
            }
        }
    }
}
