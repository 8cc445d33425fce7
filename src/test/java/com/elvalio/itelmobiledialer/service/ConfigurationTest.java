package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.signalling.StunProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.net.InetSocketAddress;

import stubs.ConfigServer;

/** The configuration is fetched from the config server, cached, and the signing check ends it in BAD DIALER. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ConfigurationTest extends ServiceTestBase {
    private StunInfo read() {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput("STUN_INFO_4711"))) {
            return (StunInfo) in.readObject();
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void fetchedCachedAndEndedByTheSigningCheck() throws Exception {
        ConfigServer config = new ConfigServer(0).start();
        try {
            config.configure("4711", new ConfigServer.Settings(new InetSocketAddress("127.0.0.1", 5060)).put(0x8003, "Test Operator"));
            settings("4711", "alice", "secret");
            try (FileOutputStream out = context.openFileOutput("SAVED_STUN_IP.txt", 0)) {
                out.write(("127.0.0.1:" + config.getPort() + ";").getBytes());
            }
            DialerService service = startService();
            assertTrue("config cached", await(() -> read() != null, 15000));
            assertTrue(config.getRequestCount() >= 1);
            StunInfo kept = read();
            assertEquals("BAD DIALER", kept.operatorName.toString());
            assertEquals(0, kept.SWITCH_PORT);
            assertTrue(await(() -> "BAD DIALER".equals(service.operatorName), 5000));
            assertEquals("BAD DIALER", StunProvider.getStunInfo2().operatorName.toString());
        } finally {
            config.stop();
        }
    }

    @Test
    public void noStunServersLeaveAnEmptyList() throws Exception {
        settings("4711", "alice", "secret");
        DialerService service = startService();
        assertTrue(await(() -> service.sipProvider != null, 10000));
        StunProvider stun = service.sipProvider.stunProvider;
        stun.loadStunServers();
        assertTrue(stun.stunServers.isEmpty());
    }
}
