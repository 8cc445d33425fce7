package androidx.lifecycle;

import java.util.HashMap;

/** The app's phone-contact index: digits-only number to display name (BackgroundTask fills it). */
public final class ContactIndex extends HashMap<String, String> {
    public ContactIndex(int capacity) { super(capacity); }

    public void add(String number, String name) { put(number, name); }
}
