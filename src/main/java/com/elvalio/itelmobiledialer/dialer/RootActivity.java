package com.elvalio.itelmobiledialer.dialer;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/** The main screen, a tab host (its tabs come with the dialer, call-log and contacts screens). */
public class RootActivity extends TabActivity {
    public static boolean isActive;
    public SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences("MobileDialer", 0);
        isActive = true;
    }

    /** After a new operator code is saved: the service reloads its configuration for it. */
    public void proceed() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("restart_sip_provider", ""));
    }

    @Override
    protected void onDestroy() {
        isActive = false;
        super.onDestroy();
    }
}
