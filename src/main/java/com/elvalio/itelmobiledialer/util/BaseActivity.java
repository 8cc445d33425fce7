package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.sabur.k69119.R;

import java.util.Locale;

/** Base of the app's AppCompat screens: the app's settings ("MobileDialer") as {@link #preferences}, the chosen language as their locale. */
public class BaseActivity extends AppCompatActivity {
    public SharedPreferences preferences;

    /** The language chosen in the settings (language_iso_position in "languages", its code in "language_codes") as the default locale and the screen's; none chosen: the device's. */
    public static Context inChosenLanguage(Context base) {
        SharedPreferences settings = base.getSharedPreferences("MobileDialer", 0);
        if (!settings.contains("language_iso_position")) return base;
        Locale locale = new Locale(base.getResources().getStringArray(R.array.language_codes)[settings.getInt("language_iso_position", 0)]);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(locale);
        return base.createConfigurationContext(configuration);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(inChosenLanguage(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences("MobileDialer", 0);
    }
}
