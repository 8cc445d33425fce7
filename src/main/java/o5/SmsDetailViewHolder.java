package o5;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** One SMS of a conversation (CallLogCursorAdapter mode 2). */
public final class SmsDetailViewHolder {
    public LinearLayout contentLayout;
    public TextView contentText, timeText;
    public ImageView typeIcon;
}
