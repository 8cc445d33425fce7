/*
 * Background task that sends a mobile-money status check for a list of numbers over the connection
 * manager's socket, connecting first if needed. onPreExecute makes sure the shared progress dialog
 * is showing. doInBackground builds one framed packet with the user name, a digest of nonce, user
 * name and password, the nonce, and one field per number. It then patches the frame length into
 * the header and sends the packet.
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

public final class CheckMobileMoneyStatusTask extends AsyncTask {
    public final MoneyTransferActivity activity;
    public final String[] numbers;

    public CheckMobileMoneyStatusTask(MoneyTransferActivity moneyTransferActivity, String[] strArr) {
        this.activity = moneyTransferActivity;
        this.numbers = strArr;
    }

    @Override
    public final Object doInBackground(Object[] objArr) {
        if (!MoneyTransferActivity.connectionManager.isConnected()) {
            MoneyTransferActivity.connectionManager.connect();
        }
        if (MoneyTransferActivity.connectionManager.isConnected()) {
            if (this.numbers.length > 0) {
                Socket socket = MoneyTransferActivity.connectionManager.socket;
                // Order matters: index 0 is the server nonce, 1 the user name and 2 the password,
                // and the digest is computed over the whole array.
                String[] strArr = new String[]{com.bumptech.glide.AccountProtocol.serverNonce, ConnectionManager.userName, ConnectionManager.password};
                Logger2.info("sendCheckMobileMoneyStatusRequest:");
                ByteArray byteArray = new ByteArray(1500);
                byteArray.appendByte((byte) 1);
                byteArray.appendByte((byte) 14);
                // Two placeholder bytes at offsets 2 and 3, overwritten below once the full length
                // is known.
                byteArray.append(0).append(0);
                FrameEncoder.appendField(strArr[1], byteArray, 769);
                FrameEncoder.appendField(FrameEncoder.digest(strArr), byteArray, 770);
                FrameEncoder.appendField(strArr[0], byteArray, 1153);
                for (String frame : this.numbers) {
                    FrameEncoder.appendField(frame, byteArray, 1165);
                }
                // write the packet length into the header
                byte[] bytes = byteArray.arr;
                int i = byteArray.length;
                // The length is big-endian and counts the whole packet, header included; for
                // example 300 bytes gives 1 and 44.
                bytes[2] = (byte) (i >> 8 & 255);
                bytes[3] = (byte) (i & 255);
                com.bumptech.glide.AccountProtocol.send(socket, byteArray.getBytes());
            } else {
                // With no numbers nothing is sent, so the dialog opened in onPreExecute is closed
                // here.
                ConnectionManager.progressDialog.dismiss();
            }
        } else {
            ConnectionManager.progressDialog.dismiss();
            this.activity.handler.post(new androidx.activity.j_2(17, this));
        }
        return null;
    }

    @Override
    public final void onPreExecute() {
        // ConnectionManager.progressDialog must already be non-null here. A new dialog replaces it
        // only when the current one is not showing, and either way it is made cancelable.
        if (!ConnectionManager.progressDialog.isShowing()) {
            ConnectionManager.progressDialog.dismiss();
            MoneyTransferActivity moneyTransferActivity = this.activity;
            ConnectionManager.progressDialog = ProgressDialog.show(moneyTransferActivity, moneyTransferActivity.getString(R.string.getting_data), moneyTransferActivity.getString(R.string.please_wait));
        }
        ConnectionManager.progressDialog.setCancelable(true);
    }
}
