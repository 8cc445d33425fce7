package com.elvalio.itelmobiledialer.media;

import android.media.AudioManager;

/**
 * Plain stand-in for the native WebRTC echo canceller (no served package has one): it keeps the far-end
 * frames it is fed and does no cancelling.
 */
public final class WebRTCEchoCanceller {
    public long framesFed;

    public static WebRTCEchoCanceller create(AudioManager audioManager) { return new WebRTCEchoCanceller(); }

    public void feedPlayerDataPJ(short[] pcm, int frames) { framesFed += frames; }

    public void resetEchoCancellerPJ() { framesFed = 0; }
}
