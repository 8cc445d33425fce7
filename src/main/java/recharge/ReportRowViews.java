package recharge;

import android.widget.TextView;

/**
 * View holder with two text views.
 */
public final class ReportRowViews
{
    public TextView firstLabel;
    public TextView secondLabel;
}
