package com.elvalio.itelmobiledialer.service;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.data.CallDataStore;
import app.dialer.callbridge.DialerReceiver;
import app.dialer.callbridge.InviteThread;
import app.dialer.callbridge.LocalServiceBinder;
import app.dialer.callbridge.NetworkDetector;
import app.dialer.callbridge.PhoneCallListener;
import app.dialer.callbridge.SipInitTask;
import app.dialer.worker.BackgroundTask;
import app.dialer.callbridge.SipTaskThread;
import app.inputmethod.CallbackDispatcher;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.BuildInfo;
import com.sabur.k69119.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import logging.Logger2;

/** The app's background service: owns the SIP provider and tells the screens its state. */
public class DialerService extends Service {
    public enum Dialer { LITE, PLUS }

    /** CUSTOM: no built-in configuration servers, only those of the settings files. */
    public enum DialerType { CUSTOM, LITE_GOLD, LITE_PLATINUM, PLUS_GOLD, PLUS_PLATINUM, AIRTEL, SILVER_GOLD, EXPRESS_GOLD, EXPRESS_PLATINUM, TEST }

    public static final String ACTION_STATUS = "com.elvalio.itelmobiledialer.message.update_status",
            ACTION_BALANCE = "com.elvalio.itelmobiledialer.message.update_balance",
            ACTION_OPERATOR = "com.elvalio.itelmobiledialer.message.update_operator",
            ACTION_REGISTRATION = "com.elvalio.itelmobiledialer.message.update_registration",
            ACTION_RATE = "com.elvalio.itelmobiledialer.message.update_rate",
            ACTION_SIGNUP = "com.elvalio.itelmobiledialer.message.signup";
    public static volatile DialerService instance;
    public static volatile androidx.lifecycle.ContactIndex contactIndex;
    public static volatile java.util.List lastContacts;
    public static final Object contactLock = new Object();
    public static volatile boolean alertAcknowledged;
    public static Dialer dialer = Dialer.LITE;
    public static DialerType dialerType = DialerType.CUSTOM;
    public static volatile int networkCode, serverType, signalingMode, detectedNetwork;
    public static final int IP_CHECK_COMPLETE = 1;
    public static volatile boolean skipNextOutgoingCall, interceptOutgoingCalls, inGsmCall;

    public SIPProvider sipProvider;
    public SharedPreferences preferences;
    public Handler handler;
    public ExecutorService executor;
    public AlarmManager alarmManager;
    public PendingIntent alarmIntent;
    public volatile String statusText = "", balanceText = "", infoText = "", operatorName = "";
    public volatile boolean registeredState, networkCheckComplete;
    public CallDataStore callDataStore;
    public boolean notificationVisible;
    public final Runnable signupTask = new SipInitTask(this, 1), pinVerificationTask = new SipInitTask(this, 2),
            voiceCallTask = new SipInitTask(this, 3), statusTask = new SipInitTask(this, 4);
    private final java.util.List<BroadcastReceiver> receivers = new java.util.ArrayList<>();
    private PhoneCallListener phoneCallListener;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        com.elvalio.itelmobiledialer.util.ConnectionNotifier.context = getApplicationContext();
        preferences = getSharedPreferences("MobileDialer", 0);
        handler = new Handler(Looper.getMainLooper());
        executor = Executors.newSingleThreadExecutor();
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmIntent = PendingIntent.getBroadcast(this, 0, new Intent(getPackageName() + ".ALARM").setPackage(getPackageName()), PendingIntent.FLAG_IMMUTABLE);
        try {
            BuildInfo.versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            Logger2.error(e, "version");
        }
        restartSipProvider();
        callDataStore = CallDataStore.getInstance(this);
        registerReceivers();
        executor.execute(new NetworkDetector(this, new CallbackDispatcher(6, this)));
        startService(new Intent(this, CommonDataLoaderService.class));
        new BackgroundTask(preferences).execute(new Void[0]);
        showNotification();
    }

    public String getUsername() { return preferences.getString("username", ""); }

    /** The sign-up server's answer "code;status[;username;password]": a verified PIN's account is kept and registered. */
    public void onSignupReply(String reply) {
        String[] f = reply.trim().split(";");
        if (f.length < 2) return;
        if (f[0].equals("101") && f[1].equals("200") && f.length > 3) {
            preferences.edit().putString("username", f[2]).putString("password", f[3]).commit();
            handler.post(this::restartSipProvider);
        }
        broadcast(ACTION_SIGNUP, f[0] + ";" + f[1]);
    }

    /** The receiver's modes: the app's commands (and the data loader's contact-loaded signal), alarm, connectivity, screen, the phone's outgoing calls. */
    private void registerReceivers() {
        DialerReceiver commands = new DialerReceiver(this, 5);
        receivers.add(commands);
        IntentFilter commandFilter = new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent");
        commandFilter.addAction("CONTACT_LOADED_INTENT_FILTER");
        LocalBroadcastManager.getInstance(this).registerReceiver(commands, commandFilter);
        String[] actions = {"android.intent.action.NEW_OUTGOING_CALL", getPackageName() + ".ALARM", getPackageName() + ".SKIP_OUTGOING_CALL", "android.net.conn.CONNECTIVITY_CHANGE", null};
        for (int mode = 0; mode < actions.length; mode++) {
            IntentFilter f = mode == 4 ? new IntentFilter(Intent.ACTION_SCREEN_ON) : new IntentFilter(actions[mode]);
            if (mode == 4) f.addAction(Intent.ACTION_SCREEN_OFF);
            DialerReceiver r = new DialerReceiver(this, mode);
            receivers.add(r);
            registerReceiver(r, f, RECEIVER_EXPORTED);
        }
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) tm.listen(phoneCallListener = new PhoneCallListener(this), android.telephony.PhoneStateListener.LISTEN_CALL_STATE);
    }

    /** The detector's result becomes the network the configuration is kept for, and its type (4: the "EF" network whose signalling the ping threads poll). */
    public void updateNetworkState() { networkCode = detectedNetwork; network.NetworkState.type = NetworkDetector.toNetworkCode(networkCode); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) { return START_STICKY; }

    @Override
    public IBinder onBind(Intent intent) { return new LocalServiceBinder(); }

    @Override
    public void onDestroy() {
        for (BroadcastReceiver r : receivers) {
            if (r == receivers.get(0)) LocalBroadcastManager.getInstance(this).unregisterReceiver(r);
            else unregisterReceiver(r);
        }
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null && phoneCallListener != null) tm.listen(phoneCallListener, android.telephony.PhoneStateListener.LISTEN_NONE);
        stopProvider();
        executor.shutdownNow();
        notificationVisible = false;
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1);
        instance = null;
        super.onDestroy();
    }

    private void stopProvider() {
        SIPProvider p = sipProvider;
        sipProvider = null;
        if (p == null) return;
        p.hangUp();
        p.setActive(false);
        SIPProvider.registered = false;
        if (p.registrationThread != null) p.registrationThread.running = false;
        if (p.receiver != null) p.receiver.stopReceiving();
        if (p.signalingSocket != null) p.signalingSocket.close();
        if (p.socketMedia != null) p.socketMedia.shutdown();
        if (p.tcpMedia != null) p.tcpMedia.shutdown();
    }

    public void restartSipProvider() {
        stopProvider();
        executor.execute(new SipInitTask(this, 5));
    }

    public String getOpcode() { return preferences.getString("op_code", ""); }

    public String getDialerTypeName(boolean full) { return dialerType == DialerType.CUSTOM ? "" : dialerType.name(); }

    public void broadcast(String action, String value) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).putExtra("value", value));
    }

    public void setInfoText(String s) { infoText = s; }

    public void setOperatorName(String s) {
        operatorName = s;
        broadcast(ACTION_OPERATOR, s);
    }

    public void setStatusText(String s) {
        statusText = s;
        broadcast(ACTION_STATUS, s);
        if (notificationVisible) showNotification();
    }

    public void setBalanceText(String s) {
        balanceText = s;
        broadcast(ACTION_BALANCE, s);
        if (notificationVisible) showNotification();
    }

    /** On becoming registered the service also asks for its contacts' presence (send_subscription). */
    public void setRegistered(boolean r) {
        if (r && !registeredState) LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("send_subscription", ""));
        registeredState = r;
        if (r) ContactsSyncAdapterService.addAccount(this, getUsername());
        interceptOutgoingCalls = r;
        broadcast(ACTION_REGISTRATION, String.valueOf(r));
    }

    public String getStatusMessage(int code) {
        switch (code) {
            case 5: return getString(R.string.status_no_configuration);
            case 29: return getString(R.string.status_restricted_country);
            case 401: case 403: return getString(R.string.status_auth_failed);
            default: return getString(R.string.status_failed, code);
        }
    }

    public void onStunInfoUpdated() {
        if (sipProvider != null && sipProvider.registrationThread != null) sipProvider.registrationThread.unpause();
    }

    public boolean isSimCardAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /** An outgoing call to number; an empty number answers the ringing incoming call. */
    public static void startCall(DialerService s, String number, int type) {
        if (s.sipProvider == null) return;
        s.sipProvider.callType = type;
        if (number == null || number.isEmpty()) {
            new SipTaskThread(s, 0).start();
            return;
        }
        long time = System.currentTimeMillis();
        new InviteThread(s, number).start();
        s.startActivity(new Intent(s, CallFrameGUIActivity.class).putExtra("number", number).putExtra("time", time).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** The keep-alive alarm: an OPTIONS to the switch and a registration refresh. */
    public void onAlarm() {
        if (sipProvider == null) return;
        new SipTaskThread(this, 1).start();
        executor.execute(new SipInitTask(this, 0));
    }

    /** With the screen off registration pauses, and the alarm keeps the binding alive. */
    public void onScreenOff() {
        if (SIPProvider.callState != com.elvalio.itelmobiledialer.util.CallState.IDLE) return;
        executor.execute(new app.dialer.callbridge.DialerActionTask(this, 1));
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, android.os.SystemClock.elapsedRealtime() + 30000, 30000, alarmIntent);
    }

    public void pauseRegistration() {
        if (sipProvider != null && sipProvider.registrationThread != null) sipProvider.registrationThread.paused = true;
    }

    /** The service's ongoing notification: the registration status and the balance; a tap opens the main screen. */
    public void showNotification() {
        notificationVisible = true;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= 26) nm.createNotificationChannel(new NotificationChannel("service", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        Intent open = new Intent(this, com.elvalio.itelmobiledialer.dialer.RootActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        nm.notify(1, new NotificationCompat.Builder(this, "service").setSmallIcon(R.drawable.icon).setOngoing(true)
                .setContentTitle(statusText).setContentText(balanceText)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE)).build());
    }

    /** The top-up server's login is the account's. */
    public void setTopupCredentials() {
        app.topup.ui.TopUpConnection.userName = preferences.getString("username", "");
        app.topup.ui.TopUpConnection.secret = preferences.getString("password", "");
    }

    public void shutDown() {
        stopProvider();
        stopSelf();
    }

    public void onCallAnswered() {
        setStatusText(getString(R.string.connected));
        if (sipProvider != null) sipProvider.onAnswered();
    }

    public String getUserNumber() { return preferences.getString("username", ""); }

    /** Opens the SMS screen with the number as its recipient. */
    public static void startSms(DialerService s, String number) {
        s.startActivity(new Intent(s, com.elvalio.itelmobiledialer.sms.NewSMSActivity.class).putExtra("number", number).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Opens the received messages (IM) screen. */
    public static void startIms(DialerService s) {
        s.startActivity(new Intent(s, com.elvalio.itelmobiledialer.dialer.NotificationActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
