package com.elvalio.itelmobiledialer.dialer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sabur.k69119.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screens as the start path reaches them: RootActivity and its dialer tab. */
@RunWith(RobolectricTestRunner.class)
public class RootScreensTest {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> sent = new ArrayList<>();

    RootActivity root(String opCode) {
        app.getSharedPreferences("MobileDialer", 0).edit().putString("op_code", opCode).commit();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return root;
    }

    /**
     * Robolectric's TabHost only records the current tab: the tab's activity is built here with
     * RootActivity as its parent and made current, as LocalActivityManager does on a device.
     */
    public static Activity tab(RootActivity root, int index) {
        root.getTabHost().setCurrentTab(index);
        Intent intent = root.tabIntent(index);
        ActivityController<? extends Activity> controller;
        try {
            controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        shadowOf(controller.get()).setParent(root);
        Activity activity = controller.setup().get();
        shadowOf(root).setCurrentActivity(activity);
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    static View key(ITelMobileDialerGUI dialer, int index) {
        LinearLayout row = (LinearLayout) ((ViewGroup) dialer.findViewById(R.id.dialpad)).getChildAt(index / 3);
        return row.getChildAt(index % 3);
    }

    @Test
    public void blankOperatorCodeKeepsDialogOpen() {
        RootActivity root = root("");
        AlertDialog dialog = root.operatorCodeDialog;
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.opcode)).setText("   ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        assertEquals("Please enter operator code first.", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.opcode)).setText("4321");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("4321", root.preferences.getString("op_code", null));
        assertTrue(sent.get(0).hasExtra("restart_sip_provider"));
    }

    @Test
    public void dialpadTypesAndLongZeroGivesPlus() {
        RootActivity root = root("1234");
        assertEquals(null, ShadowDialog.getLatestDialog());
        ITelMobileDialerGUI dialer = (ITelMobileDialerGUI) tab(root, 0);
        key(dialer, 0).performClick();
        key(dialer, 10).performLongClick();
        key(dialer, 4).performClick();
        key(dialer, 11).performClick();
        assertEquals("1+5#", dialer.numberView.getText().toString());
        dialer.findViewById(R.id.delete_button).performClick();
        dialer.findViewById(R.id.call_button).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(sent.get(0).hasExtra("GET_REGISTRATION_STATUS"));
        assertEquals("1+5", sent.get(1).getStringExtra("startcall"));
        shadowOf(dialer).clickMenuItem(R.id.menu_operator_code);
        assertEquals("1234", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.opcode)).getText().toString());
    }

    @Test
    public void numberFieldTooltipCopiesAndPastes() {
        ITelMobileDialerGUI dialer = (ITelMobileDialerGUI) tab(root("1234"), 0);
        dialer.setDialNumber("12345");
        dialer.numberView.performLongClick();
        View tooltip = dialer.tooltipPopup.getContentView();
        assertTrue(dialer.tooltipPopup.isShowing());
        tooltip.findViewById(R.id.select_all_button).performClick();
        tooltip.findViewById(R.id.copy_button).performClick();
        assertFalse(dialer.tooltipPopup.isShowing());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("12345", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        dialer.setDialNumber("9");
        dialer.numberView.performLongClick();
        dialer.tooltipPopup.getContentView().findViewById(R.id.paste_button).performClick();
        assertEquals("912345", dialer.numberView.getText().toString());
        assertEquals(app.getString(R.string.text_pasted), ShadowToast.getTextOfLatestToast());
        dialer.numberView.performLongClick();
        dialer.numberView.setSelection(4, 1);
        dialer.tooltipPopup.getContentView().findViewById(R.id.copy_button).performClick();
        assertFalse(dialer.tooltipPopup.isShowing());
        assertEquals("123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
