/*
 * Plain holder for one row's number string, two text views and two image buttons.
 */
package app.phonebook;

import android.widget.ImageButton;
import android.widget.TextView;

public final class ContactRowHolder {
    public String number;
    public TextView numberView;
    public TextView typeView;
    public ImageButton smsButton;
    public ImageButton callButton;
}
