package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.sabur.k69119.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.math.BigDecimal;

import app.dialer.callbridge.NetworkDetector;
import app.inputmethod.CallbackDispatcher;

import stubs.IpEcho;
import stubs.Switch;

/** Registration begun behind the signing check: the StunInfo a passed check would have kept points at the stand-in switch. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RegistrationTest extends ServiceTestBase {
    private Switch start() throws Exception {
        Switch sw = new Switch(0).start();
        sw.setAccount("alice", "secret", new BigDecimal("12.50"));
        switchInfo(sw);
        return sw;
    }

    @Test
    public void registersWithDigestAndShowsBalance() throws Exception {
        Switch sw = start();
        try {
            settings("4711", "alice", "secret");
            DialerService service = startService();
            assertTrue("registered", await(() -> SIPProvider.registered, 10000));
            assertTrue(sw.isRegistered("alice"));
            assertTrue(await(() -> service.getString(R.string.registered).equals(service.statusText), 2000));
            assertTrue(service.registeredState);
            assertTrue("balance", await(() -> service.balanceText.contains("12.50"), 10000));
            assertTrue("notification", await(() -> {
                android.os.Bundle shown = org.robolectric.Shadows.shadowOf((android.app.NotificationManager) service.getSystemService("notification")).getNotification(1).extras;
                return service.statusText.equals(String.valueOf(shown.getCharSequence("android.title"))) && String.valueOf(shown.getCharSequence("android.text")).contains("12.50");
            }, 2000));
        } finally {
            sw.stop();
        }
    }

    @Test
    public void wrongPasswordEndsUnregistered() throws Exception {
        Switch sw = start();
        try {
            settings("4711", "alice", "wrong");
            DialerService service = startService();
            assertTrue(await(() -> service.getString(R.string.status_auth_failed).equals(service.statusText), 10000));
            assertEquals(403, service.sipProvider.lastResponseCode);
            assertFalse(SIPProvider.registered);
            assertFalse(sw.isRegistered("alice"));
        } finally {
            sw.stop();
        }
    }

    @Test
    public void networkChangeRegistersAgainFromTheNewSocket() throws Exception {
        Switch sw = start();
        try {
            settings("4711", "alice", "secret");
            DialerService service = startService();
            assertTrue(await(() -> sw.isRegistered("alice") && SIPProvider.registered, 10000));
            String before = sw.getContact("alice");
            service.sipProvider.handleNetworkChange();
            assertTrue("re-registered", await(() -> sw.isRegistered("alice") && !before.equals(sw.getContact("alice")) && SIPProvider.registered, 10000));
        } finally {
            sw.stop();
        }
    }

    @Test
    public void tcpReceiverKeepsAFrameAcrossAReadTimeoutAndASocketChange() throws Exception {
        StunProvider.cachedStunInfo = new StunInfo();
        settings("4711", "alice", "secret");
        DialerService service = startService();
        // receivers run only while the provider is active, which the service's start task sets
        assertTrue(await(() -> SIPProvider.active, 5000));
        try (java.net.ServerSocket server = new java.net.ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress())) {
            java.net.Socket first = new java.net.Socket(server.getInetAddress(), server.getLocalPort());
            java.io.OutputStream out = server.accept().getOutputStream();
            app.signalling.TcpReceiveThread receiver = new app.signalling.TcpReceiveThread(service.sipProvider, "t", first);
            receiver.start();
            byte[] busy = "SIP/2.0 486 Busy Here\r\nCSeq: 2 REGISTER\r\n\r\n".getBytes();
            out.write(new byte[] {0, (byte) busy.length});
            out.write(busy);
            assertTrue(await(() -> service.sipProvider.lastResponseCode == 486, 5000));
            // the receiver is reading the first socket again when the second replaces it
            receiver.changeSocket(new java.net.Socket(server.getInetAddress(), server.getLocalPort()));
            out = server.accept().getOutputStream();
            byte[] forbidden = "SIP/2.0 403 Forbidden\r\nCSeq: 3 REGISTER\r\n\r\n".getBytes();
            out.write(new byte[] {0, (byte) forbidden.length});
            out.flush();
            // the rest of the frame comes after the one-second read timeout
            Thread.sleep(1500);
            out.write(forbidden);
            assertTrue(await(() -> service.sipProvider.lastResponseCode == 403, 5000));
            receiver.stopReceiving();
        }
    }

    @Test
    public void streamReceiversReadALengthSplitAcrossSegments() throws Exception {
        StunInfo info = new StunInfo();
        info.HEADER = new com.elvalio.itelmobiledialer.util.ByteArray("HDR1");
        StunProvider.cachedStunInfo = info;
        settings("4711", "alice", "secret");
        DialerService service = startService();
        // receivers run only while the provider is active, which the service's start task sets
        assertTrue(await(() -> SIPProvider.active, 5000));
        try (java.net.ServerSocket server = new java.net.ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress())) {
            app.signalling.SipReceiveThread receiver = new app.signalling.SipReceiveThread(service.sipProvider, "t", null, 1);
            receiver.start();
            receiver.changeSocket(new java.net.Socket(server.getInetAddress(), server.getLocalPort()), 0);
            java.io.OutputStream out = server.accept().getOutputStream();
            byte[] busy = "SIP/2.0 486 Busy Here\r\nCSeq: 2 REGISTER\r\n\r\n".getBytes();
            out.write(new byte[] {'H', 'D', 'R', '1', 0});
            out.flush();
            Thread.sleep(300);
            out.write(busy.length);
            out.write(busy);
            assertTrue(await(() -> service.sipProvider.lastResponseCode == 486, 5000));
            receiver.closeReceiver();
            // the TLS receiver, without a transport header
            info.HEADER = new com.elvalio.itelmobiledialer.util.ByteArray(0);
            app.signalling.TcpReceiveThread3 tls = new app.signalling.TcpReceiveThread3(service.sipProvider, "t3");
            tls.start();
            app.socket2.TlsSocket connection = new app.socket2.TlsSocket();
            connection.socket = new java.net.Socket(server.getInetAddress(), server.getLocalPort());
            tls.changeSocket(connection, 0);
            out = server.accept().getOutputStream();
            byte[] forbidden = "SIP/2.0 403 Forbidden\r\nCSeq: 3 REGISTER\r\n\r\n".getBytes();
            out.write(0);
            out.flush();
            Thread.sleep(300);
            out.write(forbidden.length);
            out.write(forbidden);
            assertTrue(await(() -> service.sipProvider.lastResponseCode == 403, 5000));
            tls.running = false;
            connection.close();
        }
    }

    @Test
    public void networkDetectorCallsBackAndReloadsTheNetworksConfiguration() throws Exception {
        Switch sw = start();
        IpEcho echo = new IpEcho(80).start();
        echo.setOrg("Emirates Integrated Telecommunications Company");
        try {
            settings("4711", "alice", "secret");
            DialerService service = startService();
            assertTrue(await(() -> sw.isRegistered("alice") && SIPProvider.registered, 10000));
            android.net.ConnectivityManager cm = (android.net.ConnectivityManager) service.getSystemService("connectivity");
            android.net.NetworkInfo wifi = org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                    android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED);
            org.robolectric.util.ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
            org.robolectric.Shadows.shadowOf(cm).setActiveNetworkInfo(wifi);
            service.sipProvider.retryCount = 5;
            DialerService.detectedNetwork = -1;
            new NetworkDetector(service, new CallbackDispatcher(7, new app.dialer.callbridge.DialerReceiver(service, 3))).run();
            assertTrue(service.networkCheckComplete);
            assertEquals(107, DialerService.detectedNetwork);
            assertEquals(0, service.sipProvider.retryCount);
            assertTrue(SIPProvider.registered && sw.isRegistered("alice"));
            // A configuration kept for the detected network is reloaded, through the signing check.
            service.sipProvider.stunProvider.saveStunInfoToFile(NetworkDetector.toNetworkCode(107), StunProvider.getStunInfo2());
            new NetworkDetector(service, new CallbackDispatcher(7, new app.dialer.callbridge.DialerReceiver(service, 3))).run();
            assertEquals("BAD DIALER", StunProvider.getStunInfo2().operatorName.toString());
        } finally {
            echo.stop();
            sw.stop();
        }
    }

    /** A site probe's answer counts only the record bytes that came: none for a cut header or a silent site. */
    @Test(timeout = 10000)
    public void probeCountsOnlyTheRecordBytesThatCame() {
        assertEquals(0, NetworkDetector.readTlsRecord(new java.io.ByteArrayInputStream(new byte[] {0x16, 3, 1, 1})));
        assertEquals(3, NetworkDetector.readTlsRecord(new java.io.ByteArrayInputStream(new byte[] {0x16, 3, 1, 0, 10, 1, 2, 3})));
        assertEquals(0, NetworkDetector.readTlsRecord(new java.io.InputStream() {
            @Override
            public int read() throws java.io.IOException {
                throw new java.net.SocketTimeoutException("Read timed out");
            }
        }));
    }
}
