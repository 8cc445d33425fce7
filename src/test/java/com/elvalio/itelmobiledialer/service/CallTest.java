package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import audio.RtpPacketHandler;
import com.elvalio.itelmobiledialer.calllog.CallLogFragment;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.MainTabsTest;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialer.RootScreensTest;
import com.elvalio.itelmobiledialer.dialer.SettingsActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.CallState;
import com.sabur.k69119.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.math.BigDecimal;
import java.util.function.BooleanSupplier;

import stubs.Switch;
import x4.ContactCache;

/** Calls begun behind the signing check, through the service's command bus, against the stand-in switch. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CallTest extends ServiceTestBase {
    private static final String NUMBER = "8801711000000";
    private Switch sw;
    private DialerService service;
    private int bypass;

    private void begin() throws Exception {
        sw = new Switch(0).start();
        sw.setAccount("alice", "secret", new BigDecimal("10.00"));
        sw.addNumber(NUMBER);
        sw.setRatePerMinute(new BigDecimal("0.60"));
        StunInfo info = switchInfo(sw);
        info.enableSocialBypass = bypass;
        info.socialMediaSocketCount = 2;
        StunProvider.cachedStunInfo = info;
        settings("4711", "alice", "secret");
        service = startService();
        assertTrue(await(() -> sw.isRegistered("alice") && SIPProvider.registered, 10000));
    }

    @After
    public void end() {
        if (sw != null) sw.stop();
    }

    private void command(String key, String value) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra(key, value));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean awaitIdle(BooleanSupplier c) throws InterruptedException {
        return await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return c.getAsBoolean();
        }, 20000);
    }

    private int logRows(int type) {
        try (Cursor c = service.callDataStore.dbHelper.getReadableDatabase().rawQuery("select count(*) from log where type = ?", new String[] {"" + type})) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    private ActivityController<CallFrameGUIActivity> callScreen() {
        Intent i = shadowOf(service).getNextStartedActivity();
        assertEquals(CallFrameGUIActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(CallFrameGUIActivity.class, i).setup();
    }

    @Test
    public void callFromTheDialerIsAnsweredTalkedAndHungUp() throws Exception {
        Robolectric.setupContentProvider(AccountJobsTest.Contacts.class, ContactsContract.AUTHORITY).add(1, "Ben", "+880 1711-000000");
        begin();
        loadContacts(service);
        assertEquals("Ben", ContactCache.nameByNumber.get(NUMBER));
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        ITelMobileDialerGUI dialer = (ITelMobileDialerGUI) RootScreensTest.tab(root, 0);
        assertEquals(context.getString(R.string.registered), ((android.widget.TextView) dialer.findViewById(R.id.status_text)).getText().toString());
        assertTrue(awaitIdle(() -> ((android.widget.TextView) dialer.findViewById(R.id.balance_text)).getText().toString().equals("Balance: 10.00 USD")));
        dialer.setDialNumber(NUMBER);
        dialer.findViewById(R.id.call_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CallFrameGUIActivity screen = callScreen().get();
        assertTrue(awaitIdle(() -> SIPProvider.callState == CallState._200_OK && "answered".equals(sw.getCall(NUMBER).state)));
        assertTrue(awaitIdle(() -> screen.callConnected && screen.statusText.getText().toString().equals(screen.getString(R.string.connected))));
        assertTrue("media both ways", awaitIdle(() -> sw.getCall(NUMBER).rtpPackets > 5 && RtpPacketHandler.decodedCount > 5));
        android.view.ViewGroup keypad = screen.findViewById(R.id.keypad);
        keypad.getChildAt(4).performClick();
        keypad.getChildAt(11).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5#", ((android.widget.TextView) screen.findViewById(R.id.dtmf_digits)).getText().toString());
        assertTrue(awaitIdle(() -> sw.getCall(NUMBER).digits.toString().equals("5#")));
        screen.findViewById(R.id.mute).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.sipProvider.dtmfSender.muted);
        Thread.sleep(1000);
        screen.findViewById(R.id.end_call).performClick();
        assertTrue(awaitIdle(() -> "ended".equals(sw.getCall(NUMBER).state) && SIPProvider.callState == CallState.IDLE));
        assertTrue(awaitIdle(screen::isFinishing));
        assertTrue(awaitIdle(() -> logRows(0) == 1));
        assertTrue(sw.getBalance("alice").compareTo(new BigDecimal("10.00")) < 0);
        CallLogFragment log = (CallLogFragment) ((FragmentActivity) RootScreensTest.tab(root, 1)).getSupportFragmentManager().getFragments().get(0);
        MainTabsTest.waitFor(log.listView, 1);
        android.view.View row = log.listView.getChildAt(0);
        assertEquals("Ben", ((android.widget.TextView) row.findViewById(R.id.pcl_name)).getText().toString());
        assertEquals(R.drawable.outgoing, shadowOf(row.findViewById(R.id.pcl_type).getBackground()).getCreatedFromResId());
        long millis;
        try (Cursor c = service.callDataStore.dbHelper.getReadableDatabase().rawQuery("select duration from log", null)) {
            c.moveToFirst();
            millis = c.getLong(0);
        }
        assertTrue("talked for " + millis + " ms", millis >= 1000 && millis < 20000);
        assertEquals(String.format("Duration: %02ds", millis / 1000), ((android.widget.TextView) row.findViewById(R.id.pcl_duration)).getText().toString());
    }

    @Test
    public void incomingCallIsAnsweredAndEndedByTheSwitch() throws Exception {
        begin();
        Switch.Call call = sw.callApp("alice", "555123");
        assertTrue(awaitIdle(() -> SIPProvider.callState == CallState.INVITE));
        CallFrameGUIActivity screen = callScreen().get();
        screen.findViewById(R.id.answer).performClick();
        assertTrue(awaitIdle(() -> "answered".equals(call.state) && call.code == 200 && screen.callConnected));
        screen.findViewById(R.id.speaker).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((android.media.AudioManager) context.getSystemService("audio")).isSpeakerphoneOn());
        ((android.widget.SeekBar) screen.findViewById(R.id.mic_gain)).setProgress(4);
        assertEquals(5, StunProvider.getStunInfo2().terVoiceGain);
        shadowOf((android.telephony.TelephonyManager) context.getSystemService("phone")).setCallState(android.telephony.TelephonyManager.CALL_STATE_OFFHOOK);
        assertTrue(await(() -> service.sipProvider.onHold, 2000));
        shadowOf((android.telephony.TelephonyManager) context.getSystemService("phone")).setCallState(android.telephony.TelephonyManager.CALL_STATE_IDLE);
        assertTrue(await(() -> !service.sipProvider.onHold, 2000));
        sw.hangUp("555123");
        assertTrue(awaitIdle(() -> SIPProvider.callState == CallState.IDLE && screen.isFinishing()));
        assertTrue(awaitIdle(() -> logRows(1) == 1));
    }

    @Test
    public void bypassModeMediaGoesThroughRotatingUdpSockets() throws Exception {
        bypass = 1;
        begin();
        Switch.Call call = sw.callApp("alice", "555123");
        assertTrue(awaitIdle(() -> SIPProvider.callState == CallState.INVITE));
        callScreen().get().findViewById(R.id.answer).performClick();
        boolean flowed = awaitIdle(() -> call.rtpPackets > 5 && RtpPacketHandler.decodedCount > 5);
        assertTrue("media both ways: sent " + call.rtpPackets + ", decoded " + RtpPacketHandler.decodedCount + ", slot "
                + service.sipProvider.udpMedia.provider.slotIndex + ", current " + service.sipProvider.udpMedia.current, flowed);
        assertTrue("rotated", awaitIdle(() -> service.sipProvider.udpMedia.provider.slotIndex >= 3 && call.rtpPackets > 40));
        sw.hangUp("555123");
        assertTrue(awaitIdle(() -> SIPProvider.callState == CallState.IDLE));
    }

    @Test
    public void dnsWrappedMediaWithTheByteSaverEncodings() throws Exception {
        begin();
        Switch.Call call = sw.callApp("alice", "555123");
        assertTrue(awaitIdle(() -> SIPProvider.callState == CallState.INVITE));
        // The stand-in's call signalling stays plain UDP; the DNS extension is on once the call rings, so media starts DNS-wrapped.
        StunInfo info = StunProvider.getStunInfo2();
        info.byteSaver = info.duplicateOutgoingPacket = 1;
        info.dialerMinRandomLength = 4;
        info.dialerMaxRandomLength = 40;
        info.RTP_HEADER = new com.elvalio.itelmobiledialer.util.ByteArray("GET /");
        info.protocolAddresses = new java.util.ArrayList<>(java.util.List.of(new com.elvalio.itelmobiledialer.protocol.ProtocolInfo("110@127.0.0.1:" + sw.getPort())));
        sw.mediaWrap = b -> stubs.SwitchTransports.dnsAnswer("###" + java.util.Base64.getEncoder().encodeToString(b));
        RtpPacketHandler.resetDecodedCount();
        callScreen().get().findViewById(R.id.answer).performClick();
        assertTrue("media both ways: sent " + call.rtpPackets + ", decoded " + RtpPacketHandler.decodedCount,
                awaitIdle(() -> call.rtpPackets > 10 && RtpPacketHandler.decodedCount > 10 && service.sipProvider.dnsMedia.packetCount > 0));
        service.sipProvider.hangUp();
        assertTrue(awaitIdle(() -> SIPProvider.callState == CallState.IDLE && "ended".equals(call.state) && service.sipProvider.dnsMedia == null));
    }

    @Test
    public void incomingCallIsDeclined() throws Exception {
        begin();
        Switch.Call call = sw.callApp("alice", "555123");
        assertTrue(awaitIdle(() -> SIPProvider.callState == CallState.INVITE));
        callScreen().get().findViewById(R.id.decline).performClick();
        assertTrue(awaitIdle(() -> "declined".equals(call.state) && call.code == 603));
        assertTrue(awaitIdle(() -> logRows(2) == 1));
    }

    @Test
    public void phoneDialerCallIsOfferedThroughTheAppUnlessSkipped() throws Exception {
        begin();
        assertTrue(awaitIdle(() -> DialerService.interceptOutgoingCalls));
        ITelMobileDialerGUI dialer = (ITelMobileDialerGUI) RootScreensTest.tab(Robolectric.buildActivity(RootActivity.class).setup().get(), 0);
        Intent call = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, NUMBER);
        context.sendOrderedBroadcast(call, null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent offer = shadowOf(service).getNextStartedActivity();
        assertEquals(com.elvalio.itelmobiledialer.dialogues.OutgoingCallDialogue.class.getName(), offer.getComponent().getClassName());
        assertEquals(NUMBER, offer.getStringExtra("phonenumber"));
        assertEquals(NUMBER, dialer.numberView.getText().toString());
        context.sendBroadcast(new Intent(context.getPackageName() + ".SKIP_OUTGOING_CALL"));
        context.sendOrderedBroadcast(call, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(service).getNextStartedActivity());
        // the settings turn the offer off
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings.get().findViewById(R.id.integrate_native_no).performClick();
        settings.pause();
        context.sendOrderedBroadcast(call, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(service).getNextStartedActivity());
    }

    @Test
    public void callRefusedBeforeItsScreenOpensClosesTheScreen() throws Exception {
        begin();
        command("startcall", "999");
        assertTrue(awaitIdle(() -> logRows(0) == 1 && SIPProvider.callState == CallState.IDLE));
        assertTrue(callScreen().get().isFinishing());
    }

    @Test
    public void shortInviteWhenSavingBytes() throws Exception {
        begin();
        StunProvider.getStunInfo2().byteSaver = 3;
        command("startcall", NUMBER);
        assertTrue(awaitIdle(() -> SIPProvider.callState == CallState._200_OK && sw.getCall(NUMBER).acked));
        command("from_call", "reject");
        assertTrue(awaitIdle(() -> "ended".equals(sw.getCall(NUMBER).state) && SIPProvider.callState == CallState.IDLE));
    }

    /** Bypass media over record connections: a flush that uses up the last queued connection, or whose send fails, keeps what it has not sent. */
    @Test
    public void flushThatUsesUpTheLastConnectionKeepsTheRest() throws Exception {
        bypass = 1;
        begin();
        StunProvider.getStunInfo2().socialPacketSendingLimit = StunProvider.getStunInfo2().maxNumberOfTLSConnection = 1;
        java.net.InetAddress loopback = java.net.InetAddress.getLoopbackAddress();
        java.net.InetSocketAddress a = new java.net.InetSocketAddress(loopback, 9), b = new java.net.InetSocketAddress(loopback, 7);
        SIPProvider.socialBypassMediaAddress.add(a);
        SIPProvider.socialBypassMediaAddress.add(b);
        app.socket.SocketManager2 media = new app.socket.SocketManager2(service.sipProvider, 0);
        try (java.net.ServerSocket relay = new java.net.ServerSocket(0, 1, loopback)) {
            app.socket2.HandshakeSocket head = new app.socket2.HandshakeSocket();
            head.connect(new java.net.InetSocketAddress(loopback, relay.getLocalPort()));
            media.packetQueue.add(head);
            for (int i = 0; i < 2; i++) media.pendingPackets.add(new java.net.DatagramPacket(new byte[20], 20));
            media.sendPacket(new java.net.DatagramPacket(new byte[20], 20));
            assertEquals(2, media.pendingPackets.size());
            app.socket2.HandshakeSocket broken = new app.socket2.HandshakeSocket();
            broken.connect(new java.net.InetSocketAddress(loopback, relay.getLocalPort()));
            broken.socket.shutdownOutput();
            media.packetQueue.add(broken);
            try {
                media.sendPacket(new java.net.DatagramPacket(new byte[20], 20));
                fail("a send on a shut connection throws");
            } catch (java.io.IOException expected) {
            }
            assertEquals(3, media.pendingPackets.size());
        } finally {
            media.shutdown();
            SIPProvider.socialBypassMediaAddress.remove(a);
            SIPProvider.socialBypassMediaAddress.remove(b);
        }
    }

    /** The handshake connector closes a connected socket whose handshake fails (here: no media domain is configured). */
    @Test
    public void handshakeConnectorClosesASocketWhoseHandshakeFails() throws Exception {
        begin();
        StunProvider.getStunInfo2().maxNumberOfTLSConnection = 1;
        StunProvider.getStunInfo2().duMediaDomain = new java.util.ArrayList<>();
        try (java.net.ServerSocket relay = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            java.net.InetSocketAddress address = (java.net.InetSocketAddress) relay.getLocalSocketAddress();
            SIPProvider.socketAddresses.add(0, address);
            app.socket.SocketManager2 media = new app.socket.SocketManager2(service.sipProvider, 2);
            try {
                media.keepAliveTimer.unblock();
                relay.setSoTimeout(5000);
                java.net.Socket connection = relay.accept();
                connection.setSoTimeout(5000);
                assertEquals(-1, connection.getInputStream().read());
            } finally {
                media.shutdown();
                SIPProvider.socketAddresses.remove(address);
            }
        }
    }

    /** Connectors stopped while they wait for a resume end there; their manager (none here) is first read by a connect. */
    @Test
    public void connectorsStoppedWhileWaitingEndWithoutConnecting() throws Exception {
        java.net.InetSocketAddress address = new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 9);
        SIPProvider.socketAddresses.add(address);
        try {
            app.socket.KeepAliveTimer media = new app.socket.KeepAliveTimer((app.socket.SocketManager3) null);
            app.socket.SocketProviderThread2 signalling = new app.socket.SocketProviderThread2((app.socket.SocketManager4) null);
            assertTrue(await(() -> media.getState() == Thread.State.WAITING && signalling.getState() == Thread.State.WAITING, 5000));
            media.shutdown();
            signalling.stopProviding();
            media.join(5000);
            signalling.join(5000);
            assertTrue(!media.isAlive() && !signalling.isAlive());
            assertEquals(0, media.attemptCount);
        } finally {
            SIPProvider.socketAddresses.remove(address);
        }
    }
}
