package com.elvalio.itelmobiledialer.sms;

import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;

import app.data.CallDataStore;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.sabur.k69119.R;

import java.util.ArrayList;
import java.util.List;

import o5.SmsHistoryAdapter;

/** The SMS history (CallDataStore's sms_log, one row per number): open a conversation, write a new SMS, delete the selected. */
public class SmsHistoryActivity extends BaseActivity {
    public final List<String> selectedIds = new ArrayList<>();
    public CheckBox selectAllBox;
    public SmsHistoryAdapter adapter;
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) { reload(); }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sms_history);
        adapter = new SmsHistoryAdapter(this);
        ((ListView) findViewById(R.id.sms_list)).setAdapter(adapter);
        selectAllBox = findViewById(R.id.select_all);
        selectAllBox.setOnClickListener(v -> {
            selectedIds.clear();
            if (selectAllBox.isChecked())
                for (int i = 0; i < adapter.getCount(); i++) selectedIds.add(((Cursor) adapter.getItem(i)).getString(1));
            adapter.notifyDataSetChanged();
        });
        findViewById(R.id.delete_button).setOnClickListener(v -> {
            if (!selectedIds.isEmpty()) CallDataStore.getInstance(this).deleteSmsByNumbers(String.join(",", selectedIds));
            selectedIds.clear();
            selectAllBox.setChecked(false);
        });
        findViewById(R.id.new_sms).setOnClickListener(v -> startActivity(new Intent(this, NewSMSActivity.class)));
        getContentResolver().registerContentObserver(CallDataStore.smsLogUri, false, observer);
        reload();
    }

    void reload() { adapter.changeCursor(CallDataStore.getInstance(this).loadRecentSms(100)); }

    @Override
    protected void onDestroy() {
        getContentResolver().unregisterContentObserver(observer);
        adapter.changeCursor(null);
        super.onDestroy();
    }
}
