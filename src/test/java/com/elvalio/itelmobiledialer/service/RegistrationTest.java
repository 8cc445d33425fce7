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
