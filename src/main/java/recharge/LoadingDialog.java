/*
 * Plain ProgressDialog subtype; HistoryRequestTask shows and dismisses one around its request.
 */
package recharge;

import android.app.ProgressDialog;
import android.content.Context;

public final class LoadingDialog extends ProgressDialog
{
    public LoadingDialog(Context cntxt)
    {
        super(cntxt);
    }
}
