/*
 * Handles a tap on a contact row by opening ShowDetailsActivity with the contact's name, id and
 * photo URI as extras. The adapter reference gives access to the hosting fragment, which supplies
 * the activity context and starts the new screen.
 */
package app.phonebook;

import android.content.Intent;
import android.view.View;

import com.elvalio.itelmobiledialer.phonebook.ShowDetailsActivity;

public final class ContactClickListener implements View.OnClickListener {

    public final ContactsAdapter adapter;
    public final String name;
    public final long contactId;
    public final String photoUri;

    public ContactClickListener(
            ContactsAdapter adapter,
            String name,
            long contactId,
            String photoUri) {
        this.adapter = adapter;
        this.name = name;
        this.contactId = contactId;
        this.photoUri = photoUri;
    }

    @Override
    public void onClick(View view) {

        // The photo URI may be null or empty when the contact has no thumbnail, because bindView
        // passes it on unchanged.
        Intent intent = new Intent(adapter.fragment.getActivity(), ShowDetailsActivity.class);
        intent.putExtra("name", name);
        intent.putExtra("_id", contactId);
        intent.putExtra("photoURI", photoUri);

        adapter.fragment.startActivity(intent);
    }
}
