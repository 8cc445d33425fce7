/*
 * Long-press handler for the dialpad, with behavior chosen by mode. Mode 0 treats a long press on
 * a key like a tap, except that the 0 key enters '+'. Any other mode builds a tooltip popup,
 * stores it in the dialer's tooltipPopup field and places it over the pressed view. It then wires
 * the popup's copy, paste and select-all buttons to listeners that hold this object as owner and
 * reach the dialer through it.
 */
package app.call.proximity;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.sabur.k69119.R;

public final class DialpadLongClickListener implements View.OnLongClickListener {
	public final int mode;
	public final ITelMobileDialerGUI dialer;

	public DialpadLongClickListener(final ITelMobileDialerGUI dialer, final int mode) {
		this.mode = mode;
		this.dialer = dialer;
	}

	@Override
	public final boolean onLongClick(final View v) {
		switch (mode) {
		case 0: {
			TextView textNumber = (TextView) v.findViewById(R.id.textNumber);
			String digit = textNumber.getText().toString();
			// Only the 0 key is remapped, to '+'. Other keys append their own label, as on a tap.
			if (digit.equals("0")) {
				digit = "+";
			}
			dialer.appendToNumber(digit);
			dialer.numberView.requestFocus();
			ITelMobileDialerGUI.onKeyPressed(dialer);
			// '#' maps to 11, '*' to 10 (ToneGenerator's DTMF order), digits to their numeric value
			dialer.playTone(textNumber.getText().charAt(0) == '#' ? 11
					: textNumber.getText().charAt(0) == '*' ? 10 : textNumber.getText().charAt(0) - '0');
			// Returning true consumes the long press, so the key's click handler does not also
			// append a digit.
			return true;
		}
		default:
			final Context context = dialer.getApplicationContext();
			// A new popup is created on every long press and replaces the dialer's reference. The
			// button listeners dismiss whatever that field holds when they are clicked.
			dialer.tooltipPopup = new PopupWindow(context);
			final LayoutInflater inflater = (LayoutInflater) dialer.getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View view = inflater.inflate(R.layout.tooltip_layout, null);

			dialer.tooltipPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			dialer.tooltipPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			dialer.tooltipPopup.setFocusable(true);
			dialer.tooltipPopup.setContentView(view);
			dialer.tooltipPopup.setBackgroundDrawable(new BitmapDrawable());

			int[] i = new int[2];
			v.getLocationOnScreen(i);
			// anchorRect holds the pressed view's bounds in screen coordinates.
			final Rect anchorRect = new Rect(i[0], i[1], i[0] + v.getWidth(), i[1] + v.getHeight());

			// Measuring before showing gives the popup's size, which is needed to center it.
			// Example: a view at x=100 with width 200 and a 120-wide popup gives pos_x = 200 - 60
			// = 140.
			view.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			final int popupHeight = view.getMeasuredHeight();
			final int popupWidth = view.getMeasuredWidth();
			final int pos_x = anchorRect.centerX() - popupWidth / 2;
			// The popup's top sits 20 pixels below the view's vertical center. For top 300 and
			// height 100, pos_y = 400 - (50 - 20) = 370.
			final int pos_y = anchorRect.bottom - (anchorRect.height() / 2 - 20);

			dialer.tooltipPopup.showAtLocation(v, Gravity.NO_GRAVITY, pos_x, pos_y);

			// These listeners are attached after showing and act on the dialer's numberView, not
			// on the pressed view.
			final Button copy = (Button) view.findViewById(R.id.copy_button);
			copy.setOnClickListener(new CopyButtonListener(this));

			final Button paste = (Button) view.findViewById(R.id.paste_button);
			paste.setOnClickListener(new PasteButtonListener(this));

			final Button select_all = (Button) view.findViewById(R.id.select_all_button);
			select_all.setOnClickListener(new SelectAllButtonListener(this));

			return true;
		}
	}
}
