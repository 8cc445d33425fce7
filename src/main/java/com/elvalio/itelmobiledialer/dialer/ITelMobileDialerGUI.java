package com.elvalio.itelmobiledialer.dialer;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.util.BaseActivity;

/** The dialer screen; so far only what the operator-code and permission dialogs use. */
public class ITelMobileDialerGUI extends BaseActivity {
    public static boolean isActive;
    public String operatorCode;

    /** The saved operator code takes effect: the service reloads its configuration. */
    public void applyOperatorCode() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("restart_sip_provider", ""));
    }
}
