package colorstate;

/** Undoes the switch's media encoding extension 117. Its wrapping is not known here (no encoder exists in the app), so it is refused; the stand-ins configure no media extension. */
public final class ColorStateListUtils {
    public static int decode(byte[] data, int offset, int length) {
        throw new UnsupportedOperationException("media encoding extension 117");
    }
}
