/*
 * Restores UI state when a dialog is cancelled, using the mode given at construction to decide
 * what the untyped target is. Mode 0 expects a SettingsActivity and puts its language spinner back
 * to the saved position. Any other mode expects a BackgroundTask whose target is a
 * MobileTopUpActivity, which is closed with a cancellation toast.
 */
package app.call.proximity;

import android.content.DialogInterface;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.dialer.SettingsActivity;
import com.elvalio.itelmobiledialer.topup.MobileTopUpActivity;
import com.sabur.k69119.R;

import app.dialer.worker.BackgroundTask;

public final class CancelDialogListener implements DialogInterface.OnCancelListener {
	public final int mode;
	public final Object target;

	public CancelDialogListener(final int mode, final Object target) {
		this.mode = mode;
		this.target = target;
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
		switch (mode) {
		case 0: {
			SettingsActivity activity = (SettingsActivity) target;
			// Uses the position saved by LanguageRestartListener, or 0 if none is stored, so a
			// cancelled choice leaves the last committed language selected.
			activity.languageSpinner.setSelection(activity.preferences.getInt("language_iso_position", 0));
			break;
		}
		default: {
			// If the target was built for the other mode, these casts throw ClassCastException.
			BackgroundTask task = (BackgroundTask) target;
			((MobileTopUpActivity) task.target).finish();
			Toast.makeText(((MobileTopUpActivity) task.target).getApplicationContext(), R.string.request_cancelled,
					Toast.LENGTH_SHORT).show();
		}
		}
	}
}
