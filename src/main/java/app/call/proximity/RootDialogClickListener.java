/*
 * Button handler for dialogs shown by RootActivity, chosen by mode. Mode 0 opens SettingsActivity
 * for a result, marked as started from the empty-root alert. Mode 1 records the alert as
 * acknowledged in a static DialerService flag and resumes startup. Any other mode opens the system
 * Wi-Fi settings and sets wifiSettingsOpened on the activity.
 */
package app.call.proximity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialer.SettingsActivity;
import com.elvalio.itelmobiledialer.service.DialerService;

public final class RootDialogClickListener implements DialogInterface.OnClickListener {
	public final int mode;
	public final RootActivity activity;

	public RootDialogClickListener(RootActivity activity, final int mode) {
		this.mode = mode;
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		switch (mode) {
		case 0: {
			Activity host = activity;
			// Request code 100010 lets RootActivity match the result that comes back from this
			// settings screen.
			host.startActivityForResult(
					new Intent(host, SettingsActivity.class).putExtra("started_from", "root_empty_alert"), 100010);
			break;
		}
		case 1:
			// The flag is static, so the acknowledgement lasts for the whole process, not just
			// this activity instance.
			DialerService.alertAcknowledged = true;
			activity.continueStartup();
			break;
		default: {
			Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
			activity.startActivity(intent);
			activity.wifiSettingsOpened = true;
			break;
		}
		}
	}
}
