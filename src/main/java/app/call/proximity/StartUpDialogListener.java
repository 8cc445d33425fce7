/*
 * Buttons of the permission dialog built by StartUpPermissionListener. Mode 0 closes the dialog
 * and finishes the activity. Any other mode opens the system settings page for this app so
 * permissions can be granted, with request code 1037 for the result.
 */
package app.call.proximity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.elvalio.itelmobiledialer.dialer.StartUpActivtiy;

public final class StartUpDialogListener implements DialogInterface.OnClickListener {
	public final int mode;
	public final StartUpActivtiy activity;

	public StartUpDialogListener(final StartUpActivtiy activity, final int mode) {
		this.mode = mode;
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		switch (mode) {
		case 0:
			dialog.cancel();
			activity.finish();
			break;
		default: {
			dialog.cancel();
			final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			// The package: URI limits the details screen to this app.
			intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
			activity.startActivityForResult(intent, 1037);
		}
		}
	}
}
