/*
 * Turns a seek bar position into a gain value stored on the shared STUN info object, then asks the
 * call screen to refresh the bar and show the value. Kind 0 writes terVoiceGain and every other
 * kind writes orgVoiceGain, while touch start and stop are ignored.
 */
package app.call.proximity;

import android.widget.SeekBar;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.signalling.StunProvider;

public final class CallSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final int kind;
    public final CallFrameGUIActivity activity;

    public CallSeekBarListener(CallFrameGUIActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
        // Progress is shifted by one so the lowest position maps to gain 1: progress 0 stores 1,
        // and progress 9 stores 10.
        int gain = i + 1;
        switch (kind) {
            case 0: {
                StunProvider.getStunInfo2().terVoiceGain = gain;
                CallFrameGUIActivity.refreshSeekBar(activity,seekBar);
                CallFrameGUIActivity.showSeekBarValue(activity,seekBar,gain);
                break;
            }
            default: {
                StunProvider.getStunInfo2().orgVoiceGain = gain;
                CallFrameGUIActivity.refreshSeekBar(activity,seekBar);
                CallFrameGUIActivity.showSeekBarValue(activity,seekBar,gain);
                break;
            }
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
