package androidx.lifecycle;

import java.util.HashMap;

/** The app's phone-contact index: digits-only number to display name (BackgroundTask fills it). */
public final class n0_2 extends HashMap<String, String> {
    public n0_2(int capacity) { super(capacity); }

    public void a(String number, String name) { put(number, name); }
}
