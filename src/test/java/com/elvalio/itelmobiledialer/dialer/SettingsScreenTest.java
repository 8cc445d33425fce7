package com.elvalio.itelmobiledialer.dialer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.elvalio.itelmobiledialer.calllog.CallLogFragment;
import com.elvalio.itelmobiledialer.dialogues.DialogActivity;
import com.sabur.k69119.R;

import java.security.Permission;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import app.call.proximity.LanguageRestartListener;
import app.data.CallDataStore;

/** Settings as the dialer tab opens it, and the app's message dialog. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    static SettingsActivity settings() {
        RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", 0).edit().putString("op_code", "1234").commit();
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        ITelMobileDialerGUI dialer = (ITelMobileDialerGUI) RootScreensTest.tab(root, 0);
        shadowOf(dialer).clickMenuItem(R.id.menu_settings);
        Intent intent = shadowOf(dialer).getNextStartedActivity();
        assertEquals("mobilediaelrGui", intent.getStringExtra("started_from"));
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    static void type(TextView field, String keys) {
        for (char c : keys.toCharArray()) {
            int code = c == '.' ? KeyEvent.KEYCODE_PERIOD : c >= 'a' ? KeyEvent.KEYCODE_A + c - 'a' : KeyEvent.KEYCODE_0 + c - '0';
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
    }

    @Test
    public void ipFieldTakesDigitsAndDotsWithPartsUpTo255() {
        TextView ip = settings().ipAddressField;
        type(ip, "1x92.168.1.256");
        assertEquals("192.168.1.25", ip.getText().toString());
        type(ip, "5");
        assertEquals("192.168.1.255", ip.getText().toString());
    }

    @Test
    public void languageChangeRelaunchesInTheChosenLanguage() {
        SettingsActivity settings = settings();
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            new LanguageRestartListener(settings, 3).onClick(null, DialogInterface.BUTTON_POSITIVE);
            fail("the app ends itself after a language change");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        assertEquals(3, settings.preferences.getInt("language_iso_position", 0));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) settings.getSystemService(Context.ALARM_SERVICE));
        Intent relaunch = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(RootActivity.class.getName(), relaunch.getComponent().getClassName());
        com.elvalio.itelmobiledialer.util.ConnectionNotifier.context = settings.getApplicationContext();
        CallDataStore.instance = null;
        CallDataStore.getInstance(settings).insertCallLog(MainTabsTest.call("5550101", 1, new GregorianCalendar(2020, Calendar.FEBRUARY, 10, 12, 0).getTimeInMillis()));
        RootActivity root = Robolectric.buildActivity(RootActivity.class, relaunch).setup().get();
        CallLogFragment log = (CallLogFragment) ((FragmentActivity) RootScreensTest.tab(root, 1)).getSupportFragmentManager().getFragments().get(0);
        MainTabsTest.waitFor(log.listView, 1);
        assertEquals("10, fev. 2020", ((TextView) log.listView.getChildAt(0).findViewById(R.id.header)).getText().toString());
        assertEquals("pt", root.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void websiteLinkAndMessageDialogOpenTheBrowser() {
        SettingsActivity settings = settings();
        TextView website = settings.findViewById(R.id.website);
        ((Spanned) website.getText()).getSpans(0, 1, ClickableSpan.class)[0].onClick(website);
        assertEquals(Intent.ACTION_VIEW, shadowOf(settings).getNextStartedActivity().getAction());

        Intent intent = new Intent(settings, DialogActivity.class).putExtra("title", "Notice").putExtra("message", "Hello").putExtra("url", "http://127.0.0.1/x");
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
        dialog.dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("http://127.0.0.1/x", shadowOf(dialog).getNextStartedActivity().getDataString());
        assertTrue(dialog.isFinishing());
        assertTrue(dialog.preferences.contains("link_opened_at"));
    }
}
