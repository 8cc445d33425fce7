package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import app.data.CallDataStore;
import app.data.SmsRecord;
import app.dialer.callbridge.SocketCheckerThread;
import app.signalling.UdpReceiveThread;
import com.elvalio.itelmobiledialer.newMessaging.Messenger;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.ConnectionNotifier;
import com.elvalio.itelmobiledialer.util.DialerUtil;
import com.sabur.k69119.R;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import logging.Logger2;

/** The SIP user agent: registration with digest authentication over the signalling socket. */
public final class SIPProvider implements Runnable {
    public static volatile boolean active, debug, registered, imRegistered, loginFlag, altDecryptionEnabled,
            randomizeStunPorts, serviceRunning, rateQueryEnabled, networkRefreshEnabled = true;
    public static final Random random = new SecureRandom();
    public static volatile CallState callState = CallState.IDLE;
    public static volatile InetSocketAddress switchAddress, signalingAddress, smsServerAddress, balanceServerAddress,
            rateServerAddress, topUpServerAddress, signupServerAddress;
    public static volatile String balance = "", currency = "";
    public static ByteArray localIp = new ByteArray(50);
    /** SHA-256 of the maker's signing certificate. The maker's digest is not held by this project. */
    static final byte[] MAKER_CERT_SHA256 = null;
    private static final Pattern PARAM = Pattern.compile("(\\w+)=\"?([^\",]*)\"?");

    public Context context;
    public DialerService dialerService;
    public StunProvider stunProvider;
    public CallDataStore callDataStore;
    public SipPacketState packetState;
    public final Messenger messenger = new Messenger(this);
    public SipRegistrationThread registrationThread;
    public RetransmissionThread retransmissionThread;
    public volatile DatagramSocket signalingSocket;
    public UdpReceiveThread receiver;
    public ByteArray username = new ByteArray(50), password = new ByteArray(50), operatorCode = new ByteArray(20),
            extraInfo = new ByteArray(50), imei = new ByteArray(20), statusInfo = new ByteArray(50), lastRequest;
    public ByteArray requestLine, responseLine, callId, fromTag, branch, publicIp, via, fromUser, fromHost, fromPort,
            fromName, toUser, toHost, toPort, toName, contactUser, contactHost, contactPort, contactName, proxyUser,
            proxyHost, proxyPort, proxyName, authNonce, realm, expires, messageBuffer, localSdp, remoteSdp,
            localMediaAddress, remoteMediaAddress, mediaKey, authorization, displayName = new ByteArray(150), messageBody,
            encryptionKey, decryptionKey, callerNumber, calleeNumber, callerName, calleeName, sendBuffer, ratePrefix, deviceId;
    public Object registerTimer, inviteTimer, byeTimer, cancelTimer, optionsTimer, heartbeatTimer, messageTimer,
            presenceTimer, subscribeTimer, notifyTimer, referTimer, infoTimer, updateTimer, prackTimer, keepAliveTimer,
            primaryReceiver, secondaryReceiver, udpReceiver, primaryPacketBuilder, secondaryPacketBuilder,
            primaryHeaderBuilder, secondaryHeaderBuilder, primaryBodyBuilder, secondaryBodyBuilder, primaryAnalyzer,
            secondaryAnalyzer, primaryMessageBuilder, secondaryMessageBuilder, primaryAttributeBuilder,
            secondaryAttributeBuilder, primarySettings, secondarySettings, primaryCancellable, secondaryCancellable,
            primaryCodec, secondaryCodec, primaryParameterBuilder, secondaryParameterBuilder, primaryRecordBuilder,
            secondaryRecordBuilder, primarySegmentBuilder, secondarySegmentBuilder, primaryPayloadBuilder,
            secondaryPayloadBuilder, primaryBlockBuilder, secondaryBlockBuilder, primaryEntryBuilder,
            secondaryEntryBuilder, primaryFieldBuilder, secondaryFieldBuilder;
    public boolean initialized, inCall, authenticated, usingTcp, muted, closed, pinValidated;
    public int cseq, retryCount, registerCount, callCount, errorCount, messageCount, localPort, remotePort,
            protocolType, lastResponseCode, audioMode, videoMode, transportMode, callType, authAttempts;
    public volatile int pendingRegisterCount;
    public long lastMessageTime, createdTime;
    public String sessionId, userAgent = "", defaultTag, statusMessage, lastMessage;
    private int registerExpires = 60;

    public DialerService getDialerService() { return dialerService; }

    public static String getVersion() { return com.elvalio.itelmobiledialer.util.BuildInfo.versionName; }

    public static byte[] getHeaderBytes() { return StunProvider.getStunInfo2().HEADER.getBytes(); }

    public static void initialize() { callState = CallState.IDLE; }

    /** The installed package's signing certificate against the maker's: 1 only when they match. */
    public int isValidSigning(DialerService service) {
        try {
            PackageInfo info = service.getPackageManager().getPackageInfo(service.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures == null) return 0;
            for (Signature s : info.signatures) {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(s.toByteArray());
                if (MAKER_CERT_SHA256 != null && MessageDigest.isEqual(digest, MAKER_CERT_SHA256)) return 1;
            }
        } catch (Exception e) {
            Logger2.error(e, "signing check");
        }
        return 0;
    }

    public void setActive(boolean on) { active = on; }

    /** Reads the account from the settings and the kept configuration for the current network. */
    public void loadSettings() {
        SharedPreferences p = context.getSharedPreferences("MobileDialer", 0);
        username = new ByteArray(p.getString("username", ""));
        password = new ByteArray(p.getString("password", ""));
        operatorCode = new ByteArray(dialerService.getOpcode());
        stunProvider.loadStunInfoForNetwork(app.dialer.callbridge.NetworkDetector.toNetworkCode(DialerService.networkCode));
        StunInfo info = StunProvider.getStunInfo2();
        if (info.isSwitchIpIntAndPortInvalid()) StunProvider.initStunThread(stunProvider);
        else if (switchAddress == null) switchAddress = new InetSocketAddress(DialerUtil.intToIp(info.switchIPInt), info.SWITCH_PORT);
        if (rateServerAddress == null && info.rateServerPort != 0) rateServerAddress = new InetSocketAddress(DialerUtil.intToIp(info.rateServerIP), info.rateServerPort);
        if (smsServerAddress == null && info.smsServerPort != 0) smsServerAddress = new InetSocketAddress(DialerUtil.intToIp(info.smsServerIP), info.smsServerPort);
        if (signupServerAddress == null && !info.isAutoSignupIpInvalid()) signupServerAddress = new InetSocketAddress(DialerUtil.intToIp(info.signupInt), info.AUTOSIGNUP_PORT);
    }

    public synchronized void startReceivers() {
        try {
            if (signalingSocket == null || signalingSocket.isClosed()) {
                signalingSocket = new DatagramSocket();
                localPort = signalingSocket.getLocalPort();
                localIp.copy(new ByteArray(DialerUtil.getLocalIp()));
                if (receiver != null) receiver.stopReceiving();
                receiver = new UdpReceiveThread(this, "SIPRecvThread", signalingSocket, (String) null);
                receiver.start();
            }
        } catch (Exception e) {
            Logger2.error(e, "startReceivers");
        }
        startRegistration();
    }

    public void startRegistration() {
        if (registrationThread == null || !registrationThread.isAlive()) {
            registrationThread = new SipRegistrationThread(this, "UDP");
            registrationThread.start();
        } else {
            registrationThread.unpause();
        }
    }

    public void startRegistration(int exp) {
        registerExpires = exp;
        startRegistration();
    }

    public void refresh() { refreshRegistration(registerExpires); }

    public void refreshRegistration(int exp) { sendRegister(exp); }

    public void sendRegistration(int exp) { sendRegister(exp); }

    /** Network changed: a new socket, then register again. */
    public void handleNetworkChange() {
        reconnect(0);
    }

    public synchronized void reconnect(int delay) {
        if (signalingSocket != null) signalingSocket.close();
        registered = false;
        authNonce.reset();
        startReceivers();
        sendRegister(registerExpires);
    }

    public void sendSocialRegister() { sendRegister(registerExpires); }

    public void login(String user, String pass, boolean save) {
        username = new ByteArray(user);
        password = new ByteArray(pass);
        if (save) context.getSharedPreferences("MobileDialer", 0).edit().putString("username", user).putString("password", pass).commit();
        sendRegister(registerExpires);
    }

    public void resetPinCheck() { pinValidated = false; }

    public static void appendRandom(ByteArray b) { b.append(DialerUtil.nextRandom()); }

    /** The switch's host:port, the domain of the account's SIP address. */
    public static void appendDomain(ByteArray b) { b.append(switchAddress.getAddress().getHostAddress()).append(':').append(switchAddress.getPort()); }

    private String sipHost() { return switchAddress.getAddress().getHostAddress() + ":" + switchAddress.getPort(); }

    private ByteArray request(String method, String user) { return request(method, user, user); }

    private ByteArray request(String method, String user, String to) {
        cseq++;
        String lip = localIp + ":" + localPort, host = sipHost();
        return new ByteArray(2000).append(method).append(" sip:").append(host).append(" SIP/2.0\r\n")
                .append("Via: SIP/2.0/UDP ").append(lip).append(";rport;branch=z9hG4bKPj").append(DialerUtil.nextRandom()).append("\r\n")
                .append("Max-Forwards: 70\r\nFrom: <sip:").append(user).append('@').append(host).append(">;tag=").append(fromTag).append("\r\n")
                .append("To: <sip:").append(to).append('@').append(host).append(">\r\nCall-ID: ").append(callId).append('@').append(localIp)
                .append("\r\nCSeq: ").append(cseq).append(' ').append(method).append("\r\nUser-Agent: ").append(userAgent).append("\r\n");
    }

    public synchronized void sendRegister(int exp) {
        if (switchAddress == null || signalingSocket == null || username.isEmpty()) return;
        if (callId.isEmpty()) callId.append(DialerUtil.generateId());
        if (fromTag.isEmpty()) fromTag.append(DialerUtil.nextRandom());
        registerExpires = exp > 0 ? exp : registerExpires;
        String user = username.toString(), uri = "sip:" + sipHost();
        ByteArray r = request("REGISTER", user).append("Contact: <sip:").append(user).append('@').append(localIp).append(':')
                .append(localPort).append(">\r\nExpires: ").append(exp).append("\r\n");
        if (!authNonce.isEmpty()) {
            String ha1 = md5(user + ":" + realm + ":" + password), ha2 = md5("REGISTER:" + uri);
            r.append("Authorization: Digest username=\"").append(user).append("\", realm=\"").append(realm)
                    .append("\", nonce=\"").append(authNonce).append("\", uri=\"").append(uri).append("\", response=\"")
                    .append(md5(ha1 + ":" + authNonce + ":" + ha2)).append("\", algorithm=MD5\r\n");
        }
        r.append("Content-Length: 0\r\n\r\n");
        pendingRegisterCount++;
        sendSignalingPacket(signalingSocket, r);
    }

    public void sendPresence(String status, String note) {
        if (switchAddress == null || signalingSocket == null) return;
        String body = status + ";" + note;
        sendSignalingPacket(signalingSocket, request("PUBLISH", username.toString()).append("Event: presence\r\nContent-Type: text/plain\r\nContent-Length: ")
                .append(body.length()).append("\r\n\r\n").append(body));
    }

    /** Sign-up requests to the sign-up server (100 sign-up, 101 PIN verification, 102 voice call): "code;phone;op code;device[;pin]". */
    public void sendMessage(int code, String pin) {
        if (signupServerAddress == null || signalingSocket == null) return;
        String body = code + ";" + context.getSharedPreferences("MobileDialer", 0).getString("phone", "") + ";" + dialerService.getOpcode()
                + ";" + DialerUtil.getDeviceId(context) + (pin == null ? "" : ";" + pin);
        sendPacketTo(signalingSocket, new ByteArray(body), signupServerAddress);
    }

    /** An IM to a number or group through the switch; returns its CSeq, -1 when not connected. */
    public synchronized int sendIm(String to, String headers, String body) {
        if (switchAddress == null || signalingSocket == null) return -1;
        sendSignalingPacket(signalingSocket, request("MESSAGE", username.toString(), to).append(headers)
                .append("Content-Type: text/plain\r\nContent-Length: ").append(new ByteArray(body).length).append("\r\n\r\n").append(body));
        return cseq;
    }

    public void startHeartbeat() {
        if (switchAddress != null && signalingSocket != null)
            sendSignalingPacket(signalingSocket, request("OPTIONS", username.toString()).append("Content-Length: 0\r\n\r\n"));
    }

    public void sendPacket(ByteArray data) { sendSignalingPacket(signalingSocket, data); }

    public void acknowledge() {
        if (lastRequest != null) sendPacket(request("ACK", username.toString()).append("Content-Length: 0\r\n\r\n"));
    }

    public void sendSignalingPacket(DatagramSocket socket, ByteArray data) { sendPacketTo(socket, data, switchAddress); }

    public void sendPacketTo(DatagramSocket socket, ByteArray data, InetSocketAddress to) {
        try {
            ByteArray out = new ByteArray(data.length + 64).append(data);
            out.length = ConnectionNotifier.encode(out.arr, out.offset, out.length);
            socket.send(new DatagramPacket(out.arr, out.offset, out.length, to));
        } catch (Exception e) {
            Logger2.error(e, "send to %s", to);
        }
    }

    public static String header(String msg, String name) {
        Matcher m = Pattern.compile("(?im)^" + name + ":[ \\t]*(.*?)\\s*$").matcher(msg);
        return m.find() ? m.group(1) : null;
    }

    /** A SIP message from the switch. */
    public void processReceivedPacket(ByteArray data, InetSocketAddress from) {
        if (data.length > 4 && data.arr[data.offset] == 1 && (data.arr[data.offset + 1] & 0xFF) == 0x81) {
            smsAnswered(data);
            return;
        }
        String msg = data.toString();
        if (signupServerAddress != null && signupServerAddress.equals(from)) {
            dialerService.onSignupReply(msg);
            return;
        }
        if (msg.startsWith("MESSAGE ")) {
            answer(msg);
            messenger.receive(msg);
            return;
        }
        if (!msg.startsWith("SIP/2.0 ")) return;
        int code = Integer.parseInt(msg.substring(8, 11));
        String cseqLine = header(msg, "CSeq");
        if (cseqLine != null && cseqLine.endsWith("MESSAGE")) messenger.onResponse(Integer.parseInt(cseqLine.split(" ")[0]), code);
        int rate = ratePrefix == null ? -1 : msg.indexOf(ratePrefix.toString());
        if (cseqLine != null && cseqLine.endsWith("INFO") && rate >= 0)
            dialerService.broadcast(DialerService.ACTION_RATE, msg.substring(rate + ratePrefix.length).split("\r\n")[0].trim());
        if (cseqLine == null || !cseqLine.endsWith("REGISTER")) return;
        lastResponseCode = code;
        if (code == 401 || code == 407) {
            String auth = header(msg, code == 401 ? "WWW-Authenticate" : "Proxy-Authenticate");
            if (auth == null) return;
            Matcher m = PARAM.matcher(auth);
            while (m.find()) {
                if (m.group(1).equals("realm")) realm.copy(new ByteArray(m.group(2)));
                else if (m.group(1).equals("nonce")) authNonce.copy(new ByteArray(m.group(2)));
            }
            if (authAttempts++ < 3) sendRegister(registerExpires);
        } else if (code >= 200 && code < 300) {
            authAttempts = 0;
            pendingRegisterCount = 0;
            pinValidated = true;
            registered = registerExpires > 0;
            dialerService.setRegistered(registered);
            dialerService.setStatusText(dialerService.getString(registered ? R.string.registered : R.string.registering));
            if (registered && switchAddress != null) new SocketCheckerThread(this, balanceRequest());
        } else if (code >= 300) {
            authAttempts = 0;
            registered = false;
            dialerService.setRegistered(false);
            dialerService.setStatusText(dialerService.getStatusMessage(code));
        }
    }

    private void answer(String msg) {
        ByteArray r = new ByteArray(600).append("SIP/2.0 200 OK\r\n");
        for (String h : new String[] {"Via", "From", "To", "Call-ID", "CSeq"}) {
            String v = header(msg, h);
            if (v != null) r.append(h).append(": ").append(v).append("\r\n");
        }
        sendPacket(r.append("Content-Length: 0\r\n\r\n"));
    }

    /**
     * The SMS server's answer to SipRequestThread mode 2: 01 81 len16, then the request's 01 02 (number) and
     * 01 03 (text) and 01 0A (one status byte, 0 = accepted). It ends the resending and logs the SMS.
     */
    void smsAnswered(ByteArray d) {
        SmsRecord r = new SmsRecord();
        int status = -1;
        for (int i = d.offset + 4, end = d.offset + d.length; i + 4 <= end; ) {
            int tag = d.arr[i + 1] & 0xFF, n = ((d.arr[i + 2] & 0xFF) << 8) | (d.arr[i + 3] & 0xFF);
            if (tag == 2) r.number = new String(d.arr, i + 4, n, java.nio.charset.StandardCharsets.UTF_8);
            else if (tag == 3) r.content = new String(d.arr, i + 4, n, java.nio.charset.StandardCharsets.UTF_8);
            else if (tag == 0x0A && n > 0) status = d.arr[i + 4];
            i += 4 + n;
        }
        r.type = status == 0 ? 0 : 1;
        r.date = System.currentTimeMillis();
        if (packetState.state > 0) packetState.state--;
        callDataStore.insertSms(r);
    }

    /** The balance query SocketCheckerThread sends to the switch. */
    ByteArray balanceRequest() {
        return request("INFO", username.toString()).append("Content-Type: text/plain\r\nContent-Length: 7\r\n\r\nBalance");
    }

    /** The switch's answer to a balance query. */
    public void handlePacket(ByteArray data, InetSocketAddress from) {
        String msg = data.toString(), b = header(msg, "Balance");
        if (b == null) return;
        balance = b;
        String c = header(msg, "Currency");
        currency = c == null ? "" : c;
        dialerService.setBalanceText(dialerService.getString(R.string.balance_colon) + balance + " " + currency);
    }

    public void processResponse(ByteArray data, InetSocketAddress from) { handlePacket(data, from); }

    public void onServerNotResponding() {
        registered = false;
        dialerService.setRegistered(false);
    }

    public void onStunFailed() { Logger2.warn("configuration lookup failed"); }

    @Override
    public void run() { startReceivers(); }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
