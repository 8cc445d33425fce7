package com.elvalio.itelmobiledialer.service;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunProvider;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.function.BooleanSupplier;

/** Starts DialerService through the host, with the settings the start writes. */
public abstract class ServiceTestBase {
    protected Context context;
    protected ServiceController<DialerService> controller;

    @Before
    public void resetState() {
        context = RuntimeEnvironment.getApplication();
        StunProvider.cachedStunInfo = null;
        SIPProvider.switchAddress = SIPProvider.signupServerAddress = null;
        SIPProvider.registered = false;
        SIPProvider.initialize();
        com.elvalio.itelmobiledialer.util.ConnectionNotifier.context = context;
        app.data.CallDataStore.instance = null;
        // no contact index until a test runs the data loader (registering subscribes to its numbers)
        DialerService.contactIndex = null;
        DialerService.lastContacts = null;
    }

    /** The StunInfo a passed signing check keeps (the check itself stays in force), pointing at the stand-in switch. */
    protected static com.elvalio.itelmobiledialer.signalling.StunInfo switchInfo(stubs.Switch sw) {
        com.elvalio.itelmobiledialer.signalling.StunInfo info = new com.elvalio.itelmobiledialer.signalling.StunInfo();
        info.switchIPInt = 0x7f000001;
        info.SWITCH_IP.append("127.0.0.1");
        info.SWITCH_PORT = sw.getPort();
        StunProvider.cachedStunInfo = info;
        return info;
    }

    protected void settings(String opcode, String user, String pass) {
        context.getSharedPreferences("MobileDialer", 0).edit().putString("op_code", opcode)
                .putString("username", user).putString("password", pass).commit();
    }

    protected DialerService startService() {
        controller = Robolectric.buildService(DialerService.class).create().startCommand(0, 1);
        return controller.get();
    }

    /** The contact index as the service's data loader fills it. */
    protected static void loadContacts(DialerService service) throws Exception {
        android.content.Intent loader = org.robolectric.Shadows.shadowOf(service).getNextStartedService();
        org.junit.Assert.assertEquals(CommonDataLoaderService.class.getName(), loader.getComponent().getClassName());
        Robolectric.buildService(CommonDataLoaderService.class, loader).create().startCommand(0, 1);
        org.junit.Assert.assertTrue(await(() -> DialerService.lastContacts != null, 10000));
    }

    protected static boolean await(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(50);
        }
        return true;
    }

    @After
    public void stopService() {
        if (controller != null) controller.destroy();
        com.elvalio.itelmobiledialer.util.AppUtils.instance = null;
    }
}
