package com.elvalio.itelmobiledialer.util;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** Base of the app's AppCompat screens: the app's settings ("MobileDialer") as {@link #preferences}. */
public class BaseActivity extends AppCompatActivity {
    public SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences("MobileDialer", 0);
    }
}
