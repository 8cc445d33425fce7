package com.elvalio.itelmobiledialer.util;

import android.content.Context;

import com.elvalio.itelmobiledialer.signalling.StunInfo;

/** Keeps the operator's customisation switches of the configuration in the settings. */
public final class CustomizationManager {
    private static CustomizationManager instance;
    private final Context context;

    private CustomizationManager(Context c) { context = c.getApplicationContext(); }

    public static synchronized CustomizationManager getInstance(Context c) {
        if (instance == null) instance = new CustomizationManager(c);
        return instance;
    }

    public void apply(StunInfo info) {
        context.getSharedPreferences("MobileDialer", 0).edit().putBoolean("customization", info.enableCustomization)
                .putString("image_url", info.imageDownloadURL).putLong("image_checksum", info.imageChecksum).apply();
    }
}
