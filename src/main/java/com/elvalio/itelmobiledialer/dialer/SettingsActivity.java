package com.elvalio.itelmobiledialer.dialer;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.sabur.k69119.R;

import app.call.proximity.IpAddressKeyListener;
import app.call.proximity.UrlClickableSpan;
import app.dialer.ItemSelectionListener;

/**
 * Settings: the language (a change asks to restart the app), an IP address field, whether the phone's own
 * calls are offered through the app ("integratewithdialer": the checked choice's id), the PIN change and the
 * operator's web link. Opened from the dialer ("mobilediaelrGui") or RootActivity ("root_empty_alert").
 */
public class SettingsActivity extends BaseActivity {
    public static int selectedMode;
    public Spinner languageSpinner;
    public EditText ipAddressField;
    public RadioGroup integrateChoice;
    public String startedFrom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        startedFrom = getIntent().getStringExtra("started_from");
        languageSpinner = findViewById(R.id.language_spinner);
        ArrayAdapter<CharSequence> languages = ArrayAdapter.createFromResource(this, R.array.languages, R.layout.simple_spinner_item);
        languages.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languageSpinner.setAdapter(languages);
        languageSpinner.setSelection(preferences.getInt("language_iso_position", 0), false);
        languageSpinner.setOnItemSelectedListener(new ItemSelectionListener(2, this));
        ipAddressField = findViewById(R.id.ip_address);
        IpAddressKeyListener ipKeys = new IpAddressKeyListener();
        ipAddressField.setKeyListener(ipKeys);
        ipAddressField.setFilters(new InputFilter[]{ipKeys});
        ipAddressField.setText(preferences.getString("ip_address", ""));
        integrateChoice = (RadioGroup) findViewById(R.id.integrate_native_yes).getParent();
        integrateChoice.check(preferences.getInt("integratewithdialer", R.id.integrate_native_yes));
        String url = getString(R.string.website_url);
        SpannableString link = new SpannableString(url);
        link.setSpan(new UrlClickableSpan(this, url), 0, url.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView website = findViewById(R.id.website);
        website.setText(link);
        website.setMovementMethod(LinkMovementMethod.getInstance());
        findViewById(R.id.change_pin).setOnClickListener(v -> changePin());
    }

    /** The service checks the new PIN and password with the switch; PinChangeTask reports and keeps them. */
    public void changePin() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("CHECK_PIN_VALIDITY", "")
                .putExtra("PIN", ((EditText) findViewById(R.id.new_pin)).getText().toString().trim())
                .putExtra("pass", ((EditText) findViewById(R.id.new_password)).getText().toString()));
    }

    @Override
    protected void onPause() {
        preferences.edit().putString("ip_address", ipAddressField.getText().toString())
                .putInt("integratewithdialer", integrateChoice.getCheckedRadioButtonId()).apply();
        super.onPause();
    }
}
