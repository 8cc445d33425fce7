/*
 * AsyncTask whose mode, fixed by the constructor used, picks one of three server requests. Mode 0
 * logs in with the stored user name and password, mode 1 sends a country list request, and mode 2
 * connects and then starts a separate mode 0 task. Every mode connects first if needed. If the
 * connection still fails, it closes the shared progress dialog and posts a follow-up to the
 * activity's handler. Only mode 0 opens its own progress dialog in onPreExecute.
 */
package app.dialer;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.sabur.k69119.R;

import java.net.Socket;

import logging.Logger2;
import protocol.FrameEncoder;

public final class MoneyTransferRequestTask extends AsyncTask {
    /**
     * 0, 1 or 2; any value other than 0 and 1 follows the mode 2 paths.
     */
    public int mode;
    public final MoneyTransferActivity activity;

    public MoneyTransferRequestTask(MoneyTransferActivity moneyTransferActivity) {
        this(moneyTransferActivity, 0);
    }

    /**
     * The second argument is ignored; only its type selects mode 1, just as the AppHelpers
     * overload below selects mode 2.
     */
    public MoneyTransferRequestTask(MoneyTransferActivity moneyTransferActivity, Object obj) {
        this(moneyTransferActivity, 1);
    }

    public MoneyTransferRequestTask(MoneyTransferActivity moneyTransferActivity, int i) {
        this.mode = i;
        this.activity = moneyTransferActivity;
    }

    @Override
    public final void onPreExecute() {
        switch (this.mode) {
            case 0:
                super.onPreExecute();
                // Any dialog still showing is closed so only the new one stays on screen.
                if (ConnectionManager.progressDialog != null && ConnectionManager.progressDialog.isShowing()) {
                    ConnectionManager.progressDialog.dismiss();
                }
                ConnectionManager.progressDialog = ProgressDialog.show(this.activity, this.activity.getString(R.string.getting_data), this.activity.getString(R.string.please_wait));
                ConnectionManager.progressDialog.setCancelable(true);
                return;
            default:
                super.onPreExecute();
        }
    }

    public MoneyTransferRequestTask(MoneyTransferActivity moneyTransferActivity, android.support.v4.media.AppHelpers marker) {
        this(moneyTransferActivity, 2);
    }

    public final void runRequest() {
        switch (this.mode) {
            case 0:
                if (!MoneyTransferActivity.connectionManager.isConnected()) {
                    MoneyTransferActivity.connectionManager.connect();
                }
                if (MoneyTransferActivity.connectionManager.isConnected()) {
                    // Only sends; nothing is read back in this task.
                    com.bumptech.glide.AccountProtocol.sendLogin(MoneyTransferActivity.connectionManager.socket, ConnectionManager.userName, ConnectionManager.password);
                    return;
                }
                // ConnectionManager.progressDialog must already exist on this failure path.
                ConnectionManager.progressDialog.dismiss();
                this.activity.handler.post(new androidx.activity.j_2(18, this));
                return;
            case 1:
                if (!MoneyTransferActivity.connectionManager.isConnected()) {
                    MoneyTransferActivity.connectionManager.connect();
                }
                if (MoneyTransferActivity.connectionManager.isConnected()) {
                    Socket socket = MoneyTransferActivity.connectionManager.socket;
                    String userName = ConnectionManager.userName;
                    Logger2.info("sendCountryListRequest:");
                    ByteArray byteArray = new ByteArray();
                    byteArray.appendByte((byte) 1);
                    byteArray.appendByte((byte) 10);
                    // Header: bytes 1 and 10, then two length placeholders patched below.
                    byteArray.append(0).append(0);
                    FrameEncoder.appendField(userName, byteArray, 769);
                    // write the packet length into the header
                    byte[] bytes = byteArray.arr;
                    int i = byteArray.length;
                    // Same big-endian length patch as the status check; a 40-byte packet gives 0
                    // and 40.
                    bytes[2] = (byte) (i >> 8 & 255);
                    bytes[3] = (byte) (i & 255);
                    com.bumptech.glide.AccountProtocol.send(socket, byteArray.getBytes());
                    return;
                }
                ConnectionManager.progressDialog.dismiss();
                this.activity.handler.post(new androidx.activity.j_2(19, this));
                return;
            default:
                if (!MoneyTransferActivity.connectionManager.isConnected()) {
                    MoneyTransferActivity.connectionManager.connect();
                }
                if (MoneyTransferActivity.connectionManager.isConnected()) {
                    Logger2.info("sendDialerLoginRequest");
                    // Login itself runs as a new mode 0 task started from the handler, so it gets
                    // its own onPreExecute progress dialog.
                    this.activity.handler.post(() -> new MoneyTransferRequestTask(this.activity).execute(new Void[0]));
                    return;
                }
                ConnectionManager.progressDialog.dismiss();
                this.activity.handler.post(new androidx.activity.j_2(20, this));
        }
    }

    @Override
    public final Object doInBackground(Object[] objArr) {
        // Every mode does its network work through runRequest on the background thread, and the
        // result is always null.
        switch (this.mode) {
            case 0:
                runRequest();
                return null;
            case 1:
                runRequest();
                return null;
            default:
                runRequest();
                return null;
        }
    }
}
