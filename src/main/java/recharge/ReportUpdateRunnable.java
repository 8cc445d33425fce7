/*
 * Runs on the report activity's handler. Action 0 refreshes the list adapter and shows the empty
 * view when there are no records; any other action shows a timeout toast.
 */
package recharge;

import android.view.View;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.recharge.RechargeReportActivity;

public final class ReportUpdateRunnable implements Runnable
{
    public final int action;
    public final RechargeReportActivity activity;

    public ReportUpdateRunnable(final RechargeReportActivity activity,final int action)
    {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        final RechargeReportActivity activity = this.activity;
        switch(action)
        {
            case 0:
                activity.adapter.notifyDataSetChanged();
                if(activity.records.size() == 0)
                    activity.emptyView.setVisibility(View.VISIBLE);
                break;

            // default shares the toast branch, so an unknown action behaves like 1.
            default:
            case 1:
                Toast.makeText(activity, "Timeout.Please try again later", Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
