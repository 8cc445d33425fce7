/*
 * Plain holder grouping three TextView references for one row.
 */
package app.call.proximity;

import android.widget.TextView;

public final class TextViewHolder {
    public TextView firstText;
    public TextView secondText;
    public TextView thirdText;
}
