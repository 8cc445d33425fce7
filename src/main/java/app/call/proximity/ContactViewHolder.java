/*
 * Holds one invite row's views and the contact id bound to it; ContactsAdapter keeps it as the row
 * view's tag.
 */
package app.call.proximity;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

public final class ContactViewHolder {
    public TextView nameView;
    public CheckBox checkBox;
    public ImageView photoView;
    public long contactId;
}
