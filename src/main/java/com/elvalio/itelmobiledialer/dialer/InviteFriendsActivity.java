package com.elvalio.itelmobiledialer.dialer;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import app.call.proximity.ContactsAdapter;
import app.call.proximity.InviteCancelListener;
import app.call.proximity.InviteContactsListener;
import app.call.proximity.InviteShareListener;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.sabur.k69119.R;

import java.util.ArrayList;

/**
 * Invites friends by SMS (through the service) or e-mail: to the contacts checked in the list, or, with none
 * checked, to one number or address typed in dialog 102. config.mode 2 shows no contact photos.
 */
public class InviteFriendsActivity extends BaseActivity {
    public static final class Config { public int mode; }

    public static Context appContext;
    public static final Config config = new Config();
    public ArrayList<Long> selectedContactIds;
    public ContactsAdapter adapter;
    int inviteMode;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        setContentView(R.layout.invite_friends);
        adapter = new ContactsAdapter(this);
        selectedContactIds = adapter.selectedIds;
        adapter.changeCursor(getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[] {"_id", "display_name", "photo_id"},
                null, null, "display_name COLLATE LOCALIZED ASC"));
        ((ListView) findViewById(R.id.contact_list)).setAdapter(adapter);
        findViewById(R.id.invite_sms).setOnClickListener(v -> invite(0));
        findViewById(R.id.invite_email).setOnClickListener(v -> invite(1));
    }

    void invite(int mode) {
        inviteMode = mode;
        if (selectedContactIds.isEmpty()) {
            removeDialog(102);
            showDialog(102);
        } else {
            new AlertDialog.Builder(this).setTitle(mode == 0 ? R.string.invite_by_sms : R.string.invite_by_email)
                    .setPositiveButton(R.string.send, new InviteContactsListener(this, mode)).setNegativeButton(R.string.cancel, null).show();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        EditText input = new EditText(this);
        input.setInputType(inviteMode == 0 ? InputType.TYPE_CLASS_PHONE : InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        AlertDialog d = new AlertDialog.Builder(this).setTitle(inviteMode == 0 ? R.string.invite_by_sms : R.string.invite_by_email).setView(input)
                .setPositiveButton(R.string.send, new InviteShareListener(this, input, inviteMode))
                .setNegativeButton(R.string.cancel, new InviteContactsListener(this, 2)).create();
        d.setOnCancelListener(new InviteCancelListener(this, 1));
        return d;
    }

    @Override
    protected void onDestroy() {
        adapter.changeCursor(null);
        super.onDestroy();
    }
}
