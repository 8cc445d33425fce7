package x4;

import java.util.HashMap;
import java.util.Map;

/** Contact names and photo URIs by phone number, filled as numbers are looked up. */
public final class ContactCache {
    public static final Map<String, String> nameByNumber = new HashMap<>();
    public static final Map<String, String> photoByNumber = new HashMap<>();

    public static void clear() {
        nameByNumber.clear();
        photoByNumber.clear();
    }
}
