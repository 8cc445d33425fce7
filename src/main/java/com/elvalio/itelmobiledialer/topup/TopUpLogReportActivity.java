package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import app.data.CallDataStore;
import app.dialer.TransactionLogAdapter;
import app.topup.ui.TopUpConnection;
import app.topup.ui.TopUpStatus;
import app.topup.ui.UiActionRunnable;
import com.bumptech.glide.AccountProtocol;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.sabur.k69119.R;
import protocol.PacketBuilder;

/** The top-up log: rows of topuplog, and a status check of the pending ones against the top-up server. */
public class TopUpLogReportActivity extends BaseActivity {
    public TopUpConnection connection;
    public TransactionLogAdapter adapter;
    public String[] pendingIds;
    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().endsWith("TOP_UP_COUNTRY_LIST")) {
                if (pendingIds != null) new Thread(TopUpLogReportActivity.this::sendStatusRequest).start();
                return;
            }
            TopUpConnection.progressDialog.dismiss();
            if (intent.getAction().endsWith("LOGIN_FAILED")) {
                Toast.makeText(TopUpLogReportActivity.this, R.string.login_failed, Toast.LENGTH_LONG).show();
                return;
            }
            CallDataStore store = CallDataStore.getInstance(TopUpLogReportActivity.this);
            for (Object o : connection.statusList) {
                TopUpStatus status = (TopUpStatus) o;
                ContentValues values = new ContentValues();
                values.put("status", Integer.parseInt(status.statusId));
                store.dbHelper.getWritableDatabase().update("topuplog", values, "topupid=?", new String[]{status.topUpId});
            }
            adapter.changeCursor(store.getTopupLogs());
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.topup_log);
        connection = TopUpConnection.getInstance(this);
        adapter = new TransactionLogAdapter(this, CallDataStore.getInstance(this).getTopupLogs(), 1);
        ((ListView) findViewById(R.id.topup_log_list)).setAdapter(adapter);
        IntentFilter filter = new IntentFilter("com.elvalio.itelmobiledialer.topup.TOP_UP_CHECK_STATUS");
        filter.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP_COUNTRY_LIST");
        filter.addAction("com.elvalio.itelmobiledialer.topup.LOGIN_FAILED");
        registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.topuplog, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.reload)
            return super.onOptionsItemSelected(item);
        checkStatus();
        return true;
    }

    public void checkStatus() {
        pendingIds = CallDataStore.getInstance(this).getTopupPendingIds();
        if (pendingIds == null || pendingIds.length == 0) {
            Toast.makeText(this, R.string.no_pending_item_in_list, Toast.LENGTH_SHORT).show();
            return;
        }
        TopUpConnection.progressDialog.dismiss();
        TopUpConnection.progressDialog = ProgressDialog.show(this, "", getString(R.string.please_wait));
        TopUpConnection.progressDialog.setCancelable(true);
        new Thread(() -> {
            connection.connect();
            if (!connection.isConnected()) {
                runOnUiThread(() -> {
                    TopUpConnection.progressDialog.dismiss();
                    Toast.makeText(this, R.string.not_connected_to_server, Toast.LENGTH_LONG).show();
                });
                return;
            }
            PacketBuilder login = new PacketBuilder(266);
            login.start();
            login.putString(769, TopUpConnection.userName);
            AccountProtocol.send(connection.socket, PacketBuilder.toBytes(login.buffer));
        }).start();
    }

    public void sendStatusRequest() {
        PacketBuilder packet = new PacketBuilder(270);
        packet.start();
        packet.putString(769, TopUpConnection.userName);
        packet.putString(770, AccountProtocol.md5Hex(connection.countryList.text + TopUpConnection.userName + TopUpConnection.secret));
        for (String id : pendingIds)
            packet.putString(784, id);
        AccountProtocol.send(connection.socket, PacketBuilder.toBytes(packet.buffer));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        new Thread(new UiActionRunnable(3, this)).start();
        super.onDestroy();
    }
}
