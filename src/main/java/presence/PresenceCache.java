/*
 * Indexes presence entries by id and by number for one context, with a load state starting at -1.
 */
package presence;

import android.content.Context;

import contact.PresenceEntry;

import java.util.HashMap;

public final class PresenceCache {
    public final Context context;
    public final HashMap<Long, PresenceEntry> byId = new HashMap<>();
    public final HashMap<String, PresenceEntry> byNumber = new HashMap<>();
    public int loadState = -1;

    public PresenceCache(Context context) {
        this.context = context;
    }
}
