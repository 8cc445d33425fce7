/*
 * Handles a tap on a dialpad key. It reads the key's label, appends it to the dialer's number,
 * refocuses the number field, notifies the dialer of the key press and plays the matching tone.
 */
package app.call.proximity;

import android.view.View;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.sabur.k69119.R;

public final class DialpadKeyClickListener implements View.OnClickListener {
	public final ITelMobileDialerGUI dialer;

	public DialpadKeyClickListener(final ITelMobileDialerGUI dialer) {
		this.dialer = dialer;
	}

	@Override
	public void onClick(final View v) {
		// The clicked view is the whole key layout, so the label is looked up in its textNumber
		// child.
		TextView textNumber = (TextView) v.findViewById(R.id.textNumber);
		final String digit = textNumber.getText().toString();
		dialer.appendToNumber(digit);
		dialer.numberView.requestFocus();
		// For key '7' the tone index is '7' - '0' = 7.
		ITelMobileDialerGUI.onKeyPressed(dialer);
		// '#' maps to 11, '*' to 10 (ToneGenerator's DTMF order), digits to their numeric value
		dialer.playTone(textNumber.getText().charAt(0) == '#' ? 11
				: textNumber.getText().charAt(0) == '*' ? 10 : textNumber.getText().charAt(0) - '0');
	}
}
