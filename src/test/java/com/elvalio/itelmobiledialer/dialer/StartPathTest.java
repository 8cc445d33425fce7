package com.elvalio.itelmobiledialer.dialer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.iftalab.runtimepermission.PermissionDialogActivity;
import com.karumi.dexter.DexterActivity;
import com.sabur.k69119.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartPathTest {
    static final String[] PERMISSIONS = {"android.permission.GET_ACCOUNTS", "android.permission.RECEIVE_BOOT_COMPLETED",
            "android.permission.ACCESS_WIFI_STATE", "android.permission.ACCESS_NETWORK_STATE", "android.permission.READ_PHONE_STATE",
            "android.permission.CALL_PHONE", "android.permission.RECORD_AUDIO", "android.permission.READ_CONTACTS",
            "android.permission.WRITE_CONTACTS", "android.permission.POST_NOTIFICATIONS"};
    final Application app = RuntimeEnvironment.getApplication();

    static Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    @Test
    public void grantedPermissionsReachRootActivity() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        Activity activity = Robolectric.buildActivity(SplashScreen.class).setup().get();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("splash_intent").putExtra("op_code", ""));
        shadowOf(getMainLooper()).idle();
        AlertDialog opCode = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) opCode.findViewById(R.id.opcode)).setText("1234");
        opCode.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("1234", app.getSharedPreferences("MobileDialer", 0).getString("op_code", null));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(SplashScreen.SPLASH_MILLIS));
        assertTrue(activity.isFinishing());
        activity = next(activity);
        assertEquals(StartUpActivtiy.class, activity.getClass());
        activity = next(activity);
        assertEquals(RootActivity.class, activity.getClass());
        assertTrue(RootActivity.isActive);
    }

    @Test
    public void deniedPhonePermissionEndsStartUp() throws Exception {
        shadowOf(app).grantPermissions("android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS");
        for (String permission : PERMISSIONS) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(SplashScreen.SPLASH_MILLIS));
        Activity startUp = next(splash);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Activity host = next(startUp);
        assertEquals(PermissionDialogActivity.class, host.getClass());
        Activity dexter = next(host);
        assertEquals(DexterActivity.class, dexter.getClass());
        PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(getMainLooper()).idle();
        assertTrue(host.isFinishing());
        assertTrue(startUp.isFinishing());
        assertEquals(app.getString(R.string.app_permission_message_denied), ShadowToast.getTextOfLatestToast());
    }
}
