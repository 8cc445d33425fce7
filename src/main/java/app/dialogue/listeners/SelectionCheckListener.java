/*
 * Keeps at most one checked row in a ConfirmDialogue's number list by updating the dialogue's
 * selections flags when a row's checkbox changes.
 */
package app.dialogue.listeners;

import android.view.View;
import android.widget.CompoundButton;

import com.elvalio.itelmobiledialer.dialogues.ConfirmDialogue;

public final class SelectionCheckListener implements CompoundButton.OnCheckedChangeListener
{
	public final NumberListAdapter adapter;
	public final int position;

	public SelectionCheckListener(NumberListAdapter adapter, int position)
	{
		this.adapter = adapter;
		this.position = position;
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// The checkbox's parent must be the row view that NumberListAdapter tagged with a
		// NumberRowHolder.
		View vwParentRow = (View) buttonView.getParent();
		NumberRowHolder holder = (NumberRowHolder) vwParentRow.getTag();

		// Checking a row whose digits differ from pickedNumber selects it; any other change, such
		// as unchecking, clears this position.
		if (isChecked && !((ConfirmDialogue) adapter.activity).pickedNumber.equals(holder.digits))
		{
			int index = position;

			((ConfirmDialogue) adapter.activity).selections.set(position, true);

			// Clears every other flag, then notifyDataSetChanged redraws the list so the
			// previously checked boxes appear unchecked.
			for (int i = 0; i < ((ConfirmDialogue) adapter.activity).selections.size(); i++)
			{
				if (i != index)
					((ConfirmDialogue) adapter.activity).selections.set(i, false);
			}

			adapter.notifyDataSetChanged();

		} else
		{
			((ConfirmDialogue) adapter.activity).selections.set(position, false);
		}
	}
}
