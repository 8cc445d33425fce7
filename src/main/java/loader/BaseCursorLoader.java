/*
 * Caches one cursor across the loader's lifecycle. Subclasses query in loadInBackground and call
 * registerObserver so a change at the Uri triggers a reload. deliverResult swaps in each new
 * cursor and closes the previous one, and reset closes whatever is cached.
 */
package loader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.loader.content.AsyncTaskLoader;

/** A cursor loader over any query: loadInBackground gives the cursor, registerObserver makes a change at the Uri reload it. */
public abstract class BaseCursorLoader extends AsyncTaskLoader<Cursor> {
    public final Context context;
    public final ForceLoadContentObserver observer = new ForceLoadContentObserver();
    public Cursor cursor;

    public BaseCursorLoader(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public abstract Cursor loadInBackground();

    public void registerObserver(Cursor cursor, Uri uri) {
        cursor.registerContentObserver(observer);
        cursor.setNotificationUri(context.getContentResolver(), uri);
    }

    @Override
    public void deliverResult(Cursor data) {
        // After reset nobody reads the result, so an arriving cursor is closed here instead.
        if (isReset()) {
            if (data != null) {
                data.close();
            }
            return;
        }
        Cursor old = cursor;
        cursor = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        // The old cursor is closed only after the new one is delivered, and never when
        // onStartLoading redelivers the same cursor.
        if (old != null && old != data && !old.isClosed()) {
            old.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (cursor != null) {
            deliverResult(cursor);
        }
        // A fresh load runs when nothing is cached or the observer flagged a change while stopped.
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }
}
