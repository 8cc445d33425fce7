package com.elvalio.itelmobiledialer.protocol.builder;

/** Undoes the switch's media encoding extension 115. Its wrapping is not known here (no encoder exists in the app), so it is refused; the stand-ins configure no media extension. */
public final class DialerSettings {
    public static int decode(byte[] data, int offset, int length) {
        throw new UnsupportedOperationException("media encoding extension 115");
    }
}
