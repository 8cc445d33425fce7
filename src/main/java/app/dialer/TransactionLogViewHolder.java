/*
 * Caches a row's views so recycled rows skip findViewById; viewType records which row type filled
 * them.
 */
package app.dialer;

import android.widget.ImageView;
import android.widget.TextView;

public final class TransactionLogViewHolder {
    public TextView nameText;
    public TextView statusText;
    public TextView numberText;
    public TextView timeText;
    public ImageView contactImage;
    public TextView amountText;

    public int viewType;
}
