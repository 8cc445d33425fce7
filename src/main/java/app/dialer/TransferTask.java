/*
 * Runs one network step of the money-transfer flow off the main thread for a
 * MoneyTransferFragment, choosing the step by mode. onPreExecute manages the progress dialog kept
 * in the static ConnectionManager.progressDialog. doInBackground runs performRequest against
 * MoneyTransferActivity.connectionManager's socket, and onPostExecute passes the resulting status
 * to handleResult. performRequest returns "NOT_CONNECTED" when no connection is available and null
 * otherwise; only that status brings up the connection-closed alert. Mode 2 also copies the form's
 * values into the activity's shared transferRequest before sending a quote request.
 */
package app.dialer;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.sabur.k69119.R;
import logging.Logger2;
import protocol.FrameEncoder;

import java.net.Socket;

// mode 0: login, mode 1: service type request, mode 2: transfer request
public final class TransferTask extends AsyncTask {
    /**
     * Read by every callback to choose its branch; it is fixed by whichever constructor was used.
     */
    public int mode;
    public final MoneyTransferFragment fragment;

    /**
     * The one-argument form gives mode 0.
     */
    public TransferTask(MoneyTransferFragment fragment) {
        this(fragment, 0);
    }

    public TransferTask(MoneyTransferFragment fragment, int mode) {
        super();
        this.mode = mode;
        this.fragment = fragment;
    }

    // the parameter type only selects mode 2
    public TransferTask(MoneyTransferFragment fragment, android.support.v4.media.AppHelpers parent) {
        this(fragment, 2);
    }

    // the parameter type only selects mode 1
    public TransferTask(MoneyTransferFragment fragment, Object tag) {
        this(fragment, 1);
    }

    /**
     * Called from doInBackground on AsyncTask's worker thread. Its return value is the status that
     * handleResult receives.
     */
    public final String performRequest() {
        String status = null;
        switch (mode) {
            case 0: {
                // Login always tries connect first. connecting is raised before the login is sent,
                // so a later mode-2 task keeps the current progress dialog.
                MoneyTransferActivity.connectionManager.connect();
                if (!MoneyTransferActivity.connectionManager.isConnected()) {
                    status = "NOT_CONNECTED";
                } else {
                    MoneyTransferFragment.connecting = true;
                    com.bumptech.glide.AccountProtocol.sendLogin(MoneyTransferActivity.connectionManager.socket,
                            ConnectionManager.userName,
                            ConnectionManager.password);
                }
                return status;
            }
            case 1: {
                // Connects only when not already connected, then checks again. If the connection
                // still fails, the shared dialog is dismissed and NOT_CONNECTED is returned.
                if (!MoneyTransferActivity.connectionManager.isConnected()) {
                    Logger2.info("not connected");
                    MoneyTransferActivity.connectionManager.connect();
                }
                if (MoneyTransferActivity.connectionManager.isConnected()) {
                    int serviceId = this.fragment.selectedServiceId;
                    // A service id of 0 or below sends nothing and returns null.
                    if (serviceId > 0) {
                        Logger2.info("requesting.. %s", serviceId);
                        Socket socket = MoneyTransferActivity.connectionManager.socket;
                        String[] credentials = new String[3];
                        String userName = ConnectionManager.userName;
                        String password = ConnectionManager.password;
                        String serviceIdText = android.support.v4.media.AppHelpers.append(new StringBuilder(),
                                this.fragment.selectedServiceId, "");
                        Logger2.info("sendServiceTypeRequest:");
                        // credentials holds the server nonce, the user name and the password, in
                        // that order. FrameEncoder.digest receives all three and its result goes
                        // in field 770, while the nonce itself goes in field 1153; the password is
                        // not appended as its own field.
                        String credentialPrefix = credentials[0] = com.bumptech.glide.AccountProtocol.serverNonce;
                        credentials[1] = userName;
                        credentials[2] = password;
                        // The frame is two leading bytes, two length bytes, then four fields
                        // appended by FrameEncoder.
                        ByteArray array = new ByteArray();
                        array.appendByte(4);
                        array.appendByte(132);
                        // two length bytes, filled in once the frame is complete
                        array.append(0).append(0);
                        FrameEncoder.appendField(userName, array, 769);
                        FrameEncoder.appendField(FrameEncoder.digest(credentials), array, 770);
                        FrameEncoder.appendField(credentialPrefix, array, 1153);
                        FrameEncoder.appendField(serviceIdText, array, 799);
                        byte[] bytes = array.arr;
                        int length = array.length;
                        // The length counts the whole frame including the first four bytes and is
                        // written big-endian into bytes 2 and 3; for example, a 300-byte frame
                        // stores 0x01 then 0x2C. This can be done after appending because the
                        // placeholders already sit at those indices.
                        bytes[2] = (byte) (length >> 8 & 0xff);
                        bytes[3] = (byte) (length & 0xff);
                        com.bumptech.glide.AccountProtocol.send(socket, array.getBytes());
                    }
                } else {
                    ConnectionManager.progressDialog.dismiss();
                    status = "NOT_CONNECTED";
                }
                return status;
            }
            default: {
                // Unlike mode 1, no connect attempt is made here; a missing connection is reported
                // as NOT_CONNECTED at once.
                if (!MoneyTransferActivity.connectionManager.isConnected()) {
                    status = "NOT_CONNECTED";
                } else {
                    boolean connected = MoneyTransferActivity.connectionManager.isConnected();
                    if (connected) {
                        MoneyTransferData info;
                        // Both shared records on the activity are blanked first. transferRequest
                        // is refilled from the form only when both spinners have a selection;
                        // otherwise it stays empty.
                        if ((info = MoneyTransferActivity.amountResponse) != null) {
                            info.code = "";
                            info.text = "";
                            info.detail = "";
                            info.amount = "";
                            info.notificationNumber = "";
                        }
                        if ((info = MoneyTransferActivity.transferRequest) != null) {
                            info.code = "";
                            info.text = "";
                            info.detail = "";
                            info.number = "";
                            info.amount = "";
                            info.notificationNumber = "";
                            if (this.fragment.transactionTypeSpinner.getSelectedItem() != null
                                    && this.fragment.accountTypeSpinner.getSelectedItem() != null) {
                                // code gets the service id as text, detail the account type and
                                // text the transaction type. amount comes from the field, while
                                // number and notificationNumber come from the fragment's stored
                                // strings.
                                MoneyTransferActivity.transferRequest.code = android.support.v4.media.AppHelpers.append(
                                        new StringBuilder(), this.fragment.selectedServiceId, "");
                                MoneyTransferActivity.transferRequest.detail = this.fragment.accountTypeSpinner.getSelectedItem().toString();
                                MoneyTransferActivity.transferRequest.text = this.fragment.transactionTypeSpinner.getSelectedItem().toString();
                                MoneyTransferActivity.transferRequest.amount = this.fragment.amountField.getText().toString();
                                MoneyTransferActivity.transferRequest.number = this.fragment.accountNumber;
                                MoneyTransferActivity.transferRequest.notificationNumber = this.fragment.notificationNumber;
                            }
                        }
                        // The same selection check guards the send: if either spinner has no
                        // selection, no quote request goes out and the status stays null.
                        if (this.fragment.transactionTypeSpinner.getSelectedItem() != null
                                && this.fragment.accountTypeSpinner.getSelectedItem() != null) {
                            Logger2.info("Password:  %s", "****");
                            // A null notificationNumber is sent as an empty string.
                            if (this.fragment.notificationNumber != null) {
                                com.bumptech.glide.AccountProtocol.sendQuoteRequest(MoneyTransferActivity.connectionManager.socket,
                                        ConnectionManager.userName,
                                        ConnectionManager.password,
                                        android.support.v4.media.AppHelpers.append(new StringBuilder(), this.fragment.selectedServiceId, ""),
                                        this.fragment.transactionTypeSpinner.getSelectedItem().toString(),
                                        this.fragment.accountTypeSpinner.getSelectedItem().toString(),
                                        this.fragment.amountField.getText().toString(),
                                        this.fragment.notificationNumber);
                            } else {
                                com.bumptech.glide.AccountProtocol.sendQuoteRequest(MoneyTransferActivity.connectionManager.socket,
                                        ConnectionManager.userName,
                                        ConnectionManager.password,
                                        android.support.v4.media.AppHelpers.append(new StringBuilder(), this.fragment.selectedServiceId, ""),
                                        this.fragment.transactionTypeSpinner.getSelectedItem().toString(),
                                        this.fragment.accountTypeSpinner.getSelectedItem().toString(),
                                        this.fragment.amountField.getText().toString(),
                                        "");
                            }
                        }
                    } else {
                        ConnectionManager.progressDialog.dismiss();
                        this.fragment.handler.post(new androidx.activity.j_2(23, this));
                    }
                }
                return status;
            }
        }
    }

    /**
     * All three modes behave the same way: only NOT_CONNECTED dismisses a showing dialog and shows
     * the connection-closed alert, and a null status does nothing. Mode 1 tests for null
     * explicitly, while the others call equals on the constant, which also handles null.
     */
    public final void handleResult(String result) {
        switch (mode) {
            case 0: {
                super.onPostExecute(result);
                if ("NOT_CONNECTED".equals(result)) {
                    if (ConnectionManager.progressDialog != null && ConnectionManager.progressDialog.isShowing()) {
                        ConnectionManager.progressDialog.dismiss();
                    }
                    MoneyTransferFragment.showMessage(fragment, fragment.getString(R.string.connection_closed_alert));
                }
                break;
            }
            case 1: {
                super.onPostExecute(result);
                if (result != null && result.equals("NOT_CONNECTED")) {
                    if (ConnectionManager.progressDialog != null && ConnectionManager.progressDialog.isShowing()) {
                        ConnectionManager.progressDialog.dismiss();
                    }
                    MoneyTransferFragment.showMessage(fragment, fragment.getString(R.string.connection_closed_alert));
                }
                break;
            }
            default: {
                super.onPostExecute(result);
                if ("NOT_CONNECTED".equals(result)) {
                    if (ConnectionManager.progressDialog != null && ConnectionManager.progressDialog.isShowing()) {
                        ConnectionManager.progressDialog.dismiss();
                    }
                    MoneyTransferFragment.showMessage(fragment, fragment.getString(R.string.connection_closed_alert));
                }
            }
        }
    }

    /**
     * Runs on the main thread before doInBackground. Modes 0 and 1 replace any showing shared
     * dialog with a new cancelable one, and mode 1 also marks the fragment as loading.
     */
    @Override
    public final void onPreExecute() {
        switch (mode) {
            case 0: {
                super.onPreExecute();
                if (ConnectionManager.progressDialog != null && ConnectionManager.progressDialog.isShowing()) {
                    ConnectionManager.progressDialog.dismiss();
                }
                MoneyTransferFragment owner = this.fragment;
                ConnectionManager.progressDialog = ProgressDialog.show(owner.getActivity(),
                        owner.getString(R.string.getting_data), owner.getString(R.string.please_wait));
                ConnectionManager.progressDialog.setCancelable(true);
                break;
            }
            case 1: {
                super.onPreExecute();
                if (ConnectionManager.progressDialog != null && ConnectionManager.progressDialog.isShowing()) {
                    ConnectionManager.progressDialog.dismiss();
                }
                MoneyTransferFragment owner = this.fragment;
                ProgressDialog dialog = ProgressDialog.show(owner.getActivity(),
                        owner.getString(R.string.getting_data), owner.getString(R.string.please_wait));
                ConnectionManager.progressDialog = dialog;
                dialog.setCancelable(true);
                owner.loading = true;
                break;
            }
            default: {
                super.onPreExecute();
                // In mode 2, while connecting is set, the existing dialog is kept and no new one
                // is created; otherwise the dialog is replaced as in the other modes.
                if (ConnectionManager.progressDialog != null
                        && ConnectionManager.progressDialog.isShowing()
                        && !MoneyTransferFragment.connecting) {
                    ConnectionManager.progressDialog.dismiss();
                }
                // The three spinner positions are then saved on the activity; the populate methods
                // read them back when the form is reopened from the confirm screen.
                MoneyTransferFragment owner = this.fragment;
                if (!MoneyTransferFragment.connecting) {
                    ProgressDialog dialog = ProgressDialog.show(owner.getActivity(),
                            owner.getString(R.string.getting_data), owner.getString(R.string.please_wait));
                    ConnectionManager.progressDialog = dialog;
                    dialog.setCancelable(true);
                }
                ((MoneyTransferActivity) this.fragment.getActivity()).selectedCountryPosition = this.fragment.countrySpinner.getSelectedItemPosition();
                ((MoneyTransferActivity) this.fragment.getActivity()).selectedTransactionTypePosition = this.fragment.transactionTypeSpinner.getSelectedItemPosition();
                ((MoneyTransferActivity) this.fragment.getActivity()).selectedAccountTypePosition = this.fragment.accountTypeSpinner.getSelectedItemPosition();
                break;
            }
        }
    }

    @Override
    public final Object doInBackground(Object[] os) {
        // The Void arguments are unused; all the work happens in performRequest.
        Void[] args = (Void[]) os;
        return performRequest();
    }

    @Override
    public final void onPostExecute(Object mergedResponse) {
        // The cast holds because doInBackground only ever returns performRequest's String,
        // possibly null.
        handleResult((String) mergedResponse);
    }
}
