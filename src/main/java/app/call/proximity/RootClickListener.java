/*
 * Handles root activity dialog presses. Kind 0 simply finishes the activity. Any other kind clears
 * app state, deletes the current operator's cached STUN info file, resets the shared STUN info,
 * finishes the activity, and schedules the root activity to launch again through an alarm.
 */
package app.call.proximity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.AppCleanup;

import app.dialer.callbridge.NetworkDetector;

public final class RootClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final RootActivity activity;

    public RootClickListener(RootActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int i) {
        switch (kind) {
            case 0: {
                activity.finish();
                break;
            }
            default: {
                final RootActivity rootActivity = activity;
                AppCleanup.clear();

                // The file name is STUN_INFO_ plus the stored op_code, then a suffix built from an
                // underscore and the network code; when the network code is 0, no suffix is added.
                int networkType = NetworkDetector.toNetworkCode(DialerService.networkCode);
                // Drop the cached STUN info of the current operator
                rootActivity.deleteFile("STUN_INFO_" + rootActivity.preferences.getString("op_code", "") + (networkType != 0 ? android.support.v4.media.AppHelpers.concat("_", networkType) : ""));

                StunProvider.getStunInfo2().reset();
                rootActivity.finish();
                // Start the app again one second later
                Intent mStartActivity = new Intent(rootActivity, RootActivity.class);
                int mPendingIntentId = 123456;
                // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request
                // code, so repeated presses leave one scheduled launch; FLAG_IMMUTABLE is required
                // for pending intents on recent Android releases.
                PendingIntent mPendingIntent = PendingIntent.getActivity(rootActivity, mPendingIntentId, mStartActivity, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager mgr = (AlarmManager) rootActivity.getSystemService(rootActivity.ALARM_SERVICE);
                // RTC uses wall-clock time and does not wake the device, so the launch fires one
                // second from now, or later if the device is asleep.
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);

                StunProvider.getStunInfo2().reset();
            }
        }
    }
}
