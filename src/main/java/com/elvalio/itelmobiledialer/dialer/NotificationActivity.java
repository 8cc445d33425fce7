package com.elvalio.itelmobiledialer.dialer;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.sabur.k69119.R;

import app.call.proximity.OpenRootOnClick;
import app.data.CallDataStore;
import calllog.CallLogCursorAdapter;

/** The operator's notification messages (CallDataStore's messages marked as notification), newest first. */
public class NotificationActivity extends BaseActivity {
    public CallLogCursorAdapter adapter;
    public Cursor cursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notifications);
        cursor = CallDataStore.getInstance(this).dbHelper.getReadableDatabase()
                .query("messages", null, "notification = ?", new String[]{"1"}, null, null, "date desc");
        adapter = new CallLogCursorAdapter(this);
        adapter.changeCursor(cursor);
        ((ListView) findViewById(R.id.notification_list)).setAdapter(adapter);
        findViewById(R.id.open_root).setOnClickListener(new OpenRootOnClick(this));
    }

    @Override
    protected void onDestroy() {
        adapter.changeCursor(null);
        super.onDestroy();
    }
}
