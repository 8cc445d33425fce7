package audio;

/** Set while the call's audio must not reach the speaker. */
public final class PlaybackState {
    public static volatile boolean playbackDisabled;
}
