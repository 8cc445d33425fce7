/*
 * Queries the subscriber table in the background, and relies on BaseCursorLoader to cache and
 * close the cursor across the loader's lifecycle.
 */
package presence;

import android.content.Context;
import android.database.Cursor;

import app.data.CallDataStore;
import app.dialer.net.MultiHandler;

import loader.BaseCursorLoader;

/** Loads the subscriber table (number, presence state and note) for the presence cache. */
public final class PresenceLoader extends BaseCursorLoader {
    public final MultiHandler callbacks;
    public final int kind;

    public PresenceLoader(MultiHandler callbacks, Context context, int kind) {
        super(context);
        this.callbacks = callbacks;
        this.kind = kind;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = CallDataStore.getInstance(context).getSubscribers();
        // A null result is returned with no observer attached, so later subscriber changes won't
        // reload it.
        if (cursor != null) {
            registerObserver(cursor, CallDataStore.subscriberUri);
        }
        return cursor;
    }
}
