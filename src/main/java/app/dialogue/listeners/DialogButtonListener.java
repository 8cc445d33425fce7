/*
 * Button listener for a DialogActivity whose behaviour is fixed by the which code given at
 * construction; the button index passed to onClick is ignored.
 */
package app.dialogue.listeners;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.elvalio.itelmobiledialer.dialogues.DialogActivity;
import com.elvalio.itelmobiledialer.util.AppUtils;

public final class DialogButtonListener implements DialogInterface.OnClickListener
{
 	public final int which;
	public final DialogActivity activity;

	public DialogButtonListener(DialogActivity activity, int which)
	{
		this.which = which;
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int i)
	{
		switch(which)
		{
			// Codes 0 and 1 finish the activity and then call onDialogClosed.
			case 0:
				activity.finish();
				activity.onDialogClosed();
				break;

			case 1:
				activity.finish();
				activity.onDialogClosed();
				break;

			// Code 2 finishes the activity without calling onDialogClosed.
			case 2:
				activity.finish();
				break;

			// Code 3 opens the activity's url in a viewer, reports it through AppUtils, and only
			// dismisses the dialog, leaving the activity open.
			case 3:
				Intent intent2 = new Intent(Intent.ACTION_VIEW);
				intent2.setData(Uri.parse(activity.url));
				activity.startActivity(intent2);

				AppUtils.getInstance(activity).onLinkOpened();
	    		dialogInterface.dismiss();
				break;

			default:
				activity.finish();
				break;
		}
	}
}
