package com.elvalio.itelmobiledialer.signalling;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.data.CallDataStore;
import app.data.CallRecord;
import app.data.SmsRecord;
import app.dialer.callbridge.SocketCheckerThread;
import app.signalling.ConnectionSender;
import app.signalling.UdpReceiveThread;
import app.signalling.transport.ConnectionManager;
import app.signalling.transport.QuicSocketManager;
import app.signalling.transport.TcpSocketManager;
import app.signalling.transport.UdpSocketManager;
import audio.DtmfSender;
import audio.MediaDataPlayer;
import audio.RtpPacketHandler;
import com.elvalio.itelmobiledialer.protocol.builder.ConnectionWatchdog;
import com.elvalio.itelmobiledialer.protocol.builder.Extension131Header;
import extension.Extension127Header;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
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
import java.util.ArrayList;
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
    public static ArrayList<InetSocketAddress> tcpAddresses = new ArrayList<>(), udpAddresses = new ArrayList<>();
    /** Stream media: the relays the media connectors dial, the relays of a tunnelled call, and the bypass media addresses (sending needs one). */
    public static ArrayList<InetSocketAddress> socketAddresses = new ArrayList<>(), mediaRelayAddresses = new ArrayList<>(),
            socialBypassMediaAddress = new ArrayList<>();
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
    public ConnectionSender transport;
    public int bypassState = -1;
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

    /** The call: the dialog's tags and contact, the codec, the media socket and the uplink. */
    public static volatile int callAttemptCounter, callFailureCounter, codecType;
    public static volatile long totalPayloadBytes;
    public static volatile boolean debugEnabled, verboseLogging;
    public static final String CALL_SCREEN = "com.elvalio.itelmobiledialer.callframe";
    public ByteArray remoteTag = new ByteArray(100), remoteContact = new ByteArray(200), codec = new ByteArray(20),
            dialedNumber = new ByteArray(50), localAddress = new ByteArray(60);
    public int callRetryCounter, inviteCseq;
    public volatile boolean callInitiated, ivrCall, gsmCallActive, onHold, playingRingback, incomingCall, callIdFromSwitch;
    public CallRecord lastCallRecord;
    public final CallHelper callHelper = new CallHelper(this);
    public DtmfSender dtmfSender;
    public RtpPacketHandler rtpPacketHandler;
    public ConnectionWatchdog extension119Codec, extension123Codec, extension124Codec;
    public final Extension127Header extension127Header = new Extension127Header();
    public final Extension131Header extension131Header = new Extension131Header();
    public int mediaHeaderMode = -1;
    /** A tunnelled call's id (-1: none) and the random padding its stream frames carry (0: none). */
    public int mediaTunnelId = -1, mediaPadding;
    /** Stream media (signalling over a stream transport): SocketManager2 for pseudo-TLS, RTMP, SNI and TLS, the TCP managers otherwise. */
    public volatile app.socket.SocketManager2 socketMedia;
    public volatile app.socket.TcpMediaManager tcpMedia;
    public volatile DatagramSocket mediaSocket;
    public app.socket.SocketManager4 udpMedia;
    /** The sign-up server's record connection (app.signalling.TlsReceiveThread reads it and connects it again to signupServerAddress). */
    public volatile app.socket2.HandshakeSocket tlsAutoSignupSocket;
    public media.receiver.DnsPacketReceiverThread dnsMedia;
    public volatile InetSocketAddress remoteMedia;
    public volatile String dialogCallId, remoteParty, remoteVia, localTag = "";
    public long connectedTime;
    private android.media.Ringtone ringtone;

    public DialerService getDialerService() { return dialerService; }

    public static String getVersion() { return com.elvalio.itelmobiledialer.util.BuildInfo.versionName; }

    public static byte[] getHeaderBytes() { return StunProvider.getStunInfo2().HEADER.getBytes(); }

    public static byte[] getRtpHeaderTemplate() { return StunProvider.getStunInfo2().RTP_HEADER.getBytes(); }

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

    /**
     * The signalling transport DialerService.signalingMode picks: 100 UDP (rotated every
     * signallingPacketSendingLimit sends in bypass mode; extension "110" replies come DNS-wrapped),
     * 101 QUIC-like, 102 TCP SSH-style, 103 TCP "EF", 110..115 ConnectionManager modes 0..5 (MQTT,
     * pseudo-TLS, RTMP, SNI, TCP header + length or HTTP for "504", TLS); otherwise the plain socket.
     */
    ConnectionSender openTransport() {
        int m = DialerService.signalingMode;
        java.util.List<String> addresses = StunProvider.getStunInfo2().getCurrentSignalingProtocol().getAddressList();
        if (!addresses.isEmpty()) signalingAddress = com.elvalio.itelmobiledialer.protocol.ProtocolInfo.getSocketAddress(addresses.get(0));
        if (m == 100) {
            UdpSocketManager u = new UdpSocketManager(this);
            u.resume();
            return u;
        }
        if (m == 101) return new QuicSocketManager(this);
        if (m == 102 || m == 103) {
            TcpSocketManager t = new TcpSocketManager(this, m - 102);
            t.resume();
            return t;
        }
        if (m < 110 || m > 115) return null;
        ConnectionManager c = new ConnectionManager(this, m - 110);
        c.resume();
        return c;
    }

    public synchronized void startReceivers() {
        if (transport == null) transport = openTransport();
        try {
            if (signalingSocket == null || signalingSocket.isClosed()) {
                signalingSocket = new DatagramSocket();
                localPort = signalingSocket.getLocalPort();
                localIp.copy(new ByteArray(DialerUtil.getLocalIp()));
                if (receiver != null) receiver.stopReceiving();
                receiver = new UdpReceiveThread(this, "SIPRecvThread", signalingSocket, null);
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

    public void sendPresence(String status, String note) { presenceRequest("PUBLISH", status + ";" + note); }

    /** Asks the switch for the presence of numbers (one a line); its NOTIFY names its accounts among them. */
    public void subscribe(java.util.Collection<String> numbers) { presenceRequest("SUBSCRIBE", String.join("\r\n", numbers)); }

    private void presenceRequest(String method, String body) {
        if (switchAddress == null || signalingSocket == null) return;
        sendSignalingPacket(signalingSocket, request(method, username.toString()).append("Event: presence\r\nContent-Type: text/plain\r\nContent-Length: ")
                .append(new ByteArray(body).length).append("\r\n\r\n").append(body));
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
        if (lastRequest != null) sendPacket(callRequest("ACK", inviteCseq).append("Content-Length: 0\r\n\r\n"));
    }

    public void sendSignalingPacket(DatagramSocket socket, ByteArray data) { sendPacketTo(socket, data, switchAddress); }

    public void sendPacketTo(DatagramSocket socket, ByteArray data, InetSocketAddress to) {
        try {
            ByteArray out = new ByteArray(data.length + 200).append(data);
            out.length = ConnectionNotifier.encode(out.arr, out.offset, out.length);
            ConnectionSender t = to == switchAddress ? transport : null;
            if (t instanceof UdpSocketManager) ((UdpSocketManager) t).send(out, to);
            else if (t instanceof QuicSocketManager) ((QuicSocketManager) t).send(out, to);
            else if (t instanceof TcpSocketManager) ((TcpSocketManager) t).send(out);
            else if (t instanceof ConnectionManager) ((ConnectionManager) t).send(out);
            else socket.send(new DatagramPacket(out.arr, out.offset, out.length, to));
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
        if (handleCall(data.toString())) return;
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
        if (msg.startsWith("NOTIFY ")) {
            answer(msg);
            presenceNotified(msg.substring(msg.indexOf("\r\n\r\n") + 4));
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
            registered = rateQueryEnabled = registerExpires > 0;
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
     * The switch's NOTIFY body, "number;status;note" a line for each of its accounts: each becomes a subscriber (named as in the
     * contact index) with its presence state (available 0, away 1, busy 2, else 4 as when unknown) and note.
     */
    void presenceNotified(String body) {
        SQLiteDatabase db = callDataStore.dbHelper.getWritableDatabase();
        for (String line : body.split("\r\n")) {
            String[] f = line.split(";", 3);
            if (f.length < 3) continue;
            ContentValues v = new ContentValues();
            int state = java.util.Arrays.asList("available", "away", "busy").indexOf(f[1]);
            v.put("presencestate", state < 0 ? 4 : state);
            v.put("presencenote", f[2]);
            if (db.update("subscriber", v, "number = ?", new String[] {f[0]}) > 0) continue;
            v.put("number", f[0]);
            v.put("name", DialerService.contactIndex.get(f[0]));
            db.insert("subscriber", null, v);
        }
        context.getContentResolver().notifyChange(CallDataStore.subscriberUri, null);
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

    /** Drops the transport header in front of a received message. */
    public static void removeHeader(ByteArray data) {
        int h = Math.min(StunProvider.getStunInfo2().getHeaderLength(), data.length);
        data.offset += h;
        data.length -= h;
    }

    /** A message from a stream transport. */
    public void processReceivedData(ByteArray data) { processReceivedPacket(data, signalingAddress); }

    public void processReceivedBytes(byte[] b, int len) { processReceivedData(new ByteArray(b, 0, len)); }

    public void processResponse(ByteArray data, InetSocketAddress from) { handlePacket(data, from); }

    public void onServerNotResponding() {
        registered = false;
        dialerService.setRegistered(false);
    }

    public void onStunFailed() { Logger2.warn("configuration lookup failed"); }

    @Override
    public void run() { startReceivers(); }

    public static StunInfo getSettings() { return StunProvider.getStunInfo2(); }

    public static String getDefaultCodec() { return "PCMU"; }

    public static void appendRandomSuffix(ByteArray b) { appendRandom(b); }

    /** Clears the last call's dialog and opens the media socket the INVITE announces. */
    public synchronized void prepareCall() {
        endMedia();
        playingRingback = incomingCall = onHold = callIdFromSwitch = false;
        remoteMedia = null;
        if (retransmissionThread == null) {
            retransmissionThread = new RetransmissionThread();
            retransmissionThread.provider = this;
            retransmissionThread.request = new ByteArray(2000);
            retransmissionThread.sendBuffer = new ByteArray(2000);
        }
        localTag = String.valueOf(Math.abs(DialerUtil.nextRandom()));
        try {
            mediaSocket = new DatagramSocket();
            localAddress.reset().append(localIp).append(':').append(mediaSocket.getLocalPort());
        } catch (Exception e) {
            Logger2.error(e, "media socket");
        }
    }

    /**
     * The short signalling extensions send no extra header; the DNS one (signalling mode 106 or extension 110) sends
     * no Call-ID either: the call takes the one the switch's first answer to the INVITE names.
     */
    public void prepareShortSignaling() {
        extraInfo.reset();
        callIdFromSwitch = DialerService.signalingMode == 106 || StunProvider.getStunInfo2().getCurrentSignalingExtension().equalsIgnoreCase("110");
    }

    public void setSocialBypass(int on) { Logger2.info("social bypass %d", on); }

    private String sdp() {
        int pt = codec.toString().equals("PCMA") ? 8 : 0;
        String ip = localAddress.toString().split(":")[0];
        return "v=0\r\no=- " + localTag + " 1 IN IP4 " + ip + "\r\ns=call\r\nc=IN IP4 " + ip + "\r\nt=0 0\r\nm=audio "
                + mediaSocket.getLocalPort() + " RTP/AVP " + pt + " 101\r\na=rtpmap:" + pt + " " + codec + "/8000\r\na=rtpmap:101 telephone-event/8000\r\na=ptime:"
                + StunProvider.getStunInfo2().getOutgoingFramePerPacket(codec.toString()) * 20 + "\r\n";
    }

    /** The regular INVITE for number, with the call's SDP. */
    public synchronized void sendInvite(ByteArray number) {
        dialedNumber.copy(number);
        if (codec.isEmpty()) codec.append(getDefaultCodec());
        callId.copy("111".getBytes());
        appendRandomSuffix(callId);
        remoteParty = number.toString();
        String body = sdp();
        sendPacket(callRequest("INVITE", cseq).append("Contact: <sip:").append(username).append('@').append(localIp).append(':').append(localPort)
                .append(">\r\n").append(callHelper.getExtraHeader(true)).append("Content-Type: application/sdp\r\nContent-Length: ")
                .append(body.length()).append("\r\n\r\n").append(body));
    }

    /** A request inside the call's dialog: from the account to the other party. */
    private ByteArray callRequest(String method, int n) {
        String host = sipHost(), me = "<sip:" + username + "@" + host + ">;tag=" + localTag,
                other = "<sip:" + remoteParty + "@" + host + ">" + (remoteTag.isEmpty() ? "" : ";tag=" + remoteTag);
        return new ByteArray(2000).append(method).append(" sip:").append(remoteParty).append('@').append(host).append(" SIP/2.0\r\n")
                .append("Via: SIP/2.0/UDP ").append(localIp).append(':').append(localPort).append(";rport;branch=z9hG4bKPj").append(Math.abs(DialerUtil.nextRandom()))
                .append("\r\nMax-Forwards: 70\r\nFrom: ").append(incomingCall ? other : me).append("\r\nTo: ").append(incomingCall ? me : other)
                .append("\r\nCall-ID: ").append(dialogCallId == null ? callId.toString() : dialogCallId).append("\r\nCSeq: ").append(n).append(' ').append(method)
                .append("\r\nUser-Agent: ").append(userAgent).append("\r\n");
    }

    /** A response to the switch's request msg, inside the call's dialog. */
    private ByteArray callResponse(String msg, String status, String body) {
        ByteArray r = new ByteArray(2000).append("SIP/2.0 ").append(status).append("\r\n");
        for (String h : new String[] {"Via", "From", "To", "Call-ID", "CSeq"}) {
            String v = header(msg, h);
            if (v != null) r.append(h).append(": ").append(v).append(h.equals("To") && !v.contains(";tag=") ? ";tag=" + localTag : "").append("\r\n");
        }
        if (body == null) return r.append("Content-Length: 0\r\n\r\n");
        return r.append("Contact: <sip:").append(username).append('@').append(localIp).append(':').append(localPort)
                .append(">\r\nContent-Type: application/sdp\r\nContent-Length: ").append(body.length()).append("\r\n\r\n").append(body);
    }

    private static String tag(String v) {
        Matcher m = Pattern.compile(";tag=([^;>\\s]+)").matcher(v == null ? "" : v);
        return m.find() ? m.group(1) : "";
    }

    private void takeRemoteMedia(String msg) {
        Matcher c = Pattern.compile("c=IN IP4 ([0-9.]+)").matcher(msg), m = Pattern.compile("m=audio (\\d+) RTP/AVP (\\d+)").matcher(msg);
        if (c.find() && m.find()) {
            remoteMedia = new InetSocketAddress(c.group(1), Integer.parseInt(m.group(1)));
            codecType = Integer.parseInt(m.group(2));
        }
    }

    /** The call's requests and responses; false for what is not the call's. */
    synchronized boolean handleCall(String msg) {
        String cseqLine = header(msg, "CSeq"), cid = header(msg, "Call-ID");
        if (cseqLine == null) return false;
        if (callIdFromSwitch && callInitiated && cid != null && msg.startsWith("SIP/2.0 ") && cseqLine.endsWith("INVITE")) {
            callIdFromSwitch = false;
            callId.reset().append(cid);
            dialogCallId = cid;
        }
        // an outgoing call's answers may come before the INVITE's sender has recorded the dialog
        boolean ours = cid != null && (cid.equals(dialogCallId) || callInitiated && dialogCallId == null && cid.equals(callId.toString()));
        if (msg.startsWith("INVITE ")) {
            if (callState != CallState.IDLE && !ours) {
                sendPacket(callResponse(msg, "486 Busy Here", null));
                return true;
            }
            if (ours) return true;
            prepareCall();
            incomingCall = true;
            dialogCallId = cid;
            remoteParty = Pattern.compile("sips?:([^@;>]+)@").matcher(header(msg, "From")).results().findFirst().map(r -> r.group(1)).orElse("");
            remoteTag.reset().append(tag(header(msg, "From")));
            takeRemoteMedia(msg);
            codec.reset().append(codecType == 8 ? "PCMA" : "PCMU");
            lastCallRecord = new CallRecord();
            lastCallRecord.number = remoteParty;
            lastCallRecord.date = System.currentTimeMillis();
            lastCallRecord.type = 2;
            sendPacket(callResponse(msg, "180 Ringing", null));
            lastRequest = callResponse(msg, "200 OK", sdp());
            remoteVia = msg;
            context.startActivity(new Intent(context, CallFrameGUIActivity.class).putExtra("number", remoteParty).putExtra("incoming", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            ringtone = android.media.RingtoneManager.getRingtone(context, android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_RINGTONE));
            if (ringtone != null) ringtone.play();
            callState = CallState.INVITE;
            return true;
        }
        if (!ours) return false;
        if (msg.startsWith("BYE ") || msg.startsWith("CANCEL ")) {
            sendPacket(callResponse(msg, "200 OK", null));
            if (msg.startsWith("CANCEL ")) sendPacket(callResponse(remoteVia, "487 Request Terminated", null));
            endCall();
            return true;
        }
        if (msg.startsWith("ACK ")) return true;
        if (!msg.startsWith("SIP/2.0 ")) return false;
        int code = Integer.parseInt(msg.substring(8, 11));
        if (!cseqLine.endsWith("INVITE")) return true;
        if (retransmissionThread != null) retransmissionThread.resetIfState(InCallRetransmissionThread.State.INVITE);
        if (code == 180 || code == 183) {
            callState = CallState._183_PROGRESS;
            playingRingback = true;
            startMedia();
            showStatus(context.getString(R.string.call_progressing));
        } else if (code >= 200 && code < 300) {
            remoteTag.reset().append(tag(header(msg, "To")));
            takeRemoteMedia(msg);
            sendPacket(callRequest("ACK", Integer.parseInt(cseqLine.split(" ")[0])).append("Content-Length: 0\r\n\r\n"));
            if (callState != CallState._200_OK) onAnswered();
        } else if (code >= 300) {
            sendPacket(callRequest("ACK", Integer.parseInt(cseqLine.split(" ")[0])).append("Content-Length: 0\r\n\r\n"));
            callFailureCounter++;
            // before the INVITE's sender has counted the attempt, CallHelper.onInviteSent ends the call
            if (callAttemptCounter > 0) endCall();
        }
        return true;
    }

    /** Answered either way: the uplink starts and the call screen shows it connected. */
    public void onAnswered() {
        callState = CallState._200_OK;
        playingRingback = false;
        if (ringtone != null) ringtone.stop();
        connectedTime = System.currentTimeMillis();
        if (lastCallRecord != null && incomingCall) lastCallRecord.type = 1;
        startMedia();
        if (remoteMedia != null) {
            dtmfSender = new DtmfSender(this, remoteMedia);
            dtmfSender.start();
        }
        showStatus(context.getString(R.string.connected));
    }

    /** Our side ends the call: BYE when answered, CANCEL while ours rings, 603 to a ringing incoming call. */
    public synchronized void hangUp() {
        if (callState == CallState.IDLE) return;
        if (callState == CallState._200_OK) sendPacket(callRequest("BYE", ++cseq).append("Content-Length: 0\r\n\r\n"));
        else if (incomingCall) sendPacket(callResponse(remoteVia, "603 Decline", null));
        else sendPacket(callRequest("CANCEL", inviteCseq).append("Content-Length: 0\r\n\r\n"));
        endCall();
    }

    /** The downlink: RTP from the media socket to the player (the ringback while it rings). */
    private void startMedia() {
        if (MediaDataPlayer.instance != null && MediaDataPlayer.instance.provider != this) {
            MediaDataPlayer.instance.running = false;
            MediaDataPlayer.instance = null;
        }
        if (rtpPacketHandler == null) {
            rtpPacketHandler = new RtpPacketHandler();
            rtpPacketHandler.sipProvider = this;
            rtpPacketHandler.mediaDataPlayer = MediaDataPlayer.getInstance(this);
            rtpPacketHandler.protocolDecoder = new ConnectionWatchdog();
            extension119Codec = new ConnectionWatchdog();
            extension123Codec = new ConnectionWatchdog();
            extension124Codec = new ConnectionWatchdog();
        }
        rtpPacketHandler.startPlayback();
        // the DNS extension: media answers come DNS-wrapped, one to each socket the uplink sends from
        if ((DialerService.serverType == 106 || StunProvider.getStunInfo2().getCurrentSignalingExtension().equalsIgnoreCase("110"))
                && (dnsMedia == null || !dnsMedia.isAlive())) {
            dnsMedia = new media.receiver.DnsPacketReceiverThread("DnsMediaReceiver");
            dnsMedia.provider = this;
            dnsMedia.rbtPlayer = rtpPacketHandler.mediaDataPlayer;
            dnsMedia.packetSink = rtpPacketHandler;
            dnsMedia.start();
        }
        if (StunProvider.getStunInfo2().enableSocialBypass == 1 && remoteMedia != null) {
            udpAddresses.clear();
            udpAddresses.add(remoteMedia);
            if (udpMedia == null) udpMedia = new app.socket.SocketManager4(this);
            udpMedia.resume();
        }
        startStreamMedia();
    }

    /**
     * Signalling over a stream transport takes the call's media along the same kind of connection to the relay at
     * the transport's address: pseudo-TLS, RTMP, SNI and TLS (111, 112, 113, 115) through SocketManager2 types 0..3;
     * SSH-style (102), MQTT (110) and plain or HTTP TCP (103, 114) through the TCP managers.
     */
    private void startStreamMedia() {
        int m = DialerService.signalingMode;
        if (m != 102 && m != 103 && (m < 110 || m > 115) || signalingAddress == null) return;
        if (!socketAddresses.contains(signalingAddress)) {
            socketAddresses.clear();
            socketAddresses.add(signalingAddress);
            socialBypassMediaAddress.clear();
            socialBypassMediaAddress.add(signalingAddress);
        }
        if (m == 111 || m == 112 || m == 113 || m == 115) {
            if (socketMedia == null) socketMedia = new app.socket.SocketManager2(this, m == 115 ? 3 : m - 111);
            if (socketMedia.isPaused()) socketMedia.resume();
        } else {
            if (tcpMedia == null) tcpMedia = m == 102 ? new app.socket.SshSocketManager(this) : m == 110 ? new app.socket.SocketManager(this) : new app.socket.SocketManager3(this);
            tcpMedia.resume();
        }
    }

    /** The uplink's RTP: over the stream media when there is one, else by UDP (the bypass sockets or the media socket). */
    public void sendMedia(DatagramPacket p) throws java.io.IOException {
        if (socketMedia != null && !socketMedia.isPaused()) socketMedia.sendPacket(p);
        else if (tcpMedia != null && !tcpMedia.keepAliveTimer.paused) tcpMedia.sendPacket(p);
        else if (StunProvider.getStunInfo2().enableSocialBypass == 1 && udpMedia != null) udpMedia.send(p);
        else mediaSocket.send(p);
    }

    /** DNS-wrapped media: each packet leaves from a fresh socket, whose one answer dnsMedia reads. */
    public void sendDnsMedia(DatagramPacket d) throws java.io.IOException {
        DatagramSocket s = new DatagramSocket();
        s.send(d);
        dnsMedia.restart(s, mediaKey == null ? null : mediaKey.toString());
    }

    /** Media from another address than announced (social bypass) is answered there. */
    public void updateMediaAddress(java.net.SocketAddress a) { remoteMedia = (InetSocketAddress) a; }

    private void endMedia() {
        if (ringtone != null) ringtone.stop();
        ringtone = null;
        if (rtpPacketHandler != null) {
            rtpPacketHandler.stopRingback();
            rtpPacketHandler.pausePlayback();
        }
        if (dtmfSender != null) dtmfSender.shutdown();
        dtmfSender = null;
        if (udpMedia != null) udpMedia.pause();
        if (socketMedia != null) socketMedia.stop();
        if (tcpMedia != null) tcpMedia.pause();
        if (dnsMedia != null) {
            dnsMedia.running = false;
            dnsMedia.restart(null, null);
            dnsMedia = null;
        }
        if (mediaSocket != null) mediaSocket.close();
    }

    /** The call is over: media stops, the call log gets its row, the call screen closes. */
    public synchronized void endCall() {
        if (callState == CallState.IDLE) return;
        boolean answered = callState == CallState._200_OK;
        callState = CallState.IDLE;
        playingRingback = callInitiated = false;
        dialogCallId = null;
        lastRequest = null;
        endMedia();
        CallRecord r = lastCallRecord;
        if (r != null && callDataStore != null) {
            r.duration = answered ? System.currentTimeMillis() - connectedTime : 0;
            r.minInSec = 60;
            callDataStore.insertCallLog(r);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(CALL_SCREEN).putExtra("call_finish", "1"));
    }

    public void showStatus(String status) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(CALL_SCREEN).putExtra("display_status", status));
    }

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
