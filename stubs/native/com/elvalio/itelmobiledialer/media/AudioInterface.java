package com.elvalio.itelmobiledialer.media;

/**
 * Plain stand-in for the G.729 decoder (no served package decodes G.729): each 10-byte frame gives 80
 * samples of silence.
 */
public final class AudioInterface {
    public static AudioInterface create() { return new AudioInterface(); }

    public void decode(byte[] src, int off, int len, short[] pcm, int frame) { java.util.Arrays.fill(pcm, 0, 80, (short) 0); }
}
