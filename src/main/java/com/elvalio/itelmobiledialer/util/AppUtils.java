package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.content.SharedPreferences;

/** App-wide helper over the app's settings ("MobileDialer"). */
public class AppUtils {
    public static AppUtils instance;
    public final SharedPreferences preferences;

    public AppUtils(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("MobileDialer", 0);
    }

    public static synchronized AppUtils getInstance(Context context) {
        if (instance == null) {
            instance = new AppUtils(context);
        }
        return instance;
    }

    /** A link from a dialog was opened: remembered with its time. */
    public void onLinkOpened() {
        preferences.edit().putLong("link_opened_at", System.currentTimeMillis()).apply();
    }
}
