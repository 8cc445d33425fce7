/*
 * Posted as a Runnable to show one of the root activity's dialogs. Mode 0 builds the operator code
 * prompt, stores it on the activity and shows it. Any other mode, including mode 1 from the
 * Object-taking constructor, shows managed dialog 12.
 */
package app.call.proximity;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.sabur.k69119.R;

public final class RootDialogRunnable implements Runnable {
	public int mode;
	public final RootActivity activity;

	public RootDialogRunnable(final RootActivity activity, final Object unused) {
		this(activity, 1);
	}

	public RootDialogRunnable(final RootActivity activity) {
		this(activity, 0);
	}

	public RootDialogRunnable(final RootActivity activity, final int mode) {
		this.mode = mode;
		this.activity = activity;
	}

	@Override
	public final void run() {
		switch (mode) {
		case 0:
			// The stored reference keeps a second prompt from stacking when this runs again while
			// one is still showing.
			if (activity.operatorCodeDialog == null || !activity.operatorCodeDialog.isShowing()) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

				builder.setTitle("Operator Code");
				builder.setMessage(builder.getContext().getText(R.string.opcode_message));

				View edittextView = activity.getLayoutInflater().inflate(R.layout.edittext_operatorcode, null);
				final EditText editText = (EditText) edittextView.findViewById(R.id.opcode);

				builder.setView(edittextView);
				builder.setIcon(R.drawable.icon);
				builder.setPositiveButton(R.string.ok, null);
				builder.setOnCancelListener(new RootCancelListener(activity, 1));

				activity.operatorCodeDialog = builder.create();
				// The show listener needs the created dialog, so it is attached between create()
				// and show(), and only it receives the edit text.
				activity.operatorCodeDialog.setOnShowListener(new DialogShowListener(activity, editText));
				activity.operatorCodeDialog.show();
			}
			return;
		default:
			activity.showDialog(12);
		}
	}
}
