package app.dialer.callbridge;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.AppUtils;
import app.dialer.net.MultiHandler;
import app.inputmethod.CallbackDispatcher;
import logging.Logger2;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public final class NetworkDetector implements Runnable {

    public SocketCheckerThread[] probes;

    public static String ipAddress = "";

    public String networkType;

    public String operatorName;

    public final String[] ipInfo;

    public final StunCallback callback;

    public final DialerService service;

    public final int sessionId;

    public int progress = 0;

    /**
     * Builds a detector for the given service; the callback receives the detected network code.
     */
    public NetworkDetector(DialerService service, CallbackDispatcher callback) {
        this.service = service;
        this.networkType = "";
        this.operatorName = "";
        this.ipInfo = new String[2];
        Arrays.fill(this.ipInfo, (String) null);
        this.callback = callback;
        this.sessionId = new Random().nextInt(Integer.MAX_VALUE);
        ipAddress = "";
    }

    /**
     * Maps a detected network code (100-107) to its index, or 0 for any other code.
     */
    public static int toNetworkCode(int apnCode)
    {
        switch (apnCode)
        {
            case 100:
                return 1;
            case 101:
                return 2;
            case 102:
                return 3;
            case 103:
                return 4;
            case 104:
                return 5;
            case 105:
                return 6;
            case 106:
                return 7;
            case 107:
                return 8;
            default:
                return 0;
        }
    }

    public static byte[] buildClientHello()
    {
        byte[] tlsHdr = hexToBytes("1603010214010002100303");
        byte[] clientRand = new byte[65];
        new Random().nextBytes(clientRand);
        int unixTime = (int) (System.currentTimeMillis() / 1000L);
        System.arraycopy(ByteBuffer.allocate(4).putInt(unixTime).array(), 0, clientRand, 0, 4);
        clientRand[32] = 32;
        int hdrRandLen = tlsHdr.length + 65;
        byte[] hdrRand = new byte[hdrRandLen];
        System.arraycopy(tlsHdr, 0, hdrRand, 0, tlsHdr.length);
        System.arraycopy(clientRand, 0, hdrRand, tlsHdr.length, 65);
        byte[] restOfPacket = hexToBytes("0098c030c02cc028c024c014c00a00a500a300a1009f006b006a006900680039003800370036cca9cca8cc14cc13ccaacc15c032c02ec02ac026c00fc005009d003d0035c02fc02bc027c023c013c00900a400a200a0009e00670040003f003e0033003200310030c031c02dc029c025c00ec004009c003c002fc011c007c00cc00200050004c012c008001600130010000dc00dc003000a00ff0100012f0000001b0019000016656467652d6d7174742e66616365626f6f6b2e636f6d000b000403000102000a001c001a00170019001c001b0018001a0016000e000d000b000c0009000a002300c07f311f2e23201e6d49bc1fd896e678a687746f5275592753894287984cb0644ee8490a2ec31c4f30d6c8093d287aebc8677c4c6fdaca3ee9fc612c73356012f86463d995636f7908d4e73884426cc0e22f1e90c0710d9e7ba613e490546ed7b467d12a75f42c53a009ef77bf03bac8e0e5a313eecdfcd30164f42a1eacbd66f66df07c18778d0aca0e3d791d34cd029be5095c5e78425046b47a61960957e4d0f0d7f9d46ffbf10ae51cc4e7291eaf082fe2f6526cb69ef3d0a4a04c209eba18000d0020001e060106020603050105020503040104020403030103020303020102020203");
        byte[] result = new byte[hdrRandLen + restOfPacket.length];
        System.arraycopy(hdrRand, 0, result, 0, hdrRandLen);
        System.arraycopy(restOfPacket, 0, result, hdrRandLen, restOfPacket.length);
        return result;
    }

    public static byte[] hexToBytes(String hex)
    {
        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Reads one TLS record; returns the number of its body bytes read (up to a failed read or the
     * end of the stream), or 0 when the header is cut short or its read fails.
     */
    public static int readTlsRecord(InputStream in)
    {
        byte[] hdr = new byte[5];
        int r = 0;
        while (r < 5) {
            try {
                int r2 = in.read(hdr, r, 5 - r);
                if (r2 < 0) {
                    return 0;
                }
                r += r2;
            }
            catch (IOException e) {
                Logger2.error(e);
                return 0;
            }
        }
        int rcvd = (((hdr[3] & 0xFF) << 8) | (hdr[4] & 0xFF));
        byte[] data = new byte[rcvd];
        int undecrypted = 0;
        while (undecrypted < rcvd) {
            try {
                int r2 = in.read(data, undecrypted, rcvd - undecrypted);
                if (r2 < 0) {
                    break;
                }
                undecrypted += r2;
            }
            catch (IOException e) {
                Logger2.error(e);
                break;
            }
        }
        return undecrypted;
    }

    public final void startProbes() {
        Logger2.info("[" + sessionId + "] val: " + progress + " Checking sites ");
        probes = new SocketCheckerThread[5];
        for (int i = 0; i < 5; i++) {
            probes[i] = new SocketCheckerThread(this, "m.facebook.com", 1);
            probes[i].start();
            new SocketCheckerThread(this, "www.google.com", 0).start();
        }
    }

    /**
     * Gets the operator name of the default data subscription.
     * @return operator name, or null when API 22+ gives no known data subscription
     */
    public final String getOperatorName() {
        if (Build.VERSION.SDK_INT >= 22) {
            SubscriptionManager subscriptionManager = (SubscriptionManager)service.getApplicationContext().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            int nDataSubscriptionId;
            if ((Build.VERSION.SDK_INT < 24) || ((nDataSubscriptionId = SubscriptionManager.getDefaultDataSubscriptionId()) == -1)) {
                // Falls back to the hidden getDefaultDataSubId() method
                try {
                    Class managerClass = Class.forName(subscriptionManager.getClass().getName());
                    try {
                        Method declaredMethod = managerClass.getMethod("getDefaultDataSubId");
                        try {
                            nDataSubscriptionId = ((Integer)declaredMethod.invoke(subscriptionManager, new Object[0])).intValue();
                        }
                        catch (IllegalAccessException e2) {
                            Logger2.error(e2);
                            nDataSubscriptionId = -1;
                        }
                        catch (InvocationTargetException e3) {
                            Logger2.error(e3);
                            nDataSubscriptionId = -1;
                        }
                    }
                    catch (NoSuchMethodException e4) {
                        Logger2.error(e4);
                        nDataSubscriptionId = -1;
                    }
                }
                catch (ClassNotFoundException e5) {
                    Logger2.error(e5);
                    nDataSubscriptionId = -1;
                }
            }
            if (nDataSubscriptionId != -1) {
                System.out.println("nDataSubscriptionId: " + nDataSubscriptionId);
                SubscriptionInfo subscriptionInfo = subscriptionManager.getActiveSubscriptionInfo(nDataSubscriptionId);
                if (subscriptionInfo != null) {
                    int nMCC = subscriptionInfo.getMcc();
                    int nMNC = subscriptionInfo.getMnc();
                    Logger2.info("[" + sessionId + "] val: " + progress + " mcc: %s", nMCC);
                    Logger2.info("[" + sessionId + "] val: " + progress + " mnc: %s", nMNC);
                    if (((nMCC == 424) || (nMCC == 430) || (nMCC == 431)) && (nMNC == 2)) {
                        return "Etisalat-ae";
                    }
                    if ((nMCC == 424) && (nMNC == 3)) {
                        return "Du-ae";
                    }
                    return subscriptionInfo.getCarrierName().toString();
                }
            }
            return null;
        }
        TelephonyManager telephonyManager = (TelephonyManager)this.service.getSystemService(Context.TELEPHONY_SERVICE);
        String simOperator = telephonyManager.getNetworkOperator();
        if (TextUtils.isEmpty(simOperator) == false)
        {
            int mcc = Integer.parseInt(simOperator.substring(0, 3));
            int mnc = Integer.parseInt(simOperator.substring(3));
            Logger2.info("[" + this.sessionId + "] val: " + this.progress + " mcc: %s", mcc);
            Logger2.info("[" + this.sessionId + "] val: " + this.progress + " mnc: %s", mnc);
            if (((mcc == 424) || (mcc == 430) || (mcc == 431)) && (mnc == 2)) {
                return "Etisalat-ae";
            }
            else if ((mcc == 424) && (mnc == 3)) {
                return "Du-ae";
            }
        }
        return telephonyManager.getNetworkOperatorName();
    }

    @Override
    public final void run() {
        Logger2.verbose("Started network checking");
        service.networkCheckComplete = false;
        ConnectivityManager conManager = (ConnectivityManager)this.service.getSystemService(Context.CONNECTIVITY_SERVICE);
        try
        {
            NetworkInfo netInfo = conManager.getActiveNetworkInfo();
            if ((netInfo == null) || (netInfo.isConnected() == false))
            {
                this.networkType += "No Internet";
            }
            else
            {
                startProbes();

                String name = netInfo.getTypeName();
                Logger2.info("[" + this.sessionId + "] val: " + this.progress + " [" + sessionId + "] val: " + progress + " Network Name: " + name);
                if (name.toLowerCase().contains("mobile"))
                {
                    this.networkType = "3G";
                    this.operatorName = getOperatorName();
                }
                else
                {
                    this.networkType = "Wifi";
                }
                new NetworkProbe(this, "http://ip-api.com/json", 0).start();
                new NetworkProbe(this, "http://ipinfo.io/json", 1).start();
                long beginTime = System.currentTimeMillis();
                while ((System.currentTimeMillis() < beginTime + 2000L) && (this.ipInfo[0] == null) && (this.ipInfo[1] == null)) {
                    try {
                        Thread.sleep(200L);
                    }
                    catch (InterruptedException e) {}
                }
                Logger2.info("[" + sessionId + "] val: " + progress + " receivedCount: " + progress + "\ninfovalue[0]: " + ipInfo[0] + "\ninfovalue[1]: " + ipInfo[1]);

                if (!this.networkType.contains("3G"))
                {
                    if (this.ipInfo[0] != null) {
                        if (this.ipInfo[0].toLowerCase().contains("emirates telecommunications corporation")) {
                            this.networkType = ((new StringBuilder(this.networkType)).append("\nEtisalat-ae").toString());
                        } else if (this.ipInfo[0].toLowerCase().contains("emirates integrated telecommunications company")) {
                            this.networkType = ((new StringBuilder(this.networkType)).append("\nDu-ae").toString());
                        } else {
                            this.ipInfo[0] = this.ipInfo[0].substring(6 + this.ipInfo[0].indexOf("org"));
                            this.ipInfo[0] = this.ipInfo[0].substring(0, this.ipInfo[0].indexOf("\""));
                            this.networkType = ((new StringBuilder(this.networkType + "\n")).append(this.ipInfo[0])).toString();
                        }
                    } else if (this.ipInfo[1] != null) {
                        if (this.ipInfo[1].toLowerCase().contains("emirates telecommunications corporation")) {
                            this.networkType = ((new StringBuilder(this.networkType)).append("\nEtisalat-ae").toString());
                        } else if (this.ipInfo[1].toLowerCase().contains("emirates integrated telecommunications company")) {
                            this.networkType = ((new StringBuilder(this.networkType)).append("\nDu-ae").toString());
                        } else {
                            this.ipInfo[1] = this.ipInfo[1].substring(7 + this.ipInfo[1].indexOf("org"));
                            this.ipInfo[1] = this.ipInfo[1].substring(0, this.ipInfo[1].indexOf("\""));
                            this.networkType = ((new StringBuilder(this.networkType + "\n")).append(this.ipInfo[1])).toString();
                        }
                    }
                }
                else if (this.progress >= 100) {
                    this.networkType = ((new StringBuilder(this.operatorName + " ")).append(this.networkType)).toString();
                } else if (this.progress > 0) {
                    this.networkType = (this.operatorName + " Social");
                } else {
                    this.networkType = (this.operatorName + " Free");
                }
            }
            this.networkType = this.networkType.toLowerCase();
            Logger2.info("[" + sessionId + "] val: " + progress + " Network detection: net: %s", this.networkType);
            if ((this.networkType.contains("wifi")) && (this.networkType.contains("etisalat-ae"))) {
                DialerService.detectedNetwork = 100;
            } else if ((this.networkType.contains("etisalat-ae")) && (this.networkType.contains("3g"))) {
                DialerService.detectedNetwork = 101;
            } else if ((this.networkType.contains("du-ae")) && (this.networkType.contains("3g"))) {
                DialerService.detectedNetwork = 104;
            } else if ((this.networkType.contains("etisalat-ae")) && (this.networkType.contains("social"))) {
                DialerService.detectedNetwork = 102;
            } else if ((this.networkType.contains("du-ae")) && (this.networkType.contains("social"))) {
                DialerService.detectedNetwork = 105;
            } else if ((this.networkType.contains("etisalat-ae")) && (this.networkType.contains("free"))) {
                DialerService.detectedNetwork = 103;
            } else if ((this.networkType.contains("du-ae")) && (this.networkType.contains("free"))) {
                DialerService.detectedNetwork = 106;
            } else if ((this.networkType.contains("du-ae")) && (this.networkType.contains("wifi"))) {
                DialerService.detectedNetwork = 107;
            } else if (this.networkType.contains("no network activity")) {
                DialerService.detectedNetwork = 0;
            } else {
                DialerService.detectedNetwork = 404;
            }
            Logger2.info("[" + this.sessionId + "] val: " + this.progress + " Network detection: detected network: %s", DialerService.detectedNetwork);
        }
        catch (Exception ex)
        {
            DialerService.detectedNetwork = 404;
            Logger2.error(ex);
        }
        AppUtils.getInstance(this.service);
        this.service.networkCheckComplete = true;
        Logger2.info("[" + this.sessionId + "] val: " + this.progress + " Network detection: detection done calling call back: %s", DialerService.detectedNetwork);
        if ((DialerService.detectedNetwork == 0) || (DialerService.detectedNetwork == 404) || (TextUtils.isEmpty(ipAddress) == false))
        {
            callback.handleEvent(DialerService.detectedNetwork);
        } else {
            if (TextUtils.isEmpty(ipAddress)) {
                try
                {
                    OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
                    TimeUnit unit = TimeUnit.MILLISECONDS;
                    clientBuilder.connectTimeout(10000, unit);
                    clientBuilder.readTimeout(10000, unit);
                    OkHttpClient okHttpClient = clientBuilder.build();
                    Request.Builder request = new Request.Builder();
                    request.url("http://ipinfo.io/ip");
                    Request req = request.build();
                    Call realCall = okHttpClient.newCall(req);
                    realCall.enqueue(new MultiHandler(28, this));
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            callback.handleEvent(DialerService.detectedNetwork);
        }
    }
}
