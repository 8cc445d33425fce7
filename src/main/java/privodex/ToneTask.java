package privodex;

import com.elvalio.itelmobiledialer.util.DtmfHelper;

/** Mode 2 plays a keypad tone for a key press (150 ms); any other mode stops the tone. */
public final class ToneTask implements Runnable {
    private final int tone, mode;
    private final DtmfHelper helper;

    public ToneTask(int tone, int mode, DtmfHelper helper) {
        this.tone = tone;
        this.mode = mode;
        this.helper = helper;
    }

    @Override
    public void run() {
        if (helper == null) return;
        if (mode != 2) {
            helper.stopTone();
            return;
        }
        helper.startTone(tone);
        try {
            Thread.sleep(150);
        } catch (InterruptedException ignored) {
        }
        helper.stopTone();
    }
}
