package com.elvalio.itelmobiledialer.util;

import android.media.AudioManager;
import android.media.ToneGenerator;

/** The keypad's local tones (ToneGenerator index: 0-9, 10 '*', 11 '#') on the DTMF stream. */
public final class DtmfHelper {
    private ToneGenerator generator;

    public synchronized void startTone(int tone) {
        if (generator == null) generator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
        generator.startTone(tone);
    }

    public synchronized void stopTone() {
        if (generator != null) generator.stopTone();
    }

    public synchronized void release() {
        if (generator != null) generator.release();
        generator = null;
    }
}
