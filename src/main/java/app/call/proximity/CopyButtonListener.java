/*
 * Copies the highlighted part of the dialer's number field to the system clipboard and confirms
 * with a toast, then closes the tooltip popup whether or not anything was copied.
 */
package app.call.proximity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.sabur.k69119.R;

public final class CopyButtonListener implements View.OnClickListener {

	public final DialpadLongClickListener owner;

	public CopyButtonListener(DialpadLongClickListener owner) {
		this.owner = owner;
	}

	public void onClick(View view) {
		int selectionStart = owner.dialer.numberView.getSelectionStart();
		int selectionEnd = owner.dialer.numberView.getSelectionEnd();
		if (selectionEnd != selectionStart) {
			// Selection ends can come in either order if the user selects backwards, so min and
			// max give a valid range: start 7 and end 3 copy characters 3 to 6.
			String selectedString = owner.dialer.numberView.getText().toString().substring(Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd));
			try {
				ClipboardManager clipboard = (ClipboardManager) owner.dialer.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("Copied Text", selectedString);
				clipboard.setPrimaryClip(clip);
				Toast.makeText(owner.dialer.getApplicationContext(), R.string.text_copied_to_clipboard, Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		owner.dialer.tooltipPopup.dismiss();
	}

}
