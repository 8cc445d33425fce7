/*
 * Paste action of the dialpad's text-editing popup. It reads the first clipboard item as text and
 * writes it into the dialer's number field, either replacing all the text or replacing the current
 * selection. It then dismisses the popup and shows a toast.
 */
package app.call.proximity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.sabur.k69119.R;

public final class PasteButtonListener implements View.OnClickListener {

	public final DialpadLongClickListener owner;

	public PasteButtonListener(DialpadLongClickListener owner) {
		this.owner = owner;
	}

	public void onClick(View view) {
		String pasteData = "";
		try {
			ClipboardManager clipboard = (ClipboardManager) owner.dialer.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = clipboard.getPrimaryClip();
			// An empty clipboard closes the popup without changing the field or showing a toast.
			if (clip == null) {
				owner.dialer.tooltipPopup.dismiss();
				return;
			}
			ClipData.Item item = clip.getItemAt(0);
			pasteData = item.getText().toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		int selectionStart = owner.dialer.numberView.getSelectionStart();
		int selectionEnd = owner.dialer.numberView.getSelectionEnd();
		int textLength = owner.dialer.numberView.getText().length();
		// When the whole text is selected, or the field is empty (0 == 0), the text is replaced
		// and the cursor moves to the end.
		if ((selectionEnd - selectionStart) == textLength) {
			owner.dialer.numberView.setText(pasteData);
			owner.dialer.numberView.setSelection(owner.dialer.numberView.getText().length());
		} else {
			// Otherwise the text before the selection, the pasted text and the text after it are
			// joined. With no selection, start equals end and the paste is inserted at the cursor.
			// Example: "12345" with 2..4 selected and "9" pasted gives "1295", with the cursor at
			// 3.
			StringBuilder sb = new StringBuilder("");
			CharSequence result = owner.dialer.numberView.getText().subSequence(0, textLength);
			sb.append(result, 0, selectionStart);
			sb.append(pasteData);
			sb.append(result, selectionEnd, textLength);
			owner.dialer.numberView.setText(sb);
			owner.dialer.numberView.setSelection(selectionStart + pasteData.length());
		}
		owner.dialer.tooltipPopup.dismiss();
		// The toast appears even when reading the clipboard failed and nothing was inserted.
		Toast.makeText(owner.dialer.getApplicationContext(), R.string.text_pasted, Toast.LENGTH_SHORT).show();
	}

}
