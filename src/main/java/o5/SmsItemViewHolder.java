package o5;

import android.widget.CheckBox;
import android.widget.TextView;

/** One conversation of the SMS history; itemId is its number. */
public final class SmsItemViewHolder {
    public String itemId;
    public CheckBox selectBox;
    public TextView numberText, contentText, timeText;
}
