/*
 * Lists phone numbers in one of two row styles, chosen by which constructor runs. Mode 0 shows
 * plain number strings with checkboxes for a ConfirmDialogue, and mode 1 shows phonebook numbers
 * with call and SMS buttons for a ShowDetailsActivity. getView reuses recycled rows by keeping a
 * holder in the row's tag, then rebinds text and listeners on every call. In mode 0 the checked
 * state lives in the dialogue's selections list rather than in the views, so ConfirmResultListener
 * can read the choice by index.
 */
package app.dialogue.listeners;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import app.data.PhonebookNumber;
import app.phonebook.ContactRowHolder;
import app.phonebook.DialButtonListener;

import com.elvalio.itelmobiledialer.dialogues.ConfirmDialogue;
import com.elvalio.itelmobiledialer.phonebook.ShowDetailsActivity;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.sabur.k69119.R;

import java.util.ArrayList;
import java.util.List;

public final class NumberListAdapter extends ArrayAdapter
{
	public final BaseActivity activity;
	/**
	 * Set to 0 for checkbox rows and 1 for phonebook rows; getView treats any value other than 0
	 * as phonebook rows.
	 */
	public final int mode;

	//multiple number row
	public NumberListAdapter(ConfirmDialogue activity, Context context, List<String> objects)
	{
		super(context, R.layout.multiple_number_row, objects);
		this.mode = 0;
		this.activity = activity;
		// Seeds one unchecked entry per number so that selections.get(position) lines up with
		// objects by index.
		for (int i = 0; i < objects.size(); i++)
		{
			activity.selections.add(false);
		}
	}

	//phone book number row
	public NumberListAdapter(ShowDetailsActivity activity, Context context, ArrayList<PhonebookNumber> objects)
	{
		super(context, R.layout.phonebook_number_row, objects);
		this.mode = 1;
		this.activity = activity;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		View row;

		switch(mode)
		{
			case 0:
			{
				NumberRowHolder holder;
				if (convertView == null)
				{
					// This cast holds because mode 0 is only set by the constructor that takes a
					// ConfirmDialogue.
					LayoutInflater inflater = ((ConfirmDialogue) activity).getLayoutInflater();
					row = inflater.inflate(R.layout.multiple_number_row, parent, false);
					holder = new NumberRowHolder();
					holder.numberView = (TextView) row.findViewById(R.id.phone_number);
					holder.checkBox = (CheckBox) row.findViewById(R.id.item_select);

					row.setTag(holder);
				} else
				{
					row = convertView;
					holder = (NumberRowHolder) row.getTag();
				}

				holder.numberView.setText((CharSequence) getItem(position));
				// Keeps only the digit characters, so "+1 (555) 010" becomes "1555010".
				holder.digits = ((String) getItem(position)).replaceAll("\\D", "");

				// The new listener is attached before setChecked, because setChecked fires the
				// current listener when the state changes. Attached in the other order, a recycled
				// row would report the change under its old position.
				holder.checkBox.setOnCheckedChangeListener(new SelectionCheckListener(this, position));
				holder.checkBox.setChecked((Boolean) ((ConfirmDialogue) activity).selections.get(position));
				break;
			}

			default:
			{
				ContactRowHolder holder;
				if (convertView == null)
				{
					LayoutInflater inflater = ((ShowDetailsActivity) activity).getLayoutInflater();
					row = inflater.inflate(R.layout.phonebook_number_row, parent, false);
					holder = new ContactRowHolder();
					holder.numberView = (TextView) row.findViewById(R.id.number);
					holder.typeView = (TextView) row.findViewById(R.id.type);
					holder.callButton = (ImageButton) row.findViewById(R.id.call_button);
					holder.smsButton = (ImageButton) row.findViewById(R.id.sms_button);

					row.setTag(holder);
				} else
				{
					row = convertView;
					holder = (ContactRowHolder) row.getTag();
				}

				holder.number = ((PhonebookNumber) getItem(position)).number;
				holder.numberView.setText(((PhonebookNumber) getItem(position)).number);

				holder.typeView.setText(((PhonebookNumber) getItem(position)).typeLabel);


				// SMS button visibility follows the StunProvider flag, which is read again each
				// time a row is bound.
				if (StunProvider.getStunInfo2().SMS)

					holder.smsButton.setVisibility(View.VISIBLE);

				else
					holder.smsButton.setVisibility(View.GONE);

				// The third argument is 0 for the call button and 1 for the SMS button, and both
				// listeners share the same holder.
				holder.callButton.setOnClickListener(new DialButtonListener(this, holder, 0));
				holder.smsButton.setOnClickListener(new DialButtonListener(this, holder, 1));
				break;
			}
		}

		return row;
	}
}
