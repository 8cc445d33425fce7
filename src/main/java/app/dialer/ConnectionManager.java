/*
 * Keeps one process-wide TCP connection to the static host and port, and turns response packets
 * into public fields plus broadcast intents. getInstance lazily creates the shared instance and
 * its progress dialog, and rebinds the context on every call. connect clears the two nonces kept
 * on AccountProtocol, opens the socket and starts a ReaderThread that is handed this manager.
 * handleResponse switches on the message type, walks tag/length/value fields into one of the
 * result fields, then broadcasts an action naming the kind of response. Some login statuses resend
 * the login instead of broadcasting, and an unhandled type marks the manager not connected and
 * closes the socket.
 */
package app.dialer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import com.bumptech.glide.AccountProtocol;

import logging.Logger2;

import protocol.PacketBuilder;

import reader.ReaderThread;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

public final class ConnectionManager {
    /**
     * userName and password are sent again by AccountProtocol.sendLogin whenever a login response
     * carries status 6 or 0.
     */
    public static String userName = "";
    public static String password = "";
    public static ConnectionManager instance = null;
    public static String host = "";
    public static int port = 0;
    /**
     * Built once, in the first getInstance call; it is dismissed for type 514 and for unhandled
     * types.
     */
    public static ProgressDialog progressDialog = null;
    public Socket socket;
    public Context context;
    public boolean connected;
    /**
     * The result fields below hold the last parsed response of each kind. Each is replaced before
     * its broadcast, except countryList, which type 522 appends to, so receivers read results from
     * the instance after the broadcast arrives.
     */
    public ArrayList countryList = null;
    public ItemBuffer bankList = null;
    public MoneyTransferData balanceInfo = null;
    public LogEntryStrings transferInfo = null;
    public ArrayList statusList = null;

    /**
     * The instance, flags and dialog are created only on the first call, so the dialog keeps the
     * first caller's context. The context field is overwritten on every call, so broadcasts go
     * through the most recent caller's context.
     */
    public static ConnectionManager getInstance(Context context) {
        if (instance == null) {
            ConnectionManager manager = new ConnectionManager();
            manager.socket = null;
            manager.context = null;
            manager.connected = true;
            instance = manager;
            progressDialog = new ProgressDialog(context);
        }

        instance.context = context;
        return instance;
    }

    /**
     * The connected flag is left unchanged. If socket is already null, close throws, and that
     * exception is caught and logged as "Connection not Closed".
     */
    public final void disconnect() {
        Logger2.info("Clossing Connection "+host+" on "+port+"...");
        try {
            socket.close();
            socket = null;
            Logger2.info("Connection Closed");
        } catch (Exception e) {
            Logger2.info("Connection not Closed");
            e.printStackTrace();
        }
    }

    /**
     * If the Socket constructor throws, the socket field keeps its old value, connected stays as
     * it was, and no reader thread starts.
     */
    public final void connect() {
        Logger2.info("Connecting to " + host + " on " + port + "...");
        try {
            // Nonces from an earlier session are cleared. Login responses refill serverNonce from
            // tag 1153, and amount responses refill quoteNonce.
            AccountProtocol.serverNonce = "";
            AccountProtocol.quoteNonce = "";
            System.setProperty("http.keepAlive", "false");
            socket = new Socket(host, port);
            // connected is set before the reader thread is started with this manager.
            connected = true;
            (new ReaderThread(1, this)).start();
            Logger2.info("Connected");
        } catch (IOException e) {
            Logger2.info("Not Connected");
            e.printStackTrace();
        }
    }

    public final boolean isConnected() {
        // The checks run left to right and stop at the first false one, so a null socket returns
        // false before any socket method is called. A true result needs the socket open and both
        // directions still usable.
        return instance != null && socket != null && !socket.isClosed() && socket.isConnected() && !socket.isInputShutdown() && !socket.isOutputShutdown();
    }

    // Parses a response packet: a type at offset 0, the total length at offset 2,
    // then tag/length/value fields starting at offset 4.
    public final void handleResponse(byte[] data) {
        int messageType = AccountProtocol.readShort(data, 0);
        Intent intent = new Intent();
        Logger2.debug("Message Type:  %s", Integer.toHexString(messageType));
        int offset;
        int length;
        int fieldLength;
        switch (messageType) {
            // No fields are parsed for this type; it falls through to the shared broadcast at the
            // end.
            case 514:
                progressDialog.dismiss();
                intent.setAction("login_failed_action");
                break;
            case 1155:
                Logger2.info("processDialerLoginResponse");
                offset = 0;
                // The length is capped at what actually arrived. For example, a header claiming
                // 200 on a 120-byte array gives 120, so the field walk cannot read past the array.
                length = Math.min(AccountProtocol.readShort(data, 2), data.length);
                offset += 4;
                String status = null;

                // Each field needs 4 header bytes, and the check below stops when a value would
                // run past length. For example, with length 20, a field header at 16 moves offset
                // to 20, so any fieldLength above 0 breaks the loop.
                while (offset + 4 <= length) {
                    int tag = AccountProtocol.readShort(data, offset);
                    fieldLength = AccountProtocol.readShort(data, offset + 2);
                    offset += 4;
                    if (fieldLength < 0 || fieldLength > length - offset) {
                        break;
                    }
                    if (tag == 1153) {
                        AccountProtocol.serverNonce = new String(AccountProtocol.copyRange(data, offset, fieldLength));
                        Logger2.debug("login response nonce :  %s", AccountProtocol.serverNonce);
                    } else if (tag == 1103) {
                        status = new String(AccountProtocol.copyRange(data, offset, fieldLength));
                        Logger2.debug("response status :  %s", status);
                    }

                    // Tags other than 1153 and 1103 are skipped by their length.
                    offset += fieldLength;
                }
                // Status 6 either resends the login and returns without a broadcast, or, when a
                // log reload is pending, parses countries from the whole packet and breaks to the
                // shared login-success broadcast.
                if ("6".equals(status)) {
                    if (!MoneyTransferLogFragment.pendingReload) {
                        Logger2.info("6-if");
                        AccountProtocol.sendLogin(socket, userName, password);
                        return;
                    }
                    Logger2.info("6-else");
                    countryList = AccountProtocol.parseCountries(data);
                    intent.setAction("login_success_action");
                } else if ("0".equals(status)) {
                    AccountProtocol.serverNonce = "";
                    AccountProtocol.quoteNonce = "";
                    AccountProtocol.sendLogin(socket, userName, password);
                    Logger2.info("0");
                    return;
                } else if ("1".equals(status)) {
                    if (!MoneyTransferLogFragment.pendingReload && !MoneyTransferFragment.connecting) {
                        countryList = AccountProtocol.parseCountries(data);
                        intent.setAction("counrty_list_action");
                        context.getApplicationContext().sendBroadcast(intent);
                        Logger2.info("1-if");
                        return;
                    }
                    if (!MoneyTransferLogFragment.pendingReload && MoneyTransferFragment.connecting) {
                        intent.setAction("retry_amount_request_action");
                        context.getApplicationContext().sendBroadcast(intent);
                        Logger2.info("1-else if");
                        return;
                    }
                    countryList = AccountProtocol.parseCountries(data);
                    intent.setAction("login_success_action");
                    context.getApplicationContext().sendBroadcast(intent);
                    Logger2.info("1-else");
                    return;
                } else {
                    return;
                }
                // Only the status-6 pending-reload branch reaches this break.
                break;
            case 526:
                Logger2.info("processCheckTransactionStatusResponse");
                // This local list shadows the field and is stored there only after the whole
                // packet is walked.
                ArrayList statusList = new ArrayList<>();
                // This first entry is used only if 791 or 795 arrive before any 1165. It is never
                // listed unless a 795 follows.
                LogEntryStrings logEntryStrings = new LogEntryStrings();
                int total = Math.min(AccountProtocol.readShort(data, 2), data.length);

                int entryLength;
                // The body advances i past the 4-byte header, and the loop step then adds
                // entryLength to reach the next field.
                for(int i = 4; i + 4 <= total; i += entryLength) {
                    int key = AccountProtocol.readShort(data, i);
                    entryLength = AccountProtocol.readShort(data, i + 2);
                    i += 4;
                    if (entryLength < 0 || entryLength > total - i) {
                        break;
                    }
                    // A 1165 starts a new record, and the record joins the list only when a 795
                    // arrives. For example, 1165 "A", 791, 795, 1165 "B", 791 lists only A. A
                    // second 795 for one record adds that same object twice.
                    if (key == 1165) {
                        logEntryStrings = new LogEntryStrings();
                        logEntryStrings.primary = new String(AccountProtocol.copyRange(data, i, entryLength));
                        Logger2.info("Top up ID :  %s", logEntryStrings.primary);
                    } else if (key == 791) {
                        logEntryStrings.secondary = new String(AccountProtocol.copyRange(data, i, entryLength));
                        Logger2.info("Status id :  %s", logEntryStrings.secondary);
                    } else if (key == 795) {
                        logEntryStrings.tertiary = new String(AccountProtocol.copyRange(data, i, entryLength));
                        Logger2.info("Status Message :  %s", logEntryStrings.tertiary);
                        statusList.add(logEntryStrings);
                    }
                }
                this.statusList = statusList;
                intent.setAction("check_status_action");
                context.getApplicationContext().sendBroadcast(intent);
                Logger2.info("CHECK_STATUS_RESPONSE");
                return;
            case 522:
                // Parsed countries are appended to the list that an earlier login response stored.
                countryList.addAll(AccountProtocol.parseCountries(data));
                intent.setAction("counrty_list_action");
                context.getApplicationContext().sendBroadcast(intent);
                Logger2.info("COUNTRY_LIST_RESPONSE");
                return;
            case 1157:
                Logger2.info("processBankTypeListResponse");
                ItemBuffer bankTypeList = new ItemBuffer(0);
                int pos = 0;
                // Lengths here come from PacketBuilder.readShort; the bounds rules match the login
                // case.
                length = Math.min(PacketBuilder.readShort(data, 2), data.length);
                pos += 4;
                ArrayList<String> listOfBanks = new ArrayList<>();
                // The outer loop runs once: after the inner walk ends, the code below stores the
                // result and returns.
                while (true) {
                    while (pos + 4 <= length) {
                        int tag = PacketBuilder.readShort(data, pos);
                        int len = PacketBuilder.readShort(data, pos + 2);
                        pos += 4;
                        if (len < 0 || len > length - pos) {
                            break;
                        }
                        // When several 776 fields arrive, the last one sets the label.
                        if (tag == 776) {
                            bankTypeList.label = new String(AccountProtocol.copyRange(data, pos, len));
                            Logger2.info("Currency :  %s", bankTypeList.label);
                            pos = pos + len;
                            continue;
                        }
                        // Each 611 name goes into whichever list the latest 1100 created.
                        if (tag == 611) {
                            String bankName = new String(AccountProtocol.copyRange(data, pos, len));
                            Logger2.info("TopUp Name :  %s", bankName);
                            listOfBanks.add(bankName);
                            pos = pos + len;
                            continue;
                        }
                        // Tag 1100 starts a group. Its name goes to items and a fresh list goes to
                        // subItems at the same index, and later 611 names fill that list. Names
                        // before the first 1100 are dropped.
                        if (tag == 1100) {
                            listOfBanks = new ArrayList<>();
                            String bankType = new String(AccountProtocol.copyRange(data, pos, len));
                            Logger2.info("Operator Name :  %s", bankType);
                            bankTypeList.items.add(bankType);
                            bankTypeList.subItems.add(listOfBanks);
                            pos = pos + len;
                            continue;
                        }
                        // Other tags are skipped by their length.
                        pos = pos + len;
                    }
                    // bankList is replaced even when no groups were found.
                    this.bankList = bankTypeList;
                    intent.setAction("bank_list_action");
                    this.context.getApplicationContext().sendBroadcast(intent);
                    Logger2.info("BANK_LIST_ACTION");
                    return;
                }
            case 1159:
                Logger2.info("processTopupAmountResponse");
                // Fields are filled only if their tag is present, and a repeated tag overwrites
                // the earlier value.
                MoneyTransferData balance = new MoneyTransferData();
                offset = 0;
                length = Math.min(PacketBuilder.readShort(data, 2), data.length);
                // The initializer skips the 4-byte packet header. Each pass moves offset past the
                // field header in the body, and then past the value in the loop step.
                for (offset += 4; offset + 4 <= length; offset += fieldLength) {
                    int tag = PacketBuilder.readShort(data, offset);
                    fieldLength = PacketBuilder.readShort(data, offset + 2);
                    offset += 4;
                    if (fieldLength < 0 || fieldLength > length - offset) {
                        break;
                    }
                    if (tag == 791) {
                        balance.code = new String(AccountProtocol.copyRange(data, offset, fieldLength));
                        Logger2.info("Balance Status :  %s", balance.code);
                    } else if (tag == 795) {
                        balance.text = new String(AccountProtocol.copyRange(data, offset, fieldLength));
                        Logger2.info("Status Message :  %s", balance.text);
                    } else if (tag == 780) {
                        balance.number = new String(AccountProtocol.copyRange(data, offset, fieldLength));
                        Logger2.info("Sms cost :  %s", balance.number);
                    } else if (tag == 778) {
                        balance.detail = new String(AccountProtocol.copyRange(data, offset, fieldLength));
                        Logger2.info("Org cost :  %s", balance.detail);
                    } else if (tag == 1153) {
                        AccountProtocol.quoteNonce = new String(AccountProtocol.copyRange(data, offset, fieldLength));
                        Logger2.info(" Nonce :  %s", AccountProtocol.quoteNonce);
                    }
                }
                this.balanceInfo = balance;
                intent.setAction("amount_action");
                // The break leads to the shared broadcast after the switch.
                break;
            case 1161:
                Logger2.info("processTransactionResponse");
                // One record is built from the same three tags as type 526. Later duplicates
                // overwrite earlier values, and the record is stored even if no tag matched.
                LogEntryStrings transactionLog = new LogEntryStrings();
                offset = 4;

                for (length = Math.min(PacketBuilder.readShort(data, 2), data.length); offset + 4 <= length; offset += fieldLength) {
                    int key = PacketBuilder.readShort(data, offset);
                    fieldLength = PacketBuilder.readShort(data, offset + 2);
                    offset += 4;
                    if (fieldLength < 0 || fieldLength > length - offset) {
                        break;
                    }
                    if (key == 1165) {
                        transactionLog.primary = new String(AccountProtocol.copyRange(data, offset, fieldLength));
                        Logger2.info("Transaction ID :  %s", transactionLog.primary);
                    } else if (key == 791) {
                        transactionLog.secondary = new String(AccountProtocol.copyRange(data, offset, fieldLength));
                        Logger2.info("Status id :  %s", transactionLog.secondary);
                    } else if (key == 795) {
                        transactionLog.tertiary = new String(AccountProtocol.copyRange(data, offset, fieldLength));
                        Logger2.info("Status Message :  %s", transactionLog.tertiary);
                    }
                }
                this.transferInfo = transactionLog;
                intent.setAction("money_transfer_action");
                context.getApplicationContext().sendBroadcast(intent);
                Logger2.info("MONEY_TRANSFER_RESPONSE");
                return;
            // An unhandled type is logged in hex, connected is cleared, the socket is closed and
            // the dialog dismissed, all with no broadcast.
            default:
                Logger2.error(Integer.toHexString(messageType));
                connected = false;
                disconnect();
                progressDialog.dismiss();
                return;
        }
        // Only the breaks from types 514, 1155 (status 6 with a pending reload) and 1159 reach
        // this broadcast.
        context.getApplicationContext().sendBroadcast(intent);
    }
}
