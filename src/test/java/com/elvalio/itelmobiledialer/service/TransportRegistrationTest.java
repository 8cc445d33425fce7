package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.signalling.transport.UdpSocketManager;
import audio.RtpPacketHandler;
import com.elvalio.itelmobiledialer.protocol.ProtocolInfo;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSubscriptionManager;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import stubs.Switch;
import stubs.SwitchTransports;

/** Registration, and a call with its media, over each signalling transport the configuration (signalingMode, protocol extension) selects. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(sdk = 35)
public class TransportRegistrationTest extends ServiceTestBase {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> kinds() {
        return Arrays.asList(new Object[][] {{"udp", 100, "0"}, {"dns", 100, "110"}, {"quic", 101, "0"}, {"ssh", 102, "0"},
                {"ef", 103, "0"}, {"mqtt", 110, "0"}, {"ptls", 111, "0"}, {"rtmp", 112, "0"}, {"sni", 113, "0"},
                {"tcp", 114, "0"}, {"http", 114, "504"}, {"tls", 115, "0"}});
    }

    private final String kind, ext;
    private final int mode;

    public TransportRegistrationTest(String kind, int mode, String ext) {
        this.kind = kind;
        this.mode = mode;
        this.ext = ext;
    }

    private static SSLContext selfSigned() throws Exception {
        File ks = File.createTempFile("switch", ".p12");
        ks.delete();
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", ks.getPath(), "-storepass",
                "secret", "-alias", "switch", "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-validity", "2", "-storetype", "PKCS12")
                .inheritIO().start().waitFor();
        KeyStore k = KeyStore.getInstance("PKCS12");
        k.load(new FileInputStream(ks), "secret".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(k, "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(k);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ctx;
    }

    private static boolean free(int port) {
        try (java.net.ServerSocket s = new java.net.ServerSocket(port, 50, java.net.InetAddress.getLoopbackAddress())) {
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    @Test
    public void registersThroughTheTransport() throws Exception {
        // UDP kinds are sent to the switch address; pseudo-TLS and plain TCP without "504" dial the switch port + 22 under the
        // XOR-encoding flag (+ 1 without it), as the balance is asked at the switch port + 1 and + 2 (a switch whose + 22 is taken gives way).
        boolean xor = kind.equals("ptls") || kind.equals("tcp");
        Switch first = new Switch(0).start();
        for (int i = 0; xor && i < 20 && !free(first.getPort() + 22); i++) {
            first.stop();
            first = new Switch(0).start();
        }
        Switch sw = first;
        SSLContext before = SSLContext.getDefault();
        sw.setAccount("alice", "secret", new BigDecimal("3.00"));
        SwitchTransports t = new SwitchTransports(sw, 0);
        if (kind.equals("tls")) SSLContext.setDefault(t.tls = selfSigned());
        int port = t.listen(kind, xor ? sw.getPort() + 22 : 0);
        StunInfo info = new StunInfo();
        info.switchIPInt = 0x7f000001;
        info.SWITCH_IP.append("127.0.0.1");
        info.useXorEncoding = xor;
        info.SWITCH_PORT = kind.equals("udp") || kind.equals("dns") || kind.equals("quic") ? port : sw.getPort();
        info.protocolAddresses = new ArrayList<>(Arrays.asList(new ProtocolInfo(ext + "@127.0.0.1:" + port)));
        info.duSignallingDomain = new ArrayList<>(Arrays.asList("cdn.example.com"));
        info.maxNumberOfTLSConnection = 1;
        // a call's media goes along the same kind of connection; the TCP kinds frame it by the media extension
        info.duMediaDomain = new ArrayList<>(Arrays.asList("media.example.com"));
        info.mediaEncodeExtension.append(kind.equals("ssh") ? "505" : kind.equals("mqtt") ? "507" : kind.equals("http") ? "504" : "");
        // Bypass mode: UDP and QUIC rotate their socket; TCP "EF" moves each send to the next receiver and fresh socket.
        info.enableSocialBypass = kind.equals("udp") || kind.equals("quic") || kind.equals("ef") ? 1 : 0;
        info.socialPacketSendingLimit = 1;
        info.signallingPacketSendingLimit = 2;
        StunProvider.cachedStunInfo = info;
        DialerService.signalingMode = mode;
        if (kind.equals("ef")) {
            // The "EF" network: Etisalat mobile data on which the probed sites do not answer; there the ping threads poll.
            android.net.ConnectivityManager cm = (android.net.ConnectivityManager) context.getSystemService("connectivity");
            android.net.NetworkInfo mobile = org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                    android.net.ConnectivityManager.TYPE_MOBILE, 0, true, android.net.NetworkInfo.State.CONNECTED);
            org.robolectric.util.ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
            shadowOf(cm).setActiveNetworkInfo(mobile);
            ShadowSubscriptionManager.setDefaultDataSubscriptionId(1);
            shadowOf(context.getSystemService(android.telephony.SubscriptionManager.class)).setActiveSubscriptionInfos(
                    ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).setMcc("424").setMnc("02").buildSubscriptionInfo());
        }
        try {
            settings("4711", "alice", "secret");
            DialerService service = startService();
            assertTrue(kind + " registered", await(() -> sw.isRegistered("alice") && SIPProvider.registered, 15000));
            assertTrue(kind + " balance", await(() -> service.balanceText.contains("3.00"), 10000));
            if (kind.equals("ef")) assertTrue("EF network", await(() -> network.NetworkState.type == 4, 15000));
            if (kind.equals("udp") || kind.equals("quic") || kind.equals("dns")) {
                // Bypass mode: the socket is replaced every signallingPacketSendingLimit sends (DNS: after each answer).
                assertTrue("rotated", await(() -> t.sourcePorts.size() >= 3, 15000));
                if (kind.equals("udp")) assertTrue(((UdpSocketManager) service.sipProvider.transport).generation >= 2);
                // DNS: an answer closes the socket it came to, and the next request still goes out (from a fresh one)
                for (int i = 0; kind.equals("dns") && i < 3; i++) {
                    service.sipProvider.registrationThread.paused = true;
                    Thread.sleep(i == 0 ? 1000 : 200);
                    int r = t.requests.get();
                    service.sipProvider.sendRegister(60);
                    assertTrue("request " + i, await(() -> t.requests.get() > r && service.sipProvider.pendingRegisterCount == 0, 5000));
                }
                service.sipProvider.registrationThread.unpause();
                // A short call: the switch echoes the media (bypass mode: to the rotating UDP media sockets), QUIC-like in media extension 114.
                if (kind.equals("quic")) info.mediaEncodeExtension = new ByteArray("114");
                // DNS: the short INVITE (no Call-ID, no media address); the media goes DNS-wrapped.
                if (kind.equals("dns")) info.byteSaver = 3;
                sw.addNumber("8801711000000");
                RtpPacketHandler.resetDecodedCount();
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("startcall", "8801711000000"));
                assertTrue(kind + " call with media", await(() -> {
                    shadowOf(Looper.getMainLooper()).idle();
                    Switch.Call c = sw.getCall("8801711000000");
                    return c != null && c.rtpPackets > 5 && RtpPacketHandler.decodedCount > 5;
                }, 15000));
                service.sipProvider.hangUp();
            } else {
                assertTrue(t.connections.get() > 0);
                // A call: its media goes both ways along the same kind of connection (EF: the switch's 180 and 200 come on the ping threads' polls).
                // a second call takes its media along again: the first one's end paused the media connector
                for (int n = 0; n < 2; n++) {
                    sw.addNumber("8801711000000");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("startcall", "8801711000000"));
                    int d = RtpPacketHandler.decodedCount, e = t.mediaFrames.get();
                    assertTrue("media both ways, call " + n, await(() -> {
                        shadowOf(Looper.getMainLooper()).idle();
                        return t.mediaFrames.get() > e + 5 && RtpPacketHandler.decodedCount > d + 5;
                    }, 15000));
                    if (n == 0) {
                        service.sipProvider.hangUp();
                        assertTrue(await(() -> SIPProvider.callState == com.elvalio.itelmobiledialer.util.CallState.IDLE, 5000));
                    }
                }
                // The switch drops its connections: the transport connects again and is answered, and the media comes back.
                int c = t.connections.get(), r = t.requests.get();
                t.closeAll();
                int f = t.mediaFrames.get(), d = RtpPacketHandler.decodedCount;
                assertTrue("reconnected", await(() -> {
                    service.sipProvider.sendRegister(60);
                    return t.connections.get() > c && t.requests.get() > r + 1 && SIPProvider.registered;
                }, 15000));
                assertTrue("media reconnected", await(() -> t.mediaFrames.get() > f + 5 && RtpPacketHandler.decodedCount > d + 5, 15000));
                service.sipProvider.hangUp();
            }
        } finally {
            DialerService.signalingMode = DialerService.networkCode = network.NetworkState.type = 0;
            SSLContext.setDefault(before);
            sw.stop();
        }
    }
}
