package androidx.constraintlayout.core.widgets.analyzer;

public final class q_2 {
    /** Undoes the switch's media encoding extension 121. Its wrapping is not known here (no encoder exists in the app), so it is refused; the stand-ins configure no media extension. */
    public static int l(byte[] data, int offset, int length) {
        throw new UnsupportedOperationException("media encoding extension 121");
    }
}
