package com.elvalio.itelmobiledialer.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Telephony;

import androidx.appcompat.app.AlertDialog;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.ServiceTestBase;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.sabur.k69119.R;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.SignupServer;
import stubs.Switch;

/** Sign-up behind the signing check: the kept StunInfo points at the stand-in sign-up server and switch. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SignupTest extends ServiceTestBase {
    Switch sw;
    SignupServer server;
    DialerService service;

    @Before
    public void servers() throws Exception {
        sw = new Switch(0).start();
        server = new SignupServer(sw, "+15550100", "Dialer PIN").start();
        StunInfo info = switchInfo(sw);
        info.signupInt = 0x7f000001;
        info.AUTOSIGNUP_PORT = server.getPort();
        info.signupNumbers.add("+15550100");
        info.autoSignupSMSContent.append("Dialer PIN");
        StunProvider.cachedStunInfo = info;
        settings("4711", "", "");
        service = startService();
        assertTrue(await(() -> service.sipProvider != null && service.sipProvider.signalingSocket != null, 10000));
    }

    @After
    public void stopServers() {
        server.stop();
        sw.stop();
    }

    static boolean pump(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) return false;
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        return true;
    }

    @Test
    public void smsPinSignsUpThenRegistersWithTheNewAccount() throws Exception {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        Intent start = shadowOf(root).getNextStartedActivity();
        assertEquals(SignupActivityWithSMS.class.getName(), start.getComponent().getClassName());
        SignupActivityWithSMS signup = Robolectric.buildActivity(SignupActivityWithSMS.class, start).setup().get();
        signup.numberInput.setText("+1 555 0123");
        signup.findViewById(R.id.signup_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        byte[][] sms = new byte[1][];
        assertTrue("PIN SMS", pump(() -> signup.signupResponded && (sms[0] = server.takeSms("15550123")) != null));
        context.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", new Object[] {sms[0]}).putExtra("format", "3gpp"));
        assertTrue("verified", pump(() -> signup.isFinishing()));
        assertTrue(signup.signupSucceeded);
        assertEquals("15550123", service.getUsername());
        assertTrue("registered", pump(() -> SIPProvider.registered && sw.isRegistered("15550123")));
    }

    @Test
    public void wrongTypedPinIsRefusedThenVoiceCallPinSignsUp() throws Exception {
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        Intent start = shadowOf(root).getNextStartedActivity();
        assertEquals(SignupActivity.class.getName(), start.getComponent().getClassName());
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, start).setup().get();
        signup.numberInput.setText("5550777");
        signup.findViewById(R.id.signup_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(pump(() -> signup.signupResponded));
        // No SMS on this device: after 30 s the PIN is asked for (dialog 4).
        assertTrue(pump(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() && signup.pinInput.isShown()));
        signup.pinInput.setText("x");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(pump(() -> !signup.activating && signup.pinInput.isShown()));
        assertEquals(false, signup.pinVerified);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue("voice call", pump(() -> server.spokenPin("5550777") != null && signup.pinInput.isShown()));
        signup.pinInput.setText(server.spokenPin("5550777"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("verified", pump(() -> signup.isFinishing()));
        assertTrue(signup.pinVerified);
        assertTrue("registered", pump(() -> SIPProvider.registered && sw.isRegistered("5550777")));
    }
}
