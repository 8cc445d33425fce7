/*
 * Routes a checked-state change from a compound button to the call screen activity, with the kind
 * fixed at construction choosing the action. Kind 0 sends a mute start or stop command, kinds 1
 * and 2 forward the flag to the activity's own handlers, and any other kind sends a sound command
 * whose sense is inverted, so checked stops sound.
 */
package app.call.proximity;

import android.widget.CompoundButton;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;

public final class CallCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final CallFrameGUIActivity activity;

    public CallCheckedListener(CallFrameGUIActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // Kinds outside 0 to 2, including negatives, all fall to the default branch.
        switch (kind) {
            case 0: {
                final String s = "from_call";
                boolean checked = isChecked;
                if(checked){
                    activity.sendCallCommand(s,"start_mute");
                }else {
                    activity.sendCallCommand(s,"stop_mute");
                }
                break;
            }
            case 1: {
                activity.onSwitchChecked(isChecked);
                break;
            }
            case 2: {
                activity.onToggleChecked(isChecked);
                break;
            }
            default: {
                final String s2 = "from_call";
                boolean checked = isChecked;
                if(checked){
                    activity.sendCallCommand(s2,"stop_sound");
                }else{
                    activity.sendCallCommand(s2,"start_sound");
                }
            }
        }
    }
}
