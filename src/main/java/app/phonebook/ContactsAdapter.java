package app.phonebook;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.motion.widget.ContactTouchListener;
import androidx.cursoradapter.widget.CursorAdapter;

import com.elvalio.itelmobiledialer.phonebook.ContactsFragment;
import com.elvalio.itelmobiledialer.util.ConnectionNotifier;
import com.sabur.k69119.R;

import java.util.Locale;

public final class ContactsAdapter extends CursorAdapter {

    public final ContactsFragment fragment;

    public ContactsAdapter(ContactsFragment fragment) {
        super(ContactsFragment.appContext, null, false);
        this.fragment = fragment;
    }

    /*
     adapter provide bridge between source(here cursor) and data of contacts list(contactsfragment in this case)
     adapter display data onto the list
     list view share a view on the screen, however data may overflow it
     adapter do the process of recycling the view
    */
    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled for each position instead of treating every
        // row as enabled.
        return false;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) { // in this method the data in binded to the views
        // data binding
        if (cursor == null) {
            // A null cursor leaves the recycled view showing its earlier row.
            return;
        }
//            get the tag associate with the view(viewholder)
        ContactViewHolder holder = (ContactViewHolder) view.getTag();
        // setting showHeader of holder

        holder.showHeader = isFirstInSection(cursor);

        // isFirstInSection must run before this read, because it moves the cursor and this read
        // relies on it being moved back.
        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        // getting name from cursor using display_name column name(cursor instance contains the data of query result set)

        if (!TextUtils.isEmpty(name)) {  // name shown empty when it is empty
            // if name exits then check if holder.showheader is enabled then show the header of that item
            if (holder.showHeader) {
                holder.headerLayout.setVisibility(View.VISIBLE);
                // making the header visible
                if (Character.isLetter(name.charAt(0))) {
                    // The header is the uppercased first letter, or # for a name starting with a
                    // non-letter.
                    holder.header.setText(name.substring(0, 1).toUpperCase());
                } else {
                    holder.header.setText("#");
                }
            } else {
                holder.headerLayout.setVisibility(View.GONE);
            }
        } else {
            holder.headerLayout.setVisibility(View.GONE);
        }
        // header is the first letter of the contacts in that section

        holder.name.setText(name);
        // name in the list
        String photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
        // reading photouri from the cursor
        long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
        // reading conatct id from cursor
        if (TextUtils.isEmpty(photoUri)) {
            // Empty and missing thumbnail URIs are both passed on as null.
            ConnectionNotifier.loadContactImage(fragment.getActivity(), null, holder.photo, name);
            //setting contact image from photo uri if exits
        } else {
            ConnectionNotifier.loadContactImage(fragment.getActivity(), photoUri, holder.photo, name);
        }
        // adding action listener to go the detailsactivity on click
        holder.content.setOnClickListener(new ContactClickListener(this, name, id, photoUri));

        view.setOnTouchListener(new ContactTouchListener(3, this));

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // view inflation happens create_view_holder, when it is called it returns the inflated view.
        // then view holder is instantiated with inflated view

        // The inflater is fetched once and cached on the fragment for later rows.
        LayoutInflater inflater = fragment.getLayoutInflater();
        View view = inflater.inflate(R.layout.phonebook_contact_row, null);
            /*
             we need access the individual view elements of the list only . therefore we will find out view by id
              of child view element and create the viewholder object and set that object to the tag of the view viewholder
             */

        view.setBackgroundResource(R.drawable.phonebook_list_background_activated);

        // find all the views
        ContactViewHolder holder = new ContactViewHolder();
        holder.name = view.findViewById(R.id.tvName);

        holder.photo = view.findViewById(R.id.contact_image);
        holder.header = view.findViewById(R.id.header);
        holder.content = view.findViewById(R.id.content);
        holder.headerLayout = view.findViewById(R.id.head);

        // bindView recomputes this value for every row it binds, so a recycled holder does not
        // keep a stale value.
        holder.showHeader = isFirstInSection(cursor);  // set the showHeader here
        view.setTag(holder);
        return view;

    }
    /*
    if holder.showhead is true then show the header layout
     */

    public boolean isFirstInSection(Cursor cursor) {
        // return true if the cursor item is in the first position of the list /ncontact starting with any particular letter

        int position = cursor.getPosition();
        // A null or empty current name starts a section, since it has no first character.
        String currentName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

        //if any previous item exist get it
        String prevName;
        // moveToPosition returns false at position 0, so the first row always starts a section.
        if (cursor.moveToPosition(position - 1)) {
            prevName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        } else {
            prevName = "";
        }

        //move back to the cursor at the set position
        cursor.moveToPosition(position);

        // A null or empty previous name counts as no previous row, so the current row starts a
        // section.
        if (prevName == null)
            prevName = "";
        if (!prevName.equalsIgnoreCase("") && !TextUtils.isEmpty(currentName)) {
            //if current starting alphabet matched the previous item then it is not the first of section
            if (!(Character.isLetter(currentName.toUpperCase(Locale.ENGLISH).charAt(0)))) {
                // After a named row, a non-letter name never starts a section. A # header
                // therefore appears only on the first row or after an unnamed one.
                return false;
            }
            // First letters are compared in English upper case, independent of the device locale;
            // e.g. after Alice, Adam gives false and Bob gives true.
            return !currentName.toUpperCase(Locale.ENGLISH).substring(0, 1).equalsIgnoreCase(prevName.toUpperCase(Locale.ENGLISH).substring(0, 1));
        }
        return true;
    }
}
