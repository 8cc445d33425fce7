package com.elvalio.itelmobiledialer.dialer;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.sabur.k69119.R;

import app.call.proximity.DialerCancelListener;
import app.call.proximity.DialerClickListener;
import app.call.proximity.DialpadKeyClickListener;
import app.call.proximity.DialpadLongClickListener;
import app.call.proximity.EmptyActionModeCallback;
import app.call.proximity.OpCodeDialogListener;

/**
 * The dialer tab: the number field, the dialpad (long 0 gives "+"), the copy/paste tooltip and the
 * call button, which hands the number to the service (local broadcast "startcall"). It shows the service's
 * registration status and balance (asked with "GET_REGISTRATION_STATUS" when it opens) and takes the number the
 * service sends (update_number).
 * Dialog 13 asks for the operator code, dialog 14 offers the Wi-Fi settings.
 */
public class ITelMobileDialerGUI extends BaseActivity {
    public static final String KEYS = "123456789*0#";
    public static boolean isActive;
    public static boolean dialogStatus;
    public boolean wifiSettingsOpened;
    public String operatorCode;
    public EditText numberView;
    public PopupWindow tooltipPopup;
    public ToneGenerator toneGenerator;
    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String value = intent.getStringExtra("value");
            if (DialerService.ACTION_STATUS.equals(intent.getAction())) ((TextView) findViewById(R.id.status_text)).setText(value);
            else if (DialerService.ACTION_BALANCE.equals(intent.getAction())) ((TextView) findViewById(R.id.balance_text)).setText(value);
            else setDialNumber(value);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialer);
        operatorCode = preferences.getString("op_code", "");
        numberView = findViewById(R.id.number_view);
        numberView.setShowSoftInputOnFocus(false);
        numberView.setCustomSelectionActionModeCallback(new EmptyActionModeCallback());
        numberView.setOnLongClickListener(new DialpadLongClickListener(this, 1));
        LinearLayout dialpad = findViewById(R.id.dialpad);
        LayoutInflater inflater = getLayoutInflater();
        for (int row = 0; row < 4; row++) {
            LinearLayout line = new LinearLayout(this);
            dialpad.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            for (int col = 0; col < 3; col++) {
                View key = inflater.inflate(R.layout.dialpad_key, line, false);
                ((TextView) key.findViewById(R.id.textNumber)).setText(KEYS.substring(row * 3 + col, row * 3 + col + 1));
                key.setOnClickListener(new DialpadKeyClickListener(this));
                key.setOnLongClickListener(new DialpadLongClickListener(this, 0));
                line.addView(key);
            }
        }
        findViewById(R.id.call_button).setOnClickListener(v -> dial());
        findViewById(R.id.delete_button).setOnClickListener(v -> deleteDigit());
        onKeyPressed(this);
        IntentFilter filter = new IntentFilter(DialerService.ACTION_STATUS);
        filter.addAction(DialerService.ACTION_BALANCE);
        filter.addAction("com.elvalio.itelmobiledialer.message.update_number");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("GET_REGISTRATION_STATUS", ""));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
    }

    @Override
    protected void onPause() {
        isActive = false;
        super.onPause();
    }

    /** Puts the digit at the cursor (replacing a selection). */
    public void appendToNumber(String digit) {
        int start = Math.max(0, Math.min(numberView.getSelectionStart(), numberView.getSelectionEnd()));
        int end = Math.max(numberView.getSelectionStart(), numberView.getSelectionEnd());
        Editable text = numberView.getText();
        text.replace(start, Math.max(start, end), digit);
        numberView.setSelection(start + digit.length());
    }

    /** After a key: the delete button shows only while there is a number. */
    public static void onKeyPressed(ITelMobileDialerGUI dialer) {
        dialer.findViewById(R.id.delete_button).setVisibility(dialer.numberView.length() > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    /** A short DTMF tone (ToneGenerator index: 0-9, 10 '*', 11 '#'). */
    public void playTone(int tone) {
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
        }
        toneGenerator.startTone(tone, 150);
    }

    public void setDialNumber(String number) {
        numberView.setText(number);
        numberView.setSelection(numberView.length());
        onKeyPressed(this);
    }

    public void deleteDigit() {
        int start = numberView.getSelectionStart();
        int end = numberView.getSelectionEnd();
        if (start != end) {
            numberView.getText().delete(Math.min(start, end), Math.max(start, end));
        } else if (start > 0) {
            numberView.getText().delete(start - 1, start);
        }
        onKeyPressed(this);
    }

    /** Hands the number to the service, whose DialerReceiver starts the call. */
    public void dial() {
        String number = numberView.getText().toString().trim();
        if (number.length() > 0) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("startcall", number));
        }
    }

    /** The saved operator code takes effect: the service reloads its configuration. */
    public void applyOperatorCode() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("restart_sip_provider", ""));
    }

    public void continueAfterDialog() {
        dialogStatus = false;
    }

    public Bundle getDialogArgument() {
        Bundle args = new Bundle();
        args.putString("number", numberView.getText().toString());
        return args;
    }

    public void openDialog(int id, Bundle args) {
        dialogStatus = true;
        showDialog(id, args);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 13: {
                View view = getLayoutInflater().inflate(R.layout.edittext_operatorcode, null);
                EditText input = view.findViewById(R.id.opcode);
                input.setText(preferences.getString("op_code", ""));
                return new AlertDialog.Builder(this).setTitle("Operator Code").setMessage(R.string.opcode_message)
                        .setIcon(R.drawable.icon).setView(view)
                        .setPositiveButton(R.string.ok, new OpCodeDialogListener(this, input, 0))
                        .setNegativeButton(R.string.cancel, new DialerClickListener(this, 0))
                        .setOnCancelListener(new DialerCancelListener(this, 2)).create();
            }
            case 14:
                return new AlertDialog.Builder(this).setMessage(R.string.no_network)
                        .setPositiveButton(R.string.wifi_settings, new DialerClickListener(this, 1))
                        .setNeutralButton(R.string.operator_code, new DialerClickListener(this, 4))
                        .setNegativeButton(R.string.cancel, new DialerClickListener(this, 0))
                        .setOnCancelListener(new DialerCancelListener(this, 1)).create();
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dialer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_operator_code) {
            openDialog(13, getDialogArgument());
            return true;
        }
        if (item.getItemId() == R.id.menu_settings) {
            startActivityForResult(new Intent(this, SettingsActivity.class).putExtra("started_from", "mobilediaelrGui"), 1);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
