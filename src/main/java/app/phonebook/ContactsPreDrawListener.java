/*
 * Rebuilds the contacts side index just before a frame is drawn, but only while the static
 * ContactsFragment.drawSideIndex flag is set. The query follows the search box: with empty text
 * all contacts with a phone number are read, and otherwise the contacts filter URI with the search
 * text is used. In both cases the resulting cursor goes to CustomLinearLayout.collectIndex. After
 * that the letter overlay is hidden and the index gets its normal background again.
 */
package app.phonebook;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewTreeObserver;

import com.elvalio.itelmobiledialer.customview.CustomLinearLayout;
import com.elvalio.itelmobiledialer.phonebook.ContactsFragment;
import com.sabur.k69119.R;

import logging.Logger2;

public final class ContactsPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    /*
     redraws the side index from the contacts query when a redraw has been requested
    */
    public final ContactsFragment fragment;

    public ContactsPreDrawListener(ContactsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreDraw() {
        if (ContactsFragment.drawSideIndex) {
            // The flag is cleared before any work, so later frames skip this block until something
            // sets it again.
            ContactsFragment.drawSideIndex = false;
            Logger2.log("On Pre draw drawSideIndex  %s", false);

            // Empty search text takes the unfiltered branch; any other text, even a single space,
            // takes the filter branch.
            if (fragment.searchBox.getText().toString().equals("")) {
                Logger2.log("empty search text");
                Context context = ContactsFragment.appContext;

                Uri uri = ContactsContract.Contacts.CONTENT_URI;
                String[] projection = { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME };

                /*
                 the query is contact that having phone number and sorted by display_name
                 collate localized ensure sorting for foreign languages
                */
                String select = ContactsContract.Contacts.HAS_PHONE_NUMBER
                        + " = '1'";
                // Sorting by display name with COLLATE LOCALIZED keeps the index letters in the
                // same order as the names.
                String sortOrder = ContactsContract.Contacts.DISPLAY_NAME
                        + " COLLATE LOCALIZED ASC";

                // ContentResolver.query returns null when the provider cannot be reached, and then
                // the index and overlay are left as they were.
                Cursor cursor = context.getContentResolver().query(uri, projection, select, null, sortOrder);
                if (cursor != null) {
                    // update the side index from the result set
                    fragment.sideIndex.setIndex(CustomLinearLayout.collectIndex(cursor));

                    fragment.indexOverlay.setVisibility(View.INVISIBLE);
                    fragment.sideIndex.setBackgroundResource(R.drawable.phonebook_sideindex_normal);
                }
            } else {
                Logger2.log("nonempty search text");
                Context context = ContactsFragment.appContext;
                String searchText = fragment.searchBox.getText().toString();
                // The search text is appended to CONTENT_FILTER_URI as a path segment, so the
                // contacts provider does the matching, while the phone-number filter and sort
                // order stay the same as in the unfiltered branch.
                Uri contentFilterUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, searchText);
                String[] projection = { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME };
                String select = ContactsContract.Contacts.HAS_PHONE_NUMBER
                        + " = '1'";
                String sortOrder = ContactsContract.Contacts.DISPLAY_NAME
                        + " COLLATE LOCALIZED ASC";
                Cursor cursor = context.getContentResolver().query(contentFilterUri, projection, select, null, sortOrder);
                if (cursor != null) {
                    // update the side index from the result set
                    fragment.sideIndex.setIndex(CustomLinearLayout.collectIndex(cursor));
                    fragment.indexOverlay.setVisibility(View.INVISIBLE);
                    fragment.sideIndex.setBackgroundResource(R.drawable.phonebook_sideindex_normal);
                }
            }
        }
        // Returning true lets the pending draw go ahead; false would cancel this frame.
        return true;
    }
}
