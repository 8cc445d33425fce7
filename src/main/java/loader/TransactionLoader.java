/*
 * Queries the mobile-money log for kind 2, or the top-up log otherwise, on the loader's background
 * thread. It watches the matching Uri so a change there reloads the data.
 */
package loader;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.AsyncTaskLoader;

import app.data.CallDataStore;

/** Loads the transaction log: kind 2 the mobile-money log, any other kind the top-up log; reloads when its table changes. */
public final class TransactionLoader extends AsyncTaskLoader<Cursor> {
    public final Object owner;
    public final int kind;
    final ForceLoadContentObserver observer = new ForceLoadContentObserver();

    public TransactionLoader(Object owner, Context context, int kind) {
        super(context);
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public Cursor loadInBackground() {
        CallDataStore store = CallDataStore.getInstance(getContext());
        Cursor cursor = kind == 2 ? store.getMobileMoneyLogs() : store.getTopupLogs();
        if (cursor != null) {
            // getCount forces the query to run here, off the main thread, before the cursor is
            // delivered.
            cursor.getCount();
            cursor.registerContentObserver(observer);
            cursor.setNotificationUri(getContext().getContentResolver(), kind == 2 ? CallDataStore.mobileMoneyLogUri : CallDataStore.topupLogUri);
        }
        return cursor;
    }

    @Override
    protected void onStartLoading() {
        // No cursor is cached, so every start runs a new query.
        forceLoad();
    }
}
