/*
 * Handles the confirm button of a ConfirmDialogue. It reads the dialogue's "Action" extra and
 * writes a matching "Return Action" into the dialogue's resultIntent, plus a value for the
 * operator-code and number-picking actions. When the dialogue's canFinish flag is set, it returns
 * RESULT_OK and closes the dialogue. Only the operator-code and number-picking branches set
 * canFinish here; the other actions keep whatever value the dialogue already holds.
 */
package app.dialogue.listeners;

import android.app.Activity;
import android.view.View;

import com.elvalio.itelmobiledialer.dialogues.ConfirmDialogue;

public final class ConfirmResultListener implements View.OnClickListener
{
	public final ConfirmDialogue dialogue;

	public ConfirmResultListener(ConfirmDialogue dialogue)
	{
		this.dialogue = dialogue;
	}

	@Override
	public void onClick(View v)
	{
		if(dialogue.extras.get("Action").equals("Exit"))
		{
			dialogue.resultIntent.putExtra("Return Action", "Exit");
		}
		else if(dialogue.extras.get("Action").equals("CredentialAlert"))
		{
			dialogue.resultIntent.putExtra("Return Action", "CredentialAlert");
		}
		else if(dialogue.extras.get("Action").equals("ConnectToNetworkAlert"))
		{
			// Unlike every other branch, the value returned here is not the same text as the
			// incoming Action.
			dialogue.resultIntent.putExtra("Return Action", "ConnectToNetworkAlert_Connect");
		}
		else if(dialogue.extras.get("Action").equals("OperatorCodeAlert"))
		{
			// An empty operator code clears canFinish, so no result is set and the dialogue stays
			// open. For example, blank text has length 0, canFinish becomes false, and setResult
			// is skipped.
			if(dialogue.operatorCodeField.getText().toString().length() > 0)
			{
				dialogue.resultIntent.putExtra("Return Action", "OperatorCodeAlert");
				dialogue.resultIntent.putExtra("Operator Code", dialogue.operatorCodeField.getText().toString());
				if (!dialogue.canFinish)
				{
					dialogue.canFinish = true;
				}
			} else
				dialogue.canFinish = false;
		}
		else if(dialogue.extras.get("Action").equals("SignUpPinAlert"))
		{
			dialogue.resultIntent.putExtra("Return Action", "SignUpPinAlert");
		}
		else if(dialogue.extras.get("Action").equals("SignUpConfirmAlert"))
		{
			dialogue.resultIntent.putExtra("Return Action", "SignUpConfirmAlert");
		}
		else if (dialogue.extras.get("Action").equals("ConfirmBuyAjuraNumberDID"))
		{
			dialogue.resultIntent.putExtra("Return Action", "ConfirmBuyAjuraNumberDID");
		} else if (dialogue.extras.get("Action").equals("PickFromMultipleContactsForText")
				|| dialogue.extras.get("Action").equals("PickFromMultipleContactsForInvite")
				|| dialogue.extras.get("Action").equals("PickFromMultipleContactsForCall")
				|| dialogue.extras.get("Action").equals("PickFromMultipleContactsForAjuraNumber")
				|| dialogue.extras.get("Action").equals("PickFromMultipleContactsForMultipleLineNumbers"))
		{

			// selections and numbers are read as parallel lists indexed by row, and only the first
			// checked row counts. With selections [false, true, true], the number at index 1 is
			// picked.
			for (int i = 0; i < dialogue.selections.size(); i++)
			{
				if (dialogue.selections.get(i))
				{
					dialogue.pickedNumber = dialogue.numbers.get(i);
					break;
				}
			}

			// pickedNumber is not reset before the loop, so when no row is checked, its earlier
			// value decides whether the dialogue may close.
			if (dialogue.pickedNumber.length() == 0)
			{
				dialogue.canFinish = false;
			} else
			{
				dialogue.canFinish = true;
				if (dialogue.extras.get("Action").equals("PickFromMultipleContactsForText"))
				{
					dialogue.resultIntent.putExtra("Return Action", "PickFromMultipleContactsForText");
				} else if (dialogue.extras.get("Action").equals("PickFromMultipleContactsForInvite"))
				{
					dialogue.resultIntent.putExtra("Return Action", "PickFromMultipleContactsForInvite");
				} else if (dialogue.extras.get("Action").equals("PickFromMultipleContactsForCall"))
				{
					dialogue.resultIntent.putExtra("Return Action", "PickFromMultipleContactsForCall");
				} else if (dialogue.extras.get("Action").equals("PickFromMultipleContactsForAjuraNumber"))
				{
					dialogue.resultIntent.putExtra("Return Action", "PickFromMultipleContactsForAjuraNumber");
				} else if (dialogue.extras.get("Action").equals("PickFromMultipleContactsForMultipleLineNumbers"))
				{
					dialogue.resultIntent.putExtra("Return Action", "PickFromMultipleContactsForMultipleLineNumbers");
				}

				// Every pick action sends the chosen number under the same "NumberPicked" key.
				dialogue.resultIntent.putExtra("NumberPicked", dialogue.pickedNumber);
			}

		}
		// setResult runs before finish so that the result intent is attached when the dialogue
		// closes.
		if (dialogue.canFinish)
		{
			dialogue.setResult(Activity.RESULT_OK, dialogue.resultIntent);

			dialogue.finish();

		}
	}
}
