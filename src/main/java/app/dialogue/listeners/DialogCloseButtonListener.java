/*
 * Click listener that only dismisses the dialog it belongs to; the stored which code does not
 * change that outcome.
 */
package app.dialogue.listeners;

import android.content.DialogInterface;

public final class DialogCloseButtonListener implements DialogInterface.OnClickListener
{
	public final int which;

	public DialogCloseButtonListener(int which)
	{
		this.which = which;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int i)
	{
		switch(which)
		{
			case 0:
				dialogInterface.dismiss();
				break;

			default:
				dialogInterface.dismiss();
				break;
		}
	}
}
