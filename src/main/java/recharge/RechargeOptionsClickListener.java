/*
 * Click handler on the recharge report screen that opens RechargeOptionsActivity. It starts the
 * activity from the report activity, using an intent built on the application context.
 */
package recharge;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elvalio.itelmobiledialer.recharge.RechargeOptionsActivity;
import com.elvalio.itelmobiledialer.recharge.RechargeReportActivity;

public final class RechargeOptionsClickListener implements View.OnClickListener
{
    public final RechargeReportActivity activity;

    public RechargeOptionsClickListener(final RechargeReportActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        final Context ctx= activity;
        ctx.startActivity(new Intent(ctx.getApplicationContext(), RechargeOptionsActivity.class));
    }
}
