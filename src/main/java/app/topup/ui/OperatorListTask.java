/*
 * Background task that sends one operator-list request for a chosen country. onPreExecute swaps
 * the shared progress dialog for a cancellable wait dialog. doInBackground connects if the socket
 * is unusable, then writes a type 267 packet holding the user name, a digest and the country code.
 * It returns null and reads no reply; when the connection or the write fails, it dismisses the
 * dialog and posts a not-connected toast.
 */
package app.topup.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.bumptech.glide.AccountProtocol;
import com.sabur.k69119.R;
import logging.Logger2;
import protocol.PacketBuilder;

import java.net.Socket;
import java.util.ArrayList;

public final class OperatorListTask extends AsyncTask {

    public final int countryIndex;
    public final CountrySelectedListener parent;

    public OperatorListTask(CountrySelectedListener sender, int index) {

        super();
        parent = sender;
        countryIndex = index;
    }


    @Override
    public Object doInBackground(Object[] arg0) {
        // At most one connect attempt is made; if it fails, the second check sends control to the
        // error branch.
        if (!(parent.activity.connection.isConnected())) {

            parent.activity.connection.connect();
        }
        if (parent.activity.connection.isConnected()) {

            Socket socket = parent.activity.connection.socket;
            // The digest key is countryList.text + userName + secret, so a country-list reply must
            // have arrived first; until then countryList is null.
            String loginKey = (String) parent.activity.connection.countryList.text + TopUpConnection.userName + TopUpConnection.secret;
            // countryIndex is a position in countryList.list, which TopUpReceiver sorts in place
            // to the spinner's order.
            int countryCode = ((CodeNamePair) ((ArrayList) parent.activity.connection.countryList.list).get(countryIndex)).code;
            Logger2.debug("sendTopupOperatorListRequest ");
            PacketBuilder operatorListPacket = new PacketBuilder(267);
            operatorListPacket.start();
            operatorListPacket.putString(769, TopUpConnection.userName);
            operatorListPacket.putString(770, AccountProtocol.md5Hex(loginKey));
            operatorListPacket.putInt(799, countryCode);
            try {
                socket.getOutputStream().write(PacketBuilder.toBytes(operatorListPacket.buffer));
            } catch (Exception ex) {
                ex.printStackTrace();
                Logger2.error("while writing socket closed!!");
                TopUpConnection.progressDialog.dismiss();
                // The toast is posted through the activity's handler instead of being shown from
                // this worker thread.
                parent.activity.handler.post(() -> android.widget.Toast.makeText(parent.activity, R.string.not_connected_to_server, android.widget.Toast.LENGTH_LONG).show());
            }
        } else {

            TopUpConnection.progressDialog.dismiss();
            parent.activity.handler.post(new Runnable() {
                public void run() {

                    android.widget.Toast.makeText(parent.activity, R.string.not_connected_to_server, android.widget.Toast.LENGTH_LONG).show();
                }

            });
        }

        return null;
    }

    @Override
    public void onPreExecute() {
        // The previous dialog is dismissed before the static field is replaced, so it is not left
        // showing.
        TopUpConnection.progressDialog.dismiss();
        TopUpConnection.progressDialog = ProgressDialog.show(parent.activity, "",parent.activity.getString(R.string.please_wait));
        TopUpConnection.progressDialog.setCancelable(true);
    }
}
