/*
 * Shows one number's SMS conversation and lets the user reply with the same local broadcast that
 * NewSMSActivity uses. A plain Loader registers a ForceLoadContentObserver on
 * CallDataStore.smsLogUri when it starts, so any change to the store triggers a fresh query
 * through onForceLoad. Each result is swapped into the adapter, and the list scrolls to its last
 * row; a reset unregisters the observer and detaches the cursor.
 */
package com.elvalio.itelmobiledialer.sms;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.data.CallDataStore;
import calllog.CallLogCursorAdapter;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.sabur.k69119.R;

/** One number's SMS conversation (CallLogCursorAdapter mode 2), oldest first, with a reply box. */
public class ShowSMSDetailsActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    public int savedFirstVisible, savedTop;
    public ListView listView;
    public boolean allLoaded;
    public String number;
    public CallLogCursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sms_show_details);
        // This single number sets the title, selects the messages and is the reply's only
        // recipient.
        number = getIntent().getStringExtra("number");
        ((TextView) findViewById(R.id.pcl_number)).setText(number);
        listView = findViewById(R.id.sms_list);
        adapter = new CallLogCursorAdapter(this);
        listView.setAdapter(adapter);
        EditText input = findViewById(R.id.message_input);
        findViewById(R.id.send_button).setOnClickListener(v -> {
            // An empty reply is ignored; after sending, the box is cleared, and the list updates
            // only when the store reports a change.
            if (input.length() == 0) return;
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent")
                    .putExtra("sendsms", "").putExtra("to1", new String[] {number}).putExtra("compose", input.getText().toString()));
            input.setText("");
        });
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new Loader<Cursor>(this) {
            // The observer calls onContentChanged on the loader, which forces a new load while the
            // loader is started.
            final ForceLoadContentObserver observer = new ForceLoadContentObserver();

            @Override
            protected void onStartLoading() {
                getContext().getContentResolver().registerContentObserver(CallDataStore.smsLogUri, false, observer);
                forceLoad();
            }

            @Override
            protected void onForceLoad() { deliverResult(CallDataStore.getInstance(getContext()).getSmsByNumber(number)); }

            @Override
            protected void onReset() { getContext().getContentResolver().unregisterContentObserver(observer); }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        allLoaded = true;
        adapter.changeCursor(cursor);
        // Scrolls to the last row, the newest message in this conversation.
        listView.setSelection(adapter.getCount() - 1);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) { adapter.changeCursor(null); }
}
