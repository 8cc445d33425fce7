/*
 * Writes an SMS to one or more recipients and hands it to the service. Recipients come from a
 * "number" extra (stripped to digits), from the contacts picker, or as the raw text of
 * numberInput. A picked contact's numbers are loaded into phoneNumbers and passed on through
 * ActionClickListener, directly when there is one number or from a list dialog when there are
 * several. send broadcasts the recipients and text with the "sendsms", "to1" and "compose" extras;
 * when there is a single recipient it then opens that conversation.
 */
package com.elvalio.itelmobiledialer.sms;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.call.proximity.ActionClickListener;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ConnectionNotifier;
import com.sabur.k69119.R;

import java.util.ArrayList;
import java.util.List;

import model.SmsRecipient;

/** Writes an SMS to recipients typed or picked from the contacts (a contact's numbers chosen with ActionClickListener) and sends it through the service. */
public class NewSMSActivity extends BaseActivity {
    /**
     * The request code that onActivityResult checks to recognise the picker's result.
     */
    static final int PICK_CONTACT = 12322;
    public List<String> phoneNumbers = new ArrayList<>();
    public final List<SmsRecipient> recipients = new ArrayList<>();
    public EditText numberInput, messageInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_sms);
        numberInput = findViewById(R.id.number_input);
        messageInput = findViewById(R.id.message_input);
        String number = getIntent().getStringExtra("number");
        if (number != null && number.length() != 0) {
            String name = ConnectionNotifier.getContactName(this, number);
            // Only digits are kept, so "+1 555-0100" becomes "15550100"; the name is "" when no
            // contact matches.
            addRecipient(new SmsRecipient(name == null ? "" : name, number.replaceAll("\\D", "")));
        }
        findViewById(R.id.contact_picker).setOnClickListener(v -> startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), PICK_CONTACT));
        findViewById(R.id.send_button).setOnClickListener(v -> send());
    }

    public void addRecipient(SmsRecipient r) {
        recipients.add(r);
        StringBuilder sb = new StringBuilder();
        // Rebuilds the whole line each time as "name <number>" or just the number, separated by
        // commas.
        for (SmsRecipient x : recipients) sb.append(sb.length() == 0 ? "" : ", ").append(x.name.isEmpty() ? x.number : x.name + " <" + x.number + ">");
        ((TextView) findViewById(R.id.recipients)).setText(sb);
    }

    /** A picked contact's numbers: one is taken at once, several are offered in a list. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result from another request, a cancelled picker, or a missing URI changes nothing.
        if (requestCode != PICK_CONTACT || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        // A new list each time, so numbers from a previously picked contact are not mixed in.
        phoneNumbers = new ArrayList<>();
        // The picked contact's id is the last path segment of the returned URI, and every phone
        // row with that CONTACT_ID is read; the cursor is closed automatically when the block
        // ends.
        try (Cursor c = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] {data.getData().getLastPathSegment()}, null)) {
            while (c != null && c.moveToNext()) phoneNumbers.add(c.getString(0));
        }
        // For a single number, onClick(null, 0) acts as if the first and only list item were
        // chosen; with no numbers, nothing happens.
        if (phoneNumbers.size() == 1) new ActionClickListener(3, this).onClick(null, 0);
        else if (phoneNumbers.size() > 1)
            new AlertDialog.Builder(this).setItems(phoneNumbers.toArray(new String[0]), new ActionClickListener(3, this)).show();
    }

    void send() {
        List<String> to = new ArrayList<>();
        for (SmsRecipient r : recipients) to.add(r.number);
        // The typed number is added as typed, without stripping non-digits.
        if (numberInput.length() != 0) to.add(numberInput.getText().toString());
        // Nothing is sent unless there is at least one recipient and a non-empty message.
        if (to.isEmpty() || messageInput.length() == 0) return;
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent")
                .putExtra("sendsms", "").putExtra("to1", to.toArray(new String[0])).putExtra("compose", messageInput.getText().toString()));
        // For example, one recipient opens that number's conversation, while two recipients just
        // close this screen.
        if (to.size() == 1) startActivity(new Intent(this, ShowSMSDetailsActivity.class).putExtra("number", to.get(0)));
        finish();
    }
}
