/*
 * Dexter listener for the startup permission request of StartUpActivtiy. If any permission is
 * permanently denied, it shows a dialog that cannot be cancelled, whose buttons go to
 * StartUpDialogListener (1 opens app settings, 0 closes). Other denials go to onPermissionsDenied.
 * A full grant opens RootActivity and finishes the startup screen without transition animations.
 */
package app.call.proximity;

import android.app.AlertDialog;
import android.content.Intent;

import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialer.StartUpActivtiy;
import com.sabur.k69119.R;

import java.util.List;

import logging.Logger2;

public final class StartUpPermissionListener implements MultiplePermissionsListener {
	public final StartUpActivtiy activity;

	public StartUpPermissionListener(StartUpActivtiy activity) {
		this.activity = activity;
	}

	@Override
	public final void onPermissionRationaleShouldBeShown(final List list, final PermissionToken token) {
		// No rationale is shown; the request simply continues.
		token.continuePermissionRequest();
	}

	@Override
	public final void onPermissionsChecked(final MultiplePermissionsReport report) {
		// This branch is checked first because a permanently denied permission can only be granted
		// from system settings.
		if (report.isAnyPermissionPermanentlyDenied()) { // open Alert Dialog
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(activity.getString(R.string.need_permission));
			builder.setMessage(activity.getString(R.string.go_to_settings));
			// The dialog cannot be cancelled, so the user has to pick one of the two buttons.
			builder.setCancelable(false);
			builder.setPositiveButton(activity.getString(R.string.go_to_settings_btn), new StartUpDialogListener(activity, 1));
			builder.setNegativeButton(activity.getString(R.string.cancel), new StartUpDialogListener(activity, 0));
			final AlertDialog alert = builder.show();
		} else if (!report.areAllPermissionsGranted()) {
			final String permission_message = activity.getString(R.string.app_permission_message_denied);
			activity.onPermissionsDenied();
		} else if (report.areAllPermissionsGranted()) {
			Logger2.log("Called to start Root");
			activity.startActivity(new Intent(activity, RootActivity.class));

			// Calling overridePendingTransition(0, 0) both after startActivity and after finish
			// suppresses the opening and closing animations.
			activity.overridePendingTransition(0, 0);
			activity.finish();
			activity.overridePendingTransition(0, 0);
		}
	}
}
