package com.elvalio.itelmobiledialer.dialer;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.signup.SignupActivity;
import com.elvalio.itelmobiledialer.signup.SignupActivityWithSMS;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.sabur.k69119.R;

import app.call.proximity.RootCancelListener;
import app.call.proximity.RootClickListener;
import app.call.proximity.RootDialogClickListener;
import app.call.proximity.RootDialogRunnable;
import app.call.proximity.RootTouchListener;

/**
 * The main screen, a tab host: dialer, call log, contacts and the more page. Without a saved
 * operator code it asks for one first (RootDialogRunnable).
 */
public class RootActivity extends TabActivity {
    public static final String[] TABS = {"dialer", "calllog", "contacts", "more"};
    public static boolean isActive;
    public static boolean isPopUpNeedToDismiss;
    public SharedPreferences preferences;
    public AlertDialog operatorCodeDialog;
    public boolean wifiSettingsOpened;
    public final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(BaseActivity.inChosenLanguage(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences("MobileDialer", 0);
        isActive = true;
        setContentView(R.layout.root);
        TabHost tabs = getTabHost();
        int[] labels = {R.string.tab_dialer, R.string.tab_calllog, R.string.tab_contacts, R.string.tab_more};
        for (int i = 0; i < TABS.length; i++) {
            tabs.addTab(tabs.newTabSpec(TABS[i]).setIndicator(getString(labels[i])).setContent(tabIntent(i)));
        }
        tabs.getTabWidget().setOnTouchListener(new RootTouchListener(this, 0));
        continueStartup();
    }

    /** The screen each tab shows; call log and contacts are fragments in a FragmentTabActivity. */
    public Intent tabIntent(int tab) {
        switch (tab) {
            case 0:
                return new Intent(this, ITelMobileDialerGUI.class);
            case 1:
                return new Intent(this, FragmentTabActivity.class).putExtra(FragmentTabActivity.FRAGMENT, "com.elvalio.itelmobiledialer.calllog.CallLogFragment");
            case 2:
                return new Intent(this, FragmentTabActivity.class).putExtra(FragmentTabActivity.FRAGMENT, "com.elvalio.itelmobiledialer.phonebook.ContactsFragment");
            default:
                return new Intent().setClassName(this, "com.elvalio.itelmobiledialer.dialer.MorePageActivity");
        }
    }

    /** Without an operator code the app cannot load its configuration: ask for it. */
    public void continueStartup() {
        if (preferences.getString("op_code", "").trim().length() == 0) {
            handler.post(new RootDialogRunnable(this));
        } else if (preferences.getString("username", "").length() == 0 || "LOGIN".equals(getIntent().getAction())) {
            // No account yet, or the account settings' "add account" (AccountAuthenticator): sign up, reading the PIN SMS where the device has telephony
            startActivity(new Intent(this, getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY) ? SignupActivityWithSMS.class : SignupActivity.class));
        }
    }

    /** The operator-code dialog was cancelled: with no code saved there is nothing to run. */
    public void handleDialogCancel() {
        if (preferences.getString("op_code", "").trim().length() == 0) {
            finish();
        }
    }

    public void showDialerTab() {
        getTabHost().setCurrentTabByTag(TABS[0]);
    }

    /** After a new operator code is saved: the service reloads its configuration for it. */
    public void proceed() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("restart_sip_provider", ""));
    }

    /** Dialog 12 (RootDialogRunnable's other mode): no usable connection; 11: reset the app. */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 11:
                return new AlertDialog.Builder(this).setMessage(R.string.reset_message)
                        .setPositiveButton(R.string.reset, new RootClickListener(this, 1))
                        .setNegativeButton(R.string.exit, new RootClickListener(this, 0))
                        .setOnCancelListener(new RootCancelListener(this, 0)).create();
            case 12:
                return new AlertDialog.Builder(this).setMessage(R.string.no_network)
                        .setPositiveButton(R.string.settings, new RootDialogClickListener(this, 0))
                        .setNeutralButton(R.string.wifi_settings, new RootDialogClickListener(this, 2))
                        .setNegativeButton(R.string.ok, new RootDialogClickListener(this, 1))
                        .setOnCancelListener(new RootCancelListener(this, 0)).create();
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 11, 0, R.string.reset);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 11) {
            showDialog(11);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        isActive = false;
        super.onDestroy();
    }
}
