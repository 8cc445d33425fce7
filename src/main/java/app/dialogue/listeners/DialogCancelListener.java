/*
 * Finishes the given DialogActivity when its dialog is cancelled; every which code, including 0,
 * leads to the same finish call.
 */
package app.dialogue.listeners;

import android.content.DialogInterface;

import com.elvalio.itelmobiledialer.dialogues.DialogActivity;

public final class DialogCancelListener implements DialogInterface.OnCancelListener
{
	public final int which;
	public final DialogActivity activity;

	public DialogCancelListener(DialogActivity activity, int which)
	{
		this.which = which;
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog)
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
