/*
 * Binds a contacts cursor to invite-list rows, each showing a name, a checkbox and a photo.
 * newView inflates a row and keeps its child views in a ContactViewHolder stored as the view's
 * tag, so bindView can refill recycled rows without looking the views up again. bindView reads the
 * display_name, _id and photo_id columns, and sets each checkbox from selectedIds, the list of
 * chosen contact ids that outlives row recycling.
 */
package app.call.proximity;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import calllog.CheckedChangeListener;
import com.elvalio.itelmobiledialer.dialer.InviteFriendsActivity;
import com.sabur.k69119.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

public final class ContactsAdapter extends CursorAdapter {
    public final InviteFriendsActivity activity;
    /**
     * Holds boxed Long contact ids; bindView matches them with Long.valueOf, so an id added as an
     * Integer would never match.
     */
    public ArrayList selectedIds = null;

    @Override
    public final boolean areAllItemsEnabled() {
        return false;
    }

    public ContactsAdapter(InviteFriendsActivity activity) {
        // Starts with no cursor and no auto-requery, so rows appear only once a cursor is handed
        // to the adapter later.
        super(activity, null, false);
        this.activity = activity;
        this.selectedIds = new ArrayList();
    }

    // True when the current row's name starts with a different letter than the previous row's, or
    // when either name is missing.
    public final boolean isSectionStart(Cursor cursor) {
        // The cursor is moved to the previous row and back; any caller reading columns afterwards
        // relies on the restore below.
        int position = cursor.getPosition();
        String name = cursor.getString(cursor.getColumnIndex("display_name"));
        String previousName = "";
        // On the first row moveToPosition(-1) fails, previousName stays empty and the row counts
        // as a section start.
        if (cursor.moveToPosition(position - 1)) {
            previousName = cursor.getString(cursor.getColumnIndex("display_name"));
        }
        cursor.moveToPosition(position);
        // First letters are compared upper-cased, so a previous "anna" and a current "Bob" give
        // "A" against "B" and return true.
        return TextUtils.isEmpty(previousName) || TextUtils.isEmpty(name) || !name.toUpperCase(Locale.ENGLISH).substring(0, 1).equalsIgnoreCase(previousName.toUpperCase().substring(0, 1));
    }

    @Override
    public final View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Holder fields are filled once per inflated row, and only bindView reads them afterwards.
        View v = this.activity.getLayoutInflater().inflate(R.layout.invite_friends_row, null);
        ContactViewHolder holder = new ContactViewHolder();
        holder.nameView = (TextView) v.findViewById(R.id.tvName);
        holder.checkBox = (CheckBox) v.findViewById(R.id.invite);
        holder.photoView = (ImageView) v.findViewById(R.id.contact_image);
        isSectionStart(cursor);
        v.setTag(holder);
        return v;
    }

    @Override
    public final void bindView(View v, Context context, Cursor c) {
        if (c != null) {
            isSectionStart(c);
            ContactViewHolder holder = (ContactViewHolder) v.getTag();
            String name = c.getString(c.getColumnIndex("display_name"));
            long id = c.getLong(c.getColumnIndex("_id"));
            String uri = c.getString(c.getColumnIndex("photo_id"));
            holder.contactId = id;
            holder.nameView.setText(name);
            // The checkbox is always set explicitly, so a recycled row never keeps the check from
            // the contact it showed before.
            if (this.selectedIds.contains(Long.valueOf(id))) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
            // A fresh listener is attached on every bind, replacing the one left from the row's
            // previous use.
            holder.checkBox.setOnCheckedChangeListener(new CheckedChangeListener(1, this));
            // A real photo is loaded only when the mode is not 2 and the contact has a photo_id;
            // otherwise the placeholder drawable is shown.
            if (InviteFriendsActivity.config.mode != 2 && uri != null) {
                Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
                try (InputStream photo = ContactsContract.Contacts.openContactPhotoInputStream(InviteFriendsActivity.appContext.getContentResolver(), contactUri)) {
                    holder.photoView.setImageBitmap(BitmapFactory.decodeStream(photo));
                } catch (IOException e) {
                }
            } else {
                holder.photoView.setImageDrawable(this.activity.getResources().getDrawable(R.drawable.person));
            }
        }
    }
}
