/*
 * Keeps one socket session with the top-up server and turns its replies into fields that the
 * activity's broadcast receiver reads. getInstance lazily creates the shared instance and rebinds
 * it to the latest Context. connect opens a socket to the static host and port and starts a
 * ReaderThread; disconnect interrupts that thread and closes the socket. readPacket frames one
 * message, and handleMessage parses it by type, stores the result here and broadcasts an action
 * naming what changed, writing login answers and logouts when needed.
 */
package app.topup.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import app.dialer.ItemBuffer;
import com.bumptech.glide.AccountProtocol;
import logging.Logger2;
import model.TopUpAmountResponse;
import protocol.PacketBuilder;
import reader.ReaderThread;
import request.RequestCancellable;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

public final class TopUpConnection {
    /**
     * Credentials and endpoint are static and shared by every caller. connect reads host and port,
     * and each login, request and logout digest appends userName and secret to another string
     * before AccountProtocol.md5Hex.
     */
    public static String userName = "";
    public static String secret = "";
    public static String host = "";
    public static int port = 0;
    /**
     * Singleton slot filled by getInstance; while it is null, isConnected returns false whatever
     * the socket state.
     */
    public static TopUpConnection instance = null;
    /**
     * One dialog is shared across classes. OperatorListTask, TopUpReceiver and this class dismiss
     * it and may swap in a new one, so code must read the field each time rather than keep a
     * reference.
     */
    public static ProgressDialog progressDialog;
    public Socket socket;
    public Context context;
    /**
     * Replaced by each country-list reply. Its text is reused as the digest-key prefix in
     * OperatorListTask, and its list is sorted in place by TopUpReceiver.
     */
    public RequestCancellable countryList;
    public TopUpAmountResponse topUpAmount;
    public TopUpStatus dialerTopUpStatus;
    /**
     * Taken from the challenge reply or the country-list text, whichever came last; logouts hash
     * password + userName + secret.
     */
    public String password;
    public ArrayList statusList;
    /**
     * Cleared by disconnect and by unknown packet types; isConnected ignores it and checks only
     * the socket.
     */
    public boolean connected;
    public ReaderThread readerThread;
    /**
     * items and subItems are parallel: subItems.get(i) is the list of service pairs for the
     * operator at items.get(i).
     */
    public ItemBuffer operatorList;

    public TopUpConnection() {
        socket = null;
        context = null;
        countryList = null;
        operatorList = null;
        topUpAmount = null;
        dialerTopUpStatus = null;
        password = null;
        statusList = null;
        connected = true;
        readerThread = null;
    }

    /**
     * The progress dialog is created only together with the first instance, from the application
     * context. Every later call just swaps in the given context, so broadcasts go through the
     * application context of whichever caller came last.
     */
    public static TopUpConnection getInstance(Context context) {
        if (instance == null) {
            instance = new TopUpConnection();
            progressDialog = new ProgressDialog(context.getApplicationContext());
        }
        instance.context = context;
        return instance;
    }

    /**
     * Acts only on an open socket. The steps run in order: clear the flag, interrupt the reader,
     * then close. socket is set to null only when close succeeds, so after a caught exception the
     * field still refers to the old socket.
     */
    public void disconnect() {
        if (socket != null && !socket.isClosed()) {
            Logger2.info("Clossing Connection " + host + " on " + port + "...");
            try {
                connected = false;
                readerThread.interrupt();
                socket.close();
                socket = null;
                Logger2.debug("Connection Closed");
            } catch (Exception ex) {
                Logger2.error("Connection not Closed");
                ex.printStackTrace();
            }
        } else {
            Logger2.warn("Connection already closed.. Nothing to do..");
        }
    }

    /**
     * A failure in the Socket constructor is logged and swallowed, leaving socket and the reader
     * as they were, so callers must test isConnected afterwards, as OperatorListTask does.
     */
    public void connect() {
        try {
            if (isConnected()) {
                Logger2.warn("Already connected.. Doing nothing..");
            } else {
                Logger2.info("Connecting to " + host + " on " + port + "...");
                socket = new Socket(host, port);
                connected = true;
                readerThread = new ReaderThread(2, this);
                readerThread.start();
                Logger2.debug("Connected");
            }
        } catch (IOException ex) {
            Logger2.error("Not Connected");
            ex.printStackTrace();
        }
    }

    /**
     * True only when the singleton exists and the socket is open, connected and shut in neither
     * direction; the connected field plays no part.
     */
    public boolean isConnected() {
        if (instance != null && socket != null && !socket.isClosed() && socket.isConnected() && !socket.isInputShutdown() && !socket.isOutputShutdown())
            return true;
        else
            return false;
    }

    /**
     * Blocks until one whole message has arrived and returns header and payload together, so
     * handleMessage finds the type at offset 0, the length at 2 and parameters from 4. Example: a
     * header with length 10 yields a 14-byte array whose payload sits at bytes 4 to 13. End of
     * stream inside the header surfaces as EOFException from readFully.
     */
    public byte[] readPacket() throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] typeBytes = new byte[2];
        in.readFully(typeBytes, 0, 2);// read type
        Logger2.verbose("ReadData: Type :  %s", PacketBuilder.readShort(typeBytes, 0));

        byte[] lengthBytes = new byte[2];
        in.readFully(lengthBytes, 0, 2);

        int lengthPacket = PacketBuilder.readShort(lengthBytes, 0);
        // A negative decoded length is rejected before it becomes an array size; a length of zero
        // is accepted and yields a bare 4-byte header.
        if (lengthPacket < 0)
            throw new IOException("Invalid packet length: " + lengthPacket);
        byte[] payload = new byte[lengthPacket];

        int length = 0;
        // InputStream.read may return fewer bytes than requested, so the loop keeps reading at the
        // current offset until the payload is full; -1 means the peer closed mid-message.
        while (length < lengthPacket) {
            int count = socket.getInputStream().read(payload, length, lengthPacket - length);
            if (count < 0)
                throw new EOFException("Connection closed while reading packet");
            length += count;
        }

        byte[] totalPacket = new byte[4 + lengthPacket];
        System.arraycopy(typeBytes, 0, totalPacket, 0, 2);
        System.arraycopy(lengthBytes, 0, totalPacket, 2, 2);
        System.arraycopy(payload, 0, totalPacket, 4, lengthPacket);
        Logger2.verbose("ReadData: Returnig :  %s", new String(totalPacket));
        return totalPacket;

    }

    /**
     * Bounds check used before each header and value read: size bytes starting at offset must lie
     * within packet. Comparing offset with length minus size avoids the int overflow that offset +
     * size could hit. Example: with length 10 and offset 6, size 4 passes and size 5 fails.
     */
    private static boolean fits(byte[] packet, int offset, int size) {
        return offset >= 0 && size >= 0 && offset <= packet.length - size;
    }

    /**
     * Each branch walks parameters from index 4 while the index stays below the length in the
     * header. Each parameter is a 2-byte id, a 2-byte size, then size bytes of value. The fits
     * checks end the walk at the first truncated header or value and keep what was already parsed.
     * Example: id 770 at index 4 with size 3 has its size read at 6 and its value at 8 to 10, and
     * the walk moves on to 11.
     */
    public void handleMessage(byte[] inPacket) {
        int packetType = PacketBuilder.readShort(inPacket, 0);
        Intent topupActIntentAll = new Intent();
        Logger2.info("Message Type:  %s", Integer.toHexString(packetType));

        switch (packetType) {

            case 0x010F:
                Logger2.debug("processLoginChallengeRequest");
                String idkey01 = "";
                int totalParamSize01 = PacketBuilder.readShort(inPacket, 2);
                int index01 = 4;

                // The challenge value comes from parameter 770; when that parameter is absent,
                // idkey01 keeps the value it was initialised with.
                while (index01 < totalParamSize01 && fits(inPacket, index01, 4)) {
                    int idCurrentParam = PacketBuilder.readShort(inPacket, index01);
                    int sizeCurrentParam = PacketBuilder.readShort(inPacket, index01 += 2);
                    index01 += 2;
                    if (!fits(inPacket, index01, sizeCurrentParam))
                        break;

                    if (idCurrentParam == 770) {
                        String pwd = new String(AccountProtocol.copyRange(inPacket, index01, sizeCurrentParam));
                        Logger2.debug("Password :  %s", pwd);
                        idkey01 = pwd;
                    }
                    index01 += sizeCurrentParam;
                }
                // Stored so that later digests, such as the logout after a top-up result, use the
                // same challenge value.
                password = idkey01;
                Logger2.info("Login challenge password:  %s", idkey01);
                Socket loginSocket = socket;
                // The answer goes out as parameter 770 of a type 527 packet, holding md5Hex of
                // password, userName and secret joined in that order.
                String loginKey = AccountProtocol.md5Hex(password + userName + secret);
                Logger2.debug("sendLoginChallengeResponse ");
                PacketBuilder loginPacket = new PacketBuilder(527);
                loginPacket.start();
                loginPacket.putString(770, loginKey);
                try {
                    loginSocket.getOutputStream().write(PacketBuilder.toBytes(loginPacket.buffer));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Logger2.error("while writing socket closed!!");
                }
                break;

            case 0x0202:
                // No parameters are read for this type; the LOGIN_FAILED broadcast makes
                // TopUpReceiver show a toast and finish the activity.
                progressDialog.dismiss();
                Logger2.info("Login Failed");
                topupActIntentAll.setAction("com.elvalio.itelmobiledialer.topup.LOGIN_FAILED");
                context.getApplicationContext().sendBroadcast(topupActIntentAll);
                Logger2.info("Login Failed broadcast Message Sent");

                break;

            case 0x020A:
                // TOP UP Country list
                Logger2.debug("processTopupCountryListResponse");
                // The reply is parsed into a fresh object that replaces the field only after the
                // loop, so the previous list stays in place until then.
                RequestCancellable countryList = new RequestCancellable(9);

                int toalParamSize04 = PacketBuilder.readShort(inPacket, 2);
                int index04 = 4;
                while (index04 < toalParamSize04 && fits(inPacket, index04, 4)) {
                    int idCurrentParam = PacketBuilder.readShort(inPacket, index04);
                    int sizeCurrentParam = PacketBuilder.readShort(inPacket, index04 += 2);
                    index04 += 2;
                    if (!fits(inPacket, index04, sizeCurrentParam))
                        break;
                    if (idCurrentParam == 770) {
                        countryList.text = new String(AccountProtocol.copyRange(inPacket, index04, sizeCurrentParam));
                        Logger2.info("Password :  %s", countryList.text);
                    } else if (idCurrentParam == 775 && sizeCurrentParam >= 2) {
                        int countryId = PacketBuilder.readShort(inPacket, index04);
                        String countryName = new String(AccountProtocol.copyRange(inPacket, index04 + 2, sizeCurrentParam - 2));
                        Logger2.info("Country id : " + countryId + " <-> Country Name : " + countryName);
                        ((ArrayList) countryList.list).add(new CodeNamePair(countryId, countryName));
                    }
                    index04 = index04 + sizeCurrentParam;
                }
                this.countryList = countryList;
                // The country-list text also becomes password and overrides the challenge value
                // for later logout digests.
                password = (String) countryList.text;
                topupActIntentAll.setAction("com.elvalio.itelmobiledialer.topup.TOP_UP_COUNTRY_LIST");
                context.getApplicationContext().sendBroadcast(topupActIntentAll);
                break;

            case 0x020B:
                // TOP UP OPRATOR LIST
                Logger2.debug("processTopupOperatorListResponse");
                // Parameter order matters: each 772 opens a new service list appended to subItems,
                // and each later 787 goes into the most recent one. Example: 772 A, 787 x, 787 y,
                // 772 B, 787 z gives items [A, B] and subItems [[x, y], [z]].
                ItemBuffer opratorList = new ItemBuffer(1);
                ArrayList opratorNameList = new ArrayList();
                int braachidSize = PacketBuilder.readShort(inPacket, 2);
                int index05 = 4;
                while (index05 < braachidSize && fits(inPacket, index05, 4)) {
                    int idCurrentParam = PacketBuilder.readShort(inPacket, index05);
                    int sizeCurrentParam = PacketBuilder.readShort(inPacket, index05 += 2);
                    index05 += 2;
                    if (!fits(inPacket, index05, sizeCurrentParam))
                        break;
                    if (idCurrentParam == 776) {
                        String currency = new String(AccountProtocol.copyRange(inPacket, index05, sizeCurrentParam));
                        Logger2.debug("Currency :  %s", currency);
                        // Parameter 776 sets the list's label and may appear anywhere in the
                        // sequence; a later one overwrites an earlier one.
                        opratorList.label = currency;
                    } else if (idCurrentParam == 772 && sizeCurrentParam >= 2) {
                        opratorNameList = new ArrayList();
                        int operatorId = PacketBuilder.readShort(inPacket, index05);
                        String operatorName = new String(AccountProtocol.copyRange(inPacket, index05 + 2, sizeCurrentParam - 2));
                        Logger2.debug("Operator Name :  %s", operatorName);
                        (opratorList.items).add(new CodeNamePair(operatorId, operatorName));
                        (opratorList.subItems).add(opratorNameList);
                    } else if (idCurrentParam == 787 && sizeCurrentParam >= 2) {
                        int tipId = PacketBuilder.readShort(inPacket, index05);
                        String tipName = new String(AccountProtocol.copyRange(inPacket, index05 + 2, sizeCurrentParam - 2));
                        Logger2.debug("TopUp Name :  %s", tipName);
                        opratorNameList.add(new CodeNamePair(tipId, tipName));
                    }
                    index05 = index05 + sizeCurrentParam;
                }
                this.operatorList = opratorList;
                topupActIntentAll.setAction("com.elvalio.itelmobiledialer.topup.TOP_UP_OPERATOR_LIST");
                context.getApplicationContext().sendBroadcast(topupActIntentAll);
                break;

            case 0x020C:
                // Processing TOP UP Amount
                Logger2.debug("processTopupAmountResponse");
                // Each recognised id fills one string field, and unknown ids are skipped by their
                // size. Fields not sent keep whatever TopUpAmountResponse starts with.
                TopUpAmountResponse amount = new TopUpAmountResponse();
                int totParamSize07 = PacketBuilder.readShort(inPacket, 2);
                int index07 = 4;
                while (index07 < totParamSize07 && fits(inPacket, index07, 4)) {
                    int idCurrentParam = PacketBuilder.readShort(inPacket, index07);
                    int sizeCurrentParam = PacketBuilder.readShort(inPacket, (index07 += 2));
                    index07 += 2;
                    if (!fits(inPacket, index07, sizeCurrentParam))
                        break;

                    if (idCurrentParam == 800) {
                        String nalStatus = new String(AccountProtocol.copyRange(inPacket, index07, sizeCurrentParam));
                        Logger2.debug("Balance Status :  %s", nalStatus);
                        amount.balanceStatus = nalStatus;
                    } else if (idCurrentParam == 795) {
                        String statusMsg = new String(AccountProtocol.copyRange(inPacket, index07, sizeCurrentParam));
                        Logger2.debug("Status Message :  %s", statusMsg);
                        amount.statusMessage = statusMsg;
                    } else if (idCurrentParam == 778) {
                        String ogCost = new String(AccountProtocol.copyRange(inPacket, index07, sizeCurrentParam));
                        Logger2.debug("Org cost :  %s", ogCost);
                        amount.originalCost = ogCost;
                    } else if (idCurrentParam == 774) {
                        String topupAmount = new String(AccountProtocol.copyRange(inPacket, index07, sizeCurrentParam));
                        Logger2.debug("Top up Amount :  %s", topupAmount);
                        amount.amount = topupAmount;
                    } else if (idCurrentParam == 804) {
                        String currencyCode = new String(AccountProtocol.copyRange(inPacket, index07, sizeCurrentParam));
                        Logger2.debug("System Currency :  %s", currencyCode);
                        amount.currency = currencyCode;
                    }
                    index07 += sizeCurrentParam;
                }

                this.topUpAmount = amount;
                topupActIntentAll.setAction("com.elvalio.itelmobiledialer.topup.TOP_UP_AMOUNT");
                context.getApplicationContext().sendBroadcast(topupActIntentAll);
                break;

            case 0x020D:
                // processing TopupDialer status
                Logger2.debug("processDialerTopupResponse");
                // This reply ends the session: after the TOP_UP broadcast, a logout is sent while
                // the socket is usable and the connection is torn down.
                TopUpStatus dialerStatus = new TopUpStatus();
                int toalParamSize06 = PacketBuilder.readShort(inPacket, 2);
                int index06 = 4;
                while (index06 < toalParamSize06 && fits(inPacket, index06, 4)) {
                    int idCurrentParam = PacketBuilder.readShort(inPacket, index06);
                    int sizeCurrentParam = PacketBuilder.readShort(inPacket, (index06 += 2));
                    index06 += 2;
                    if (!fits(inPacket, index06, sizeCurrentParam))
                        break;

                    if (idCurrentParam == 784) {
                        dialerStatus.topUpId = new String(AccountProtocol.copyRange(inPacket, index06, sizeCurrentParam));
                        Logger2.debug("Top up ID :  %s", dialerStatus.topUpId);
                    } else if (idCurrentParam == 791) {
                        dialerStatus.statusId = new String(AccountProtocol.copyRange(inPacket, index06, sizeCurrentParam));
                        Logger2.debug("Status id :  %s", dialerStatus.statusId);
                    } else if (idCurrentParam == 798) {
                        String statusType = new String(AccountProtocol.copyRange(inPacket, index06, sizeCurrentParam));
                        Logger2.debug("Status Type :  %s", statusType);
                    } else if (idCurrentParam == 795) {
                        String statusMsg = new String(AccountProtocol.copyRange(inPacket, index06, sizeCurrentParam));
                        Logger2.debug("Status Message :  %s", statusMsg);
                        dialerStatus.statusMessage = statusMsg;
                    }
                    index06 += sizeCurrentParam;
                }
                this.dialerTopUpStatus = dialerStatus;
                topupActIntentAll.setAction("com.elvalio.itelmobiledialer.topup.TOP_UP");
                context.getApplicationContext().sendBroadcast(topupActIntentAll);
                if (isConnected())
                    AccountProtocol.sendTopUpLogout(socket, userName, AccountProtocol.md5Hex(password + userName + secret));
                disconnect();
                return;

            case 0x020E:
                // Check TopupStatus
                Logger2.debug("processCheckTopupStatusResponse");
                // A new status starts at each 784 and joins the list only when its 795 message
                // arrives. Example: 784, 791, 795, 784, 795 yields two entries, and the second
                // gets no statusId from this packet.
                ArrayList statusList = new ArrayList();
                TopUpStatus topupStatus = new TopUpStatus();
                int totalParamSize08 = PacketBuilder.readShort(inPacket, 2);
                int index08 = 4;
                while (index08 < totalParamSize08 && fits(inPacket, index08, 4)) {
                    int idCurrentParam = PacketBuilder.readShort(inPacket, index08);
                    int sizeCurrentParam = PacketBuilder.readShort(inPacket, (index08 += 2));
                    index08 += 2;
                    if (!fits(inPacket, index08, sizeCurrentParam))
                        break;
                    if (idCurrentParam == 784) {
                        topupStatus = new TopUpStatus();
                        topupStatus.topUpId = new String(AccountProtocol.copyRange(inPacket, index08, sizeCurrentParam));
                        Logger2.debug("Top up ID :  %s", topupStatus.topUpId);
                    } else if (idCurrentParam == 791) {
                        topupStatus.statusId = new String(AccountProtocol.copyRange(inPacket, index08, sizeCurrentParam));
                        Logger2.debug("Status id :  %s", topupStatus.statusId);
                    } else if (idCurrentParam == 798) {
                        String statusType = new String(AccountProtocol.copyRange(inPacket, index08, sizeCurrentParam));
                        Logger2.debug("Status Type :  %s", statusType);
                    } else if (idCurrentParam == 795) {
                        String statusMsg = new String(AccountProtocol.copyRange(inPacket, index08, sizeCurrentParam));
                        Logger2.debug("Status Message :  %s", statusMsg);
                        topupStatus.statusMessage = statusMsg;
                        statusList.add(topupStatus);
                    }
                    index08 += sizeCurrentParam;
                }

                this.statusList = statusList;
                topupActIntentAll.setAction("com.elvalio.itelmobiledialer.topup.TOP_UP_CHECK_STATUS");
                context.getApplicationContext().sendBroadcast(topupActIntentAll);
                break;

            default:
                // Any other type ends the session: the flag is cleared, a logout is sent if the
                // socket is still usable, then the socket is closed and the dialog dismissed.
                Logger2.warn("Unknown Response :  %s", Integer.toHexString(packetType));
                connected = false;
                if (isConnected())
                    AccountProtocol.sendTopUpLogout(socket, userName, AccountProtocol.md5Hex(password + userName + secret));
                disconnect();
                progressDialog.dismiss();
                break;

        }

    }

}
