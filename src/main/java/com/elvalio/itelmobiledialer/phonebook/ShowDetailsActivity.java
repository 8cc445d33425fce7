/*
 * Shows the contact named in the extras, with its photo or a default person image when the photo
 * URI is empty. It queries the contact's phone numbers by the "_id" extra and passes each number,
 * with its type and a readable label, to NumberListAdapter.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.sabur.k69119.R;

import java.util.ArrayList;

import app.data.PhonebookNumber;
import app.dialogue.listeners.NumberListAdapter;

/** A contact's details (extras "name", "_id", "photoURI"): its numbers, each with call and SMS buttons. */
public class ShowDetailsActivity extends BaseActivity {
    public final ArrayList<PhonebookNumber> numbers = new ArrayList<>();
    public NumberListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_details);
        ((TextView) findViewById(R.id.tvName)).setText(getIntent().getStringExtra("name"));
        String photo = getIntent().getStringExtra("photoURI");
        ImageView image = findViewById(R.id.contact_image);
        if (TextUtils.isEmpty(photo)) {
            image.setImageResource(R.drawable.person);
        } else {
            image.setImageURI(Uri.parse(photo));
        }
        Cursor cursor = getContentResolver().query(Phone.CONTENT_URI, new String[]{Phone.NUMBER, Phone.TYPE, Phone.LABEL},
                Phone.CONTACT_ID + " = ?", new String[]{String.valueOf(getIntent().getLongExtra("_id", -1))}, null);
        // A null cursor also leaves the list empty.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int type = cursor.getInt(1);
                // getTypeLabel uses the stored label for a custom type, for example "Office", and
                // the standard text otherwise, such as "Mobile".
                numbers.add(new PhonebookNumber(cursor.getString(0), type, Phone.getTypeLabel(getResources(), type, cursor.getString(2))));
            }
            cursor.close();
        }
        adapter = new NumberListAdapter(this, this, numbers);
        ((ListView) findViewById(R.id.number_list)).setAdapter(adapter);
    }
}
