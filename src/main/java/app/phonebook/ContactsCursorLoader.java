/*
 * Loads the cursor for the contacts list on a background thread and picks its source by kind. Kind
 * 0 queries contacts through ConnectionNotifier using the fragment's contactFilter, and any other
 * value reads subscribers from CallDataStore. Each non-null cursor has its row count read and is
 * passed to registerObserver with CallDataStore.subscriberUri before it is returned. A
 * SQLException is printed and gives a null cursor.
 */
package app.phonebook;

import android.database.Cursor;
import android.database.SQLException;

import androidx.fragment.app.FragmentActivity;

import com.elvalio.itelmobiledialer.phonebook.ContactsFragment;
import com.elvalio.itelmobiledialer.util.ConnectionNotifier;

import app.data.CallDataStore;
import loader.BaseCursorLoader;

public final class ContactsCursorLoader extends BaseCursorLoader {
    /*
    Cursor loader that loads the data for the contacts list.
     */

    public final int kind;
    public final ContactsFragment fragment;

    public ContactsCursorLoader(ContactsFragment fragment, FragmentActivity context, int kind) {
        super(context);
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public Cursor loadInBackground() {
        // Both branches call loadContacts, which switches on kind again, so the source is chosen
        // there.
        switch (kind) {
            case 0:
                return loadContacts();
            default:
                return loadContacts();
        }
    }

    public Cursor loadContacts() {
        switch (kind) {
            case 0:
                Cursor result = null;
                try {
                    // The filter is read when the background load runs, so it is whatever the
                    // fragment holds at that moment.
                    result = ConnectionNotifier.queryContacts(context, fragment.contactFilter);
                } catch (SQLException e) {
                    // A SQLException leaves result null, so the loader returns null instead of
                    // throwing.
                    e.printStackTrace();
                }
                if (result != null) {
                    // forces the cursor to load its rows
                    result.getCount();

                    // Both kinds register against CallDataStore.subscriberUri, the contacts query
                    // included.
                    registerObserver(result, CallDataStore.subscriberUri);
                }
                return result;
            default:
                Cursor cursorSubscriber = null;
                try {
                    cursorSubscriber = CallDataStore.getInstance(fragment.getActivity()).getSubscribers();
                } catch (SQLException e) {
                    // As with contacts, a failed subscriber query returns null.
                    e.printStackTrace();
                }
                if (cursorSubscriber != null) {
                    // forces the cursor to load its rows
                    cursorSubscriber.getCount();
                    registerObserver(cursorSubscriber, CallDataStore.subscriberUri);
                }
                return cursorSubscriber;
        }
    }
}
