package calllog;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Caches one call log row's child views as the row's tag. callId is the _id of the bound row, and
 * selection code reads it.
 */
public final class CallLogViewHolder {
	public long callId;
	public ImageView contactImage;
	public TextView durationText;
	public TextView headerText;
	public LinearLayout headerSpec;
	public LinearLayout logItem;
	public TextView nameText;
	public TextView numberText;
	public boolean showHeader;
	public CheckBox selectBox;
	public TextView timeText;
	public ImageView typeIcon;

	public CallLogViewHolder() {
	}
}
