/*
 * Holds one checkbox row's views and its number reduced to digits.
 */
package app.dialogue.listeners;

import android.widget.CheckBox;
import android.widget.TextView;

public final class NumberRowHolder
{
	public TextView numberView;
	public CheckBox checkBox;
	public String digits;
}
