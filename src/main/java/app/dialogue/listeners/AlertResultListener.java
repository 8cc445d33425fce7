/*
 * Handles the alert button of a ConfirmDialogue: depending on the dialogue's "Action" extra, it
 * may set an OK result whose "Return Action" tells the caller what to do next, then it finishes
 * the dialogue.
 */
package app.dialogue.listeners;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.elvalio.itelmobiledialer.dialogues.ConfirmDialogue;

public final class AlertResultListener implements View.OnClickListener
{
	public final ConfirmDialogue dialogue;

	public AlertResultListener(ConfirmDialogue dialogue)
	{
		this.dialogue = dialogue;
	}

	@Override
	public void onClick(View v)
	{
		// Actions other than the three named here set no result before finishing.
		if(dialogue.extras.get("Action").equals("ConnectToNetworkAlert"))
		{
			Intent i=new Intent();
			i.putExtra("Return Action", "ConnectToNetworkAlert_WorkOffline");
			dialogue.setResult(Activity.RESULT_OK, i);
		}
		else if(dialogue.extras.get("Action").equals("SignUpPinAlert") || dialogue.extras.get("Action").equals("SignUpConfirmAlert"))
		{
			Intent i=new Intent();
			i.putExtra("Return Action", "ResetNumberView");
			dialogue.setResult(Activity.RESULT_OK, i);
		}

		dialogue.finish();
	}
}
