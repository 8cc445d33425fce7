package app.dialer.worker;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;

import androidx.lifecycle.ContactIndex;
import x4.ContactCache;

import app.codec.MediaCodecUtil;
import com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.topup.ConfirmTopUpActivity;
import com.elvalio.itelmobiledialer.topup.MobileTopUpActivity;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.sabur.k69119.R;
import app.dialer.MoneyTransferData;
import app.dialer.ConnectionManager;
import app.dialer.MoneyTransferConfirmFragment;
import protocol.FrameEncoder;
import logging.Logger2;
import protocol.PacketBuilder;
import app.call.proximity.CancelDialogListener;
import app.topup.ui.CodeNamePair;
import app.topup.ui.SubmitClickListener;
import app.topup.ui.SubmitClickListener2;
import app.topup.ui.TopUpConnection;
import app.topup.ui.UiActionRunnable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One AsyncTask whose work is chosen by mode. Mode 0 drains a JobIntentService queue, 1 sends a
 * money transfer, 2 loads contacts, and 3 to 5 send top-up requests. Any other value runs encoder
 * detection. target must hold the type that mode casts it to, or the cast throws
 * ClassCastException.
 */
public final class BackgroundTask extends AsyncTask
{
    public final Object target;
    public int mode;

    /**
     * This constructor always selects mode 6, which falls to the default branch of runRequest.
     */
    public BackgroundTask(SharedPreferences prefs)
    {
        this.mode = 6; // mode for detect encoder
        this.target = prefs;
    }

    /**
     * Modes 0 to 2 return null. Every other mode returns runRequest's string, which onPostExecute
     * reads for mode 6.
     */
    @Override
    public final Object doInBackground(Object... params)
    {
        switch (mode)
        {
            case 0:
            case 1:
            case 2:
                runTask((Void[]) params);
                return null;
            default:
                return runRequest();
        }
    }

    /**
     * Modes 3 to 5 always return null. Only the default branch returns "Executed" or "Old".
     */
    public final String runRequest()
    {
        switch (mode)
        {
            case 3:
            {
                SubmitClickListener listener = (SubmitClickListener) target;
                // Only one reconnect is tried. If it also fails, the else branch dismisses the
                // dialog and posts a notice to the UI thread.
                if (!listener.activity.connection.isConnected())
                {
                    listener.activity.connection.connect();
                }
                if (listener.activity.connection.isConnected())
                {
                    ConfirmTopUpActivity activity = listener.activity;
                    TopUpConnection connection = activity.connection;
                    Socket socket = connection.socket;
                    // This runs outside the try, so an operatorIndex past the end of the list throws
                    // IndexOutOfBoundsException.
                    int countryCode = ((CodeNamePair) connection.operatorList.items.get(activity.operatorIndex)).code;
                    String amount = activity.amount;
                    String phoneNumber = activity.phoneNumber;
                    String userName = TopUpConnection.userName;
                    // The digest input is nonce, user name and password joined in that order.
                    // countryList, whose text is the nonce, must be non-null here.
                    String digestSource = (String) activity.connection.countryList.text + TopUpConnection.userName
                            + TopUpConnection.secret;
                    Logger2.debug("sendDialerTopupRequest ");
                    PacketBuilder packet = new PacketBuilder(269);
                    packet.start();
                    packet.putInt(802, countryCode);
                    packet.putString(773, amount);
                    packet.putString(774, phoneNumber);
                    packet.putString(769, userName);
                    packet.putString(770, com.bumptech.glide.AccountProtocol.md5Hex(digestSource));
                    // A failed write is only logged. The progress dialog stays open and nothing is
                    // posted to the UI from this branch.
                    try
                    {
                        socket.getOutputStream().write(PacketBuilder.toBytes(packet.buffer));
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        Logger2.error("while writing socket closed!!");
                    }
                }
                else
                {
                    // The dialog shown in onPreExecute is closed before the failure notice is
                    // posted.
                    TopUpConnection.progressDialog.dismiss();
                    listener.activity.handler.post(new androidx.activity.j_2(28, this));
                }
                return null;
            }

            case 4:
            {
                SubmitClickListener2 listener = (SubmitClickListener2) target;
                if (!listener.activity.connection.isConnected())
                {
                    listener.activity.connection.connect();
                }
                if (listener.activity.connection.isConnected())
                {
                    MobileTopUpActivity activity = listener.activity;
                    // operatorIndex counts the operators before the first name that equals the
                    // operator spinner's text. With no match it ends at the list size, and the get
                    // below throws.
                    activity.operatorIndex = 0;
                    // find the index of the operator selected in the spinner
                    Iterator iterator = activity.connection.operatorList.items.iterator();
                    while (iterator.hasNext()
                            && !((CodeNamePair) iterator.next()).name.equals(activity.operatorSpinner.getSelectedItem().toString()))
                    {
                        activity.operatorIndex++;
                    }
                    Socket socket = activity.connection.socket;
                    String phoneNumber = activity.mobileInput.getText().toString();
                    int countryCode = ((CodeNamePair) activity.connection.operatorList.items.get(activity.operatorIndex)).code;
                    // subItems runs parallel to the operators. Entry i holds the product choices
                    // for operator i, picked by the service spinner position.
                    int amountCode = ((CodeNamePair) ((ArrayList) activity.connection.operatorList.subItems.get(activity.operatorIndex))
                            .get(activity.serviceSpinner.getSelectedItemPosition())).code;
                    String userName = TopUpConnection.userName;
                    String digestSource = (String) activity.connection.countryList.text + TopUpConnection.userName
                            + TopUpConnection.secret;
                    Logger2.debug("sendTopupAmountRequest ");
                    PacketBuilder packet = new PacketBuilder(268);
                    packet.start();
                    packet.putString(774, phoneNumber);
                    packet.putInt(802, countryCode);
                    packet.putInt(803, amountCode);
                    packet.putString(769, userName);
                    packet.putString(770, com.bumptech.glide.AccountProtocol.md5Hex(digestSource));
                    try
                    {
                        socket.getOutputStream().write(PacketBuilder.toBytes(packet.buffer));
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        Logger2.error("while writing socket closed!!");
                    }
                }
                else
                {
                    TopUpConnection.progressDialog.dismiss();
                    listener.activity.handler.post(new UiActionRunnable(0, this));
                }
                return null;
            }

            case 5:
            {
                MobileTopUpActivity activity = (MobileTopUpActivity) target;
                // The connection is always made here, and all cached server data is then cleared
                // so nothing from an earlier session carries over.
                activity.connection.connect();
                TopUpConnection connection = activity.connection;
                connection.countryList = null;
                connection.operatorList = null;
                connection.topUpAmount = null;
                connection.dialerTopUpStatus = null;
                if (connection.isConnected())
                {
                    Socket socket = activity.connection.socket;
                    String userName = TopUpConnection.userName;
                    Logger2.debug("sendTopupCountryListRequest ");
                    PacketBuilder packet = new PacketBuilder(266);
                    packet.start();
                    // This request carries only the user name and no digest, since authInfo was
                    // just cleared.
                    packet.putString(769, userName);
                    try
                    {
                        // The packet is encoded twice, once for the log and once for the socket.
                        Logger2.debug(new String(PacketBuilder.toBytes(packet.buffer)));
                        socket.getOutputStream().write(PacketBuilder.toBytes(packet.buffer));
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        Logger2.error("while writing socket closed!!");
                    }
                }
                else
                {
                    TopUpConnection.progressDialog.dismiss();
                    activity.handler.post(new androidx.activity.d_2(18, this));
                    // After a failed connection the activity closes once the notice is posted.
                    activity.finish();
                }
                return null;
            }

            default:
            {
                // "not_found" is the default that marks no stored encoder name. Any other value
                // sets the flag.
                SharedPreferences prefs = (SharedPreferences) target;
                String h264Encoder = prefs.getString("video_available_mediacodec_h264_encoder_name", "not_found");
                String h263Encoder = prefs.getString("video_available_mediacodec_h263_encoder_name", "not_found");
                MediaCodecUtil.h264Supported = !h264Encoder.equals("not_found");
                MediaCodecUtil.h263Supported = !h263Encoder.equals("not_found");
                // device models that are switched to the ffmpeg codec library
                ArrayList models = MediaCodecUtil.codecList;
                models.add("SM-G900F");
                models.add("SM-N915G");
                models.add("SM-G7102");
                models.add("SGH-T599N");
                models.add("LG-P716");
                models.add("SM-G355H");
                models.add("GT-18262");
                models.add("Symphony C6086");
                models.add("C6086");
                models.add("MediaPad 10 Link+");
                models.add("GT-I9082");
                models.add("SM-G531H");
                models.add("SM-J200H");
                String result;
                // With neither encoder known, detection runs for both MIME types. The result
                // "Executed" makes onPostExecute reread the preferences and refresh both flags.
                if (!MediaCodecUtil.h264Supported && !MediaCodecUtil.h263Supported)
                {
                    MediaCodecUtil.detectEncoder("video/avc", prefs);
                    MediaCodecUtil.detectEncoder("video/3gpp", prefs);
                    Logger2.debugFormat("Device Model:  %s", Build.MODEL.toUpperCase());
                    // Both sides are upper-cased, so the match ignores case. A match stores ffmpeg
                    // as the H.264 library for the next run. commit writes synchronously, which is
                    // acceptable on this worker thread.
                    for (String model : (ArrayList<String>) models)
                    {
                        if (model.toUpperCase().equals(Build.MODEL.toUpperCase()))
                        {
                            prefs.edit()
                                    .putString("video_selected_codec_for_next_run_for_h264", "video_codec_library_ffmpeg")
                                    .commit();
                        }
                    }
                    result = "Executed";
                }
                else
                {
                    if (!MediaCodecUtil.h264Supported && !MediaCodecUtil.h263Supported)
                    {
                        prefs.edit()
                                .putString("video_selected_codec_for_next_run_for_h264", "video_codec_library_ffmpeg")
                                .commit();
                    }
                    Logger2.debugFormat("Device Model:  %s", Build.MODEL.toUpperCase());
                    for (String model : (ArrayList<String>) models)
                    {
                        if (model.toUpperCase().equals(Build.MODEL.toUpperCase()))
                        {
                            prefs.edit()
                                    .putString("video_selected_codec_for_next_run_for_h264", "video_codec_library_ffmpeg")
                                    .commit();
                        }
                    }
                    // "Old" tells onPostExecute that the flags read above are already current.
                    result = "Old";
                }
                return result;
            }
        }
    }

    /**
     * Handles modes 0 to 2. Any other mode does nothing here.
     */
    public final void runTask(Void... params)
    {
        switch (mode)
        {
            case 0:
            {
                // JobIntentService's own work processor runs its queue (served androidx.core); nothing
                // here starts mode 0.
                return;
            }

            case 1: // send the money transfer request
            {
                MoneyTransferConfirmFragment fragment = (MoneyTransferConfirmFragment) target;
                if (MoneyTransferActivity.connectionManager.isConnected())
                {
                    Socket socket = MoneyTransferActivity.connectionManager.socket;
                    String userName = ConnectionManager.userName;
                    String password = ConnectionManager.password;
                    MoneyTransferData info = MoneyTransferActivity.transferRequest;
                    String serviceId = info.code;
                    String transactionType = info.text;
                    String accountType = info.detail;
                    String accountNumber = info.number;
                    String amount = info.amount;
                    String notificationNumber = info.notificationNumber;
                    String key = com.bumptech.glide.AccountProtocol.quoteNonce;
                    String[] cipher = {key, userName, password};
                    ByteArray array = new ByteArray();
                    // Two type bytes, then two length bytes that are zero until every field is
                    // written.
                    array.appendByte(4);
                    array.appendByte(136);
                    // placeholder for the packet length
                    array.append(0).append(0);
                    FrameEncoder.appendField(userName, array, 769);
                    // Field 770 holds key, login nonce and session nonce joined in that order.
                    FrameEncoder.appendField(FrameEncoder.digest(cipher), array, 770);
                    FrameEncoder.appendField(key, array, 1153);
                    FrameEncoder.appendField(serviceId, array, 799);
                    FrameEncoder.appendField(transactionType, array, 1100);
                    FrameEncoder.appendField(accountType, array, 611);
                    FrameEncoder.appendField(accountNumber, array, 773);
                    FrameEncoder.appendField(amount, array, 774);
                    FrameEncoder.appendField(notificationNumber, array, 810);
                    byte[] arr = array.arr;
                    int length = array.length;
                    // The total length, including the four header bytes, is stored big-endian. For
                    // example, 300 gives 0x01 then 0x2C. Bits above 16 are dropped.
                    arr[2] = (byte) (length >> 8 & 0xff);
                    arr[3] = (byte) (length & 0xff);

                    com.bumptech.glide.AccountProtocol.send(socket, array.getBytes());
                }
                else
                {
                    MoneyTransferConfirmFragment.processingDialog.dismiss();
                    fragment.handler.post(new androidx.activity.j_2(22, this));
                }
                return;
            }

            case 2:
            {
                // load the phone contacts into the number index
                DialerService service = (DialerService) target;
                // The index is published to contactIndex only after the scan. An exception still
                // publishes whatever was added before it.
                ContactIndex index = new ContactIndex(4);
                try
                {
                    if (service != null && service.getContentResolver() != null)
                    {
                        Cursor phones =
                                service.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
                        if (phones != null)
                        {
                            int phoneNumberIdx = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                            int nameIdx = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                            int photoIdx = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI);
                            while (phones.moveToNext())
                            {
                                String value = (phones.getString(phoneNumberIdx) != null ? phones.getString(phoneNumberIdx) : "");
                                // Non-digits are stripped, so "+1 (555) 010" becomes "1555010". A
                                // null or digit-free number is skipped.
                                String number = value.replaceAll("\\D", "");
                                if (number.length() > 0)
                                {
                                    index.add(number, phones.getString(nameIdx));
                                    // the call log and the transaction logs look names and photos up here
                                    ContactCache.nameByNumber.put(number, phones.getString(nameIdx));
                                    ContactCache.photoByNumber.put(number, phones.getString(photoIdx));
                                }
                            }
                            phones.close();
                        }
                    }
                }
                catch (Exception e)
                {
                    Logger2.logException(e);
                }
                DialerService.contactIndex = index;

                DialerService ds = (DialerService) target;
                // A missing file, an I/O error or any other read failure, such as a class
                // mismatch, leaves an empty list.
                try
                {
                    // load the saved list of last contacts
                    ObjectInputStream ois = new ObjectInputStream(ds.openFileInput("LAST_CONTACT.txt"));
                    DialerService.lastContacts = (List) ois.readObject();
                    ois.close();
                }
                catch (IOException e)
                {
                    // start with an empty list
                    DialerService.lastContacts = new ArrayList<>();
                }
                catch (Exception e)
                {
                    DialerService.lastContacts = new ArrayList<>();
                }
                try
                {
                    // notify wakes one waiter on contactLock, and only after both contactIndex and
                    // lastContacts are set.
                    synchronized (DialerService.contactLock)
                    {
                        DialerService.contactLock.notify();
                    }
                }
                catch (Exception e)
                {
                }

            }
        }
    }

    /**
     * Mode 0 ends in job.c(). Mode 6 rereads the preferences only when detection actually ran.
     */
    @Override
    public final void onPostExecute(Object result)
    {
        switch (mode)
        {
            case 2:
            {
                super.onPostExecute(result);
                break;
            }
            case 6:
            {
                if (((String) result).equals("Executed"))
                {
                    SharedPreferences prefs = (SharedPreferences) target;
                    String h264Encoder = prefs.getString("video_available_mediacodec_h264_encoder_name", "not_found");
                    String h263Encoder = prefs.getString("video_available_mediacodec_h263_encoder_name", "not_found");
                    MediaCodecUtil.h264Supported = !h264Encoder.equals("not_found");
                    MediaCodecUtil.h263Supported = !h263Encoder.equals("not_found");
                }
                break;
            }
            default:
                super.onPostExecute(result);
        }
    }

    /**
     * A cancelled mode 0 task reaches the same job.c() call as a completed one.
     */
    @Override
    public final void onCancelled(Object result)
    {
        switch (mode)
        {
            default:
                super.onCancelled(result);
        }
    }

    /**
     * Modes 3 to 5 replace the shared progress dialog. progressDialog must already exist, because
     * dismiss is called on it unconditionally.
     */
    @Override
    public final void onPreExecute()
    {
        switch (mode)
        {
            case 2:
                super.onPreExecute();
                return;
            case 3:
            {
                TopUpConnection.progressDialog.dismiss();
                Context context = ((SubmitClickListener) target).activity;
                TopUpConnection.progressDialog = ProgressDialog.show(context, "", context.getString(R.string.please_wait));
                TopUpConnection.progressDialog.setCancelable(true);
                return;
            }
            case 4:
            {
                TopUpConnection.progressDialog.dismiss();
                Context context = ((SubmitClickListener2) target).activity;
                TopUpConnection.progressDialog = ProgressDialog.show(context, "", context.getString(R.string.please_wait));
                TopUpConnection.progressDialog.setCancelable(true);
                return;
            }
            case 5:
            {
                TopUpConnection.progressDialog.dismiss();
                Context context = (MobileTopUpActivity) target;
                TopUpConnection.progressDialog = ProgressDialog.show(context, "", context.getString(R.string.please_wait), false,
                        true, new CancelDialogListener(1, this));
                TopUpConnection.progressDialog.setCancelable(true);
                return;
            }
            case 6:
                break;
            default:
                super.onPreExecute();
                break;
        }
    }

    @Override
    public final void onProgressUpdate(Object... values)
    {
        switch (mode)
        {
            case 6:
                return;
            default:
                super.onProgressUpdate(values);
        }
    }

    /**
     * mode and target must match the pairs listed on the class.
     */
    public BackgroundTask(int mode, Object target)
    {
        this.mode = mode;
        this.target = target;
    }

    public BackgroundTask(DialerService dialerService)
    {
        this(2, dialerService);
    }

    public BackgroundTask(MoneyTransferConfirmFragment fragment)
    {
        this(1, fragment);
    }
}
