package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.call.proximity.ActionClickListener;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.sabur.k69119.R;

import java.util.ArrayList;
import java.util.List;

/** Looks up the call rate of a number (typed, or one of a picked contact's numbers chosen with ActionClickListener 0) through the service. */
public class RateActivity extends BaseActivity {
    static final int PICK_CONTACT = 12324;
    public EditText phoneNumberField;
    public List<String> phoneNumbers = new ArrayList<>();
    public TextView rateText;
    private final BroadcastReceiver rateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) { rateText.setText(intent.getStringExtra("value")); }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rate);
        phoneNumberField = findViewById(R.id.number_input);
        rateText = findViewById(R.id.rate_text);
        findViewById(R.id.contact_picker).setOnClickListener(v -> startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), PICK_CONTACT));
        findViewById(R.id.check_rate).setOnClickListener(v -> {
            if (phoneNumberField.length() == 0) return;
            rateText.setText("");
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent")
                    .putExtra("get_rate_duration", phoneNumberField.getText().toString().replaceAll("\\D", "")));
        });
        LocalBroadcastManager.getInstance(this).registerReceiver(rateReceiver, new IntentFilter(DialerService.ACTION_RATE));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_CONTACT || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        phoneNumbers = new ArrayList<>();
        try (Cursor c = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] {data.getData().getLastPathSegment()}, null)) {
            while (c != null && c.moveToNext()) phoneNumbers.add(c.getString(0));
        }
        if (phoneNumbers.size() == 1) new ActionClickListener(0, this).onClick(null, 0);
        else if (phoneNumbers.size() > 1)
            new AlertDialog.Builder(this).setItems(phoneNumbers.toArray(new String[0]), new ActionClickListener(0, this)).show();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(rateReceiver);
        super.onDestroy();
    }
}
