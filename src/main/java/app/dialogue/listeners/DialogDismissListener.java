/*
 * Finishes the given DialogActivity when its dialog is dismissed, so closing the dialog by any
 * path also ends the activity.
 */
package app.dialogue.listeners;

import android.content.DialogInterface;

import com.elvalio.itelmobiledialer.dialogues.DialogActivity;

public final class DialogDismissListener implements DialogInterface.OnDismissListener
{
	public final int which;
	public final DialogActivity activity;

	public DialogDismissListener(DialogActivity activity, int which)
	{
		this.which = which;
		this.activity = activity;
	}

	@Override
	public final void onDismiss(DialogInterface dialog)
	{
		switch(which)
		{
			case 0:
				activity.finish();
				break;

			default:
				activity.finish();
				break;
		}
	}
}
