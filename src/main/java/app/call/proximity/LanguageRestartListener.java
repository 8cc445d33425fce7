/*
 * Applies a language choice from SettingsActivity by saving the spinner position and restarting
 * the app. It schedules RootActivity to open shortly through AlarmManager, then ends the process
 * so the next start reads the new position. CancelDialogListener reads the same preference key to
 * undo a cancelled choice.
 */
package app.call.proximity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialer.SettingsActivity;

public final class LanguageRestartListener implements DialogInterface.OnClickListener {
	public final SettingsActivity settings;
	public final int position;

	public LanguageRestartListener(final SettingsActivity settingsActivity, final int position) {
		settings = settingsActivity;
		this.position = position;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		// commit() writes synchronously, so the value is stored before System.exit below ends the
		// process.
		settings.preferences.edit().putInt("language_iso_position", position).commit();
		final Intent mStartActivity = new Intent(settings, RootActivity.class);
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent registered with request code
		// 123456.
		int pendingOptions = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		final PendingIntent mPendingIntent = PendingIntent.getActivity(settings, 123456, mStartActivity,
				pendingOptions);
		final AlarmManager mgr = (AlarmManager) settings.getSystemService(Context.ALARM_SERVICE);

		// RTC uses wall-clock time and does not wake the device. The 100 ms delay lets the process
		// exit before RootActivity is launched.
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
		System.exit(0);
	}
}
