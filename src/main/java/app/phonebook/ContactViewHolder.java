/*
 * Caches one contact row's views, set as the row's tag in ContactsAdapter.newView so bindView can
 * reuse them; showHeader marks the first row of a letter section.
 */
package app.phonebook;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class ContactViewHolder {

    public TextView name;
    public TextView header;
    public ImageView photo;
    public LinearLayout headerLayout;
    public LinearLayout content;
    public boolean showHeader;
}
