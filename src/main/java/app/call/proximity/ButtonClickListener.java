/*
 * Serves as one click listener for two screens, picked by mode. Modes 0, 1 and 2, which
 * MenuAdapter sets on a row's title, icon and whole row, all open the tapped menu item's action
 * through MorePageActivity.openMenuAction. Any other mode treats owner as the in-call keypad: the
 * key position becomes a digit, which is sent as a send_dtmf command, logged, shown on the DTMF
 * display and played through a posted ToneTask.
 */
package app.call.proximity;

import android.view.View;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialer.MorePageActivity;
import com.elvalio.itelmobiledialer.util.ConnectionNotifier;
import com.elvalio.itelmobiledialer.util.DtmfHelper;
import logging.Logger2;
import privodex.ToneTask;

public final class ButtonClickListener implements View.OnClickListener {
    public final int mode;
    /**
     * Must be a MenuAdapter for modes 0 to 2 and a CallFrameGUIActivity for any other mode, or the
     * cast in onClick throws ClassCastException.
     */
    public final Object owner;
    public final int position;

    public ButtonClickListener(int position, int mode, Object owner) {
        this.mode = mode;
        this.owner = owner;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        int position = this.position;
        Object obj = this.owner;
        String str = null;
        switch(this.mode) {
            case 0:
                // The position was fixed when the adapter bound the row, and the list entry must
                // be a MenuItem2.
                MenuAdapter ma = (MenuAdapter) obj;
                MorePageActivity.openMenuAction(ma.activity, ((MenuItem2) ma.items.get(position)).action);
                return;
            case 1:
                MenuAdapter ma2 = (MenuAdapter) obj;
                MorePageActivity.openMenuAction(ma2.activity, ((MenuItem2) ma2.items.get(position)).action);
                return;
            case 2:
                MenuAdapter ma3 = (MenuAdapter) obj;
                MorePageActivity.openMenuAction(ma3.activity, ((MenuItem2) ma3.items.get(position)).action);
                return;
            default:
                CallFrameGUIActivity m = (CallFrameGUIActivity) obj;
                // Keypad positions 10, 11 and 12 are *, 0 and #; position becomes the tone index.
                if (position <= 9) {
                    str = Integer.toString(position);
                } else if (position == 10) {
                    position = 10;
                    str = "*";
                } else if (position == 11) {
                    position = 0;
                    str = "0";
                } else if (position == 12) {
                    position = 11;
                    str = "#";
                } else {
                    // Any position above 12 sends an empty digit string and plays tone index 0.
                    position = 0;
                    str = "";
                }
                m.sendCallCommand("send_dtmf", str);
                Logger2.log("digit:  %s", str);
                m.dtmfDisplay.addDigit(str);
                DtmfHelper helper = m.dtmfHelper;
                // Example: position 12 sends "#" and posts tone index 11.
                ConnectionNotifier.post(new ToneTask(position, 2, helper));
        }
    }
}
