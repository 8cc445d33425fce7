package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.database.Cursor;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.SipRequestThread;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.signalling.StunProvider;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.elvalio.itelmobiledialer.dialer.RateActivity;
import com.elvalio.itelmobiledialer.sms.NewSMSActivity;
import com.elvalio.itelmobiledialer.sms.ShowSMSDetailsActivity;
import com.sabur.k69119.R;
import org.robolectric.Robolectric;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.math.BigDecimal;

import app.data.CallDataStore;
import stubs.SmsServer;
import stubs.Switch;

/** SMS and IM begun behind the signing check: the kept StunInfo points at the stand-in switch and SMS server. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MessagingTest extends ServiceTestBase {
    private Switch sw;
    private SmsServer sms;

    private DialerService register() throws Exception {
        sw = new Switch(0).start();
        sw.setAccount("alice", "secret", BigDecimal.ONE);
        sw.setAccount("bob", "pw", BigDecimal.ONE);
        sw.setAccount("2000", "pw", BigDecimal.ONE);
        sms = new SmsServer(0, sw).start();
        SIPProvider.smsServerAddress = null;
        StunInfo info = switchInfo(sw);
        info.smsServerIP = 0x7f000001;
        info.smsServerPort = sms.getPort();
        info.rateServerIP = info.switchIPInt;
        info.rateServerPort = sw.getPort();
        info.RATE = true;
        SIPProvider.rateServerAddress = null;
        StunProvider.cachedStunInfo = info;
        settings("4711", "alice", "secret");
        DialerService service = startService();
        assertTrue("registered", await(() -> sw.isRegistered("alice") && SIPProvider.registered, 10000));
        return service;
    }

    private Cursor query(String sql, String... args) {
        return CallDataStore.getInstance(context).dbHelper.getReadableDatabase().rawQuery(sql, args);
    }

    @After
    public void stopStandIns() {
        if (sms != null) sms.stop();
        if (sw != null) sw.stop();
    }

    /** A command on the service's bus (the local broadcast DialerReceiver takes). */
    private void command(String key, Object value) {
        android.content.Intent i = new android.content.Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        if (value instanceof String[]) i.putExtra(key, (String[]) value);
        else i.putExtra(key, (String) value);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(i);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void smsFromTheScreensGoesToTheSmsServerIsLoggedAndReachesTheAccount() throws Exception {
        DialerService service = register();
        NewSMSActivity compose = Robolectric.buildActivity(NewSMSActivity.class,
                new android.content.Intent(context, NewSMSActivity.class).putExtra("number", "2000")).setup().get();
        compose.messageInput.setText("hello 2000");
        compose.findViewById(R.id.send_button).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue("logged", await(() -> { try (Cursor c = query("select type from sms_log where number = ? and content = ?", "2000", "hello 2000")) { return c.moveToFirst() && c.getInt(0) == 0; } }, 5000));
        assertEquals("alice", sms.accepted().get(0)[0]);
        assertEquals("hello 2000", sw.messages().log().get(0)[3]);
        ShowSMSDetailsActivity conversation = Robolectric.buildActivity(ShowSMSDetailsActivity.class, shadowOf(compose).getNextStartedActivity()).setup().get();
        assertEquals(1, conversation.listView.getAdapter().getCount());
        command("startsms", "2000");
        assertEquals("2000", shadowOf(service).getNextStartedActivity().getStringExtra("number"));
        assertTrue(await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof SipRequestThread), 5000));
        assertEquals(0, service.sipProvider.packetState.state);
        sms.stop();
        ((android.widget.EditText) conversation.findViewById(R.id.message_input)).setText("lost");
        conversation.findViewById(R.id.send_button).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue("failed", await(() -> { try (Cursor c = query("select type from sms_log where content = ?", "lost")) { return c.moveToFirst() && c.getInt(0) == 1; } }, 15000));
        shadowOf(getMainLooper()).idle();
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().startsWith("SMS could not be sent to 2000"));
        support.MainLoop.await(() -> conversation.listView.getAdapter().getCount() == 2);
        assertEquals(0, service.sipProvider.packetState.state);
    }

    @Test
    public void rateLookedUpShowsOnTheRateScreen() throws Exception {
        DialerService service = register();
        sw.rates().setRate("44", "0.10 USD/min");
        sw.rates().setRate("4420", "0.02 USD/min");
        RateActivity rates = Robolectric.buildActivity(RateActivity.class).setup().get();
        rates.phoneNumberField.setText("+44 20 7123 4567");
        rates.findViewById(R.id.check_rate).performClick();
        assertTrue("rate", await(() -> { shadowOf(getMainLooper()).idle(); return "0.02 USD/min".equals(rates.rateText.getText().toString()); }, 5000));
    }

    @Test
    public void imGoesBothWaysInPartsAndGroupsReachTheSwitch() throws Exception {
        DialerService service = register();
        command("outgoingmessage", new String[] {"bob", "hi bob"});
        assertTrue("kept for bob", await(() -> { try (Cursor c = query("select deliverystatus from messages where messagetype = 0 and number = ?", "bob")) { return c.moveToFirst() && c.getInt(0) == 202; } }, 5000));
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 90; i++) text.append("part ").append(i).append(' ');
        assertTrue(sw.messages().deliver("5551234", "alice", text.toString()));
        assertTrue("joined", await(() -> { try (Cursor c = query("select messagecontent, notification from messages where messagetype = 1 and number = ?", "5551234")) { return c.moveToFirst() && c.getString(0).equals(text.toString()) && c.getInt(1) == 1; } }, 5000));
        assertTrue("notified", await(() -> Shadows.shadowOf((NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getNotification("5551234".hashCode()) != null, 2000));
        service.sipProvider.sendPresence("1", "busy");
        assertTrue("presence", await(() -> "1;busy".equals(sw.messages().presence("alice")), 5000));
        command("creategroup", new String[] {"bob", "team"});
        try (Cursor c = query("select groupid, groupname from group_table")) {
            assertTrue(c.moveToFirst());
            assertEquals("team", c.getString(1));
            String id = c.getString(0);
            assertTrue(await(() -> sw.messages().members(id) != null && sw.messages().members(id).contains("bob"), 5000));
            command("changegroupname", new String[] {id, "renamed"});
            command("leavegroup", id);
            assertTrue("left", await(() -> "renamed".equals(sw.messages().subject(id)) && !sw.messages().members(id).contains("alice"), 5000));
            try (Cursor g = query("select groupname, member from group_table where groupid = ?", id)) {
                assertTrue(g.moveToFirst() && g.getString(0).equals("renamed") && g.getInt(1) == 0);
            }
        }
    }
}
