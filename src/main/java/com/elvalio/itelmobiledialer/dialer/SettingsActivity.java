package com.elvalio.itelmobiledialer.dialer;

import android.widget.Spinner;

import com.elvalio.itelmobiledialer.util.BaseActivity;

/** The settings screen; so far only what the language dialog's listener uses. */
public class SettingsActivity extends BaseActivity {
    public Spinner languageSpinner;
}
