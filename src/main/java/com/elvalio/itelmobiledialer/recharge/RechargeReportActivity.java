package com.elvalio.itelmobiledialer.recharge;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.sabur.k69119.R;

import java.util.ArrayList;
import java.util.List;

import recharge.HistoryRequestTask;
import recharge.LoadingDialog;
import recharge.RechargeOptionsClickListener;
import recharge.RechargeRecord;
import recharge.RechargeReportListener;
import recharge.ReportRowViews;

/** Recharge history: HistoryRequestTask fills {@link #records} from the billing server; the button opens the recharge. */
public class RechargeReportActivity extends BaseActivity implements RechargeReportListener {
    public Handler handler;
    public BaseAdapter adapter;
    public final List<RechargeRecord> records = new ArrayList<>();
    public View emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recharge_report);
        handler = new Handler(Looper.getMainLooper());
        emptyView = findViewById(R.id.recharge_empty);
        adapter = new BaseAdapter() {
            public int getCount() { return records.size(); }
            public Object getItem(int i) { return records.get(i); }
            public long getItemId(int i) { return i; }
            public View getView(int i, View row, ViewGroup parent) {
                if (row == null) {
                    row = getLayoutInflater().inflate(R.layout.recharge_report_row, parent, false);
                    final ReportRowViews views = new ReportRowViews();
                    views.firstLabel = row.findViewById(R.id.recharge_date);
                    views.secondLabel = row.findViewById(R.id.recharge_amount);
                    row.setTag(views);
                }
                final ReportRowViews views = (ReportRowViews) row.getTag();
                final RechargeRecord record = records.get(i);
                views.firstLabel.setText(record.date);
                views.secondLabel.setText(record.amount);
                return row;
            }
        };
        ((ListView) findViewById(R.id.recharge_list)).setAdapter(adapter);
        findViewById(R.id.recharge_now).setOnClickListener(new RechargeOptionsClickListener(this));
        final HistoryRequestTask task = new HistoryRequestTask();
        task.activity = this;
        task.username = preferences.getString("username", "");
        task.password = preferences.getString("password", "");
        task.handler = handler;
        task.dialog = new LoadingDialog(this);
        task.dialog.setMessage(getString(R.string.recharge_loading));
        new Thread(task).start();
    }
}
