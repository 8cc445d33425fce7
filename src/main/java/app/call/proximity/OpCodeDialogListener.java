/*
 * Saves an operator code typed into input when its dialog is confirmed, under the op_code
 * preference. Mode 0 expects the activity to be an ITelMobileDialerGUI, which also keeps the code
 * in operatorCode and applies it at once. Any other mode expects a SplashScreen and instead
 * broadcasts a local intent carrying the restart_sip_provider extra.
 */
package app.call.proximity;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.SplashScreen;
import com.elvalio.itelmobiledialer.util.BaseActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public final class OpCodeDialogListener implements DialogInterface.OnClickListener {
	public final int mode;
	public final BaseActivity activity;
	public final EditText input;

	public OpCodeDialogListener(final BaseActivity activity, final EditText input, final int mode) {
		this.mode = mode;
		this.activity = activity;
		this.input = input;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		switch (mode) {
		case 0:
			// If mode 0 is used with any other activity, this cast throws ClassCastException.
			ITelMobileDialerGUI dialer = (ITelMobileDialerGUI) activity;
			dialer.operatorCode = input.getText().toString();
			// The code is stored synchronously before applyOperatorCode runs, so it is kept even
			// if the app stops right after.
			dialer.preferences.edit().putString("op_code", dialer.operatorCode).commit();
			dialer.applyOperatorCode();
			break;
		default:
			final String opcode = input.getText().toString();
			SplashScreen splash = (SplashScreen) activity;
			splash.preferences.edit().putString("op_code", opcode).commit();
			// The broadcast is sent while holding the splash activity's monitor, so it cannot
			// overlap other code that synchronizes on the same instance.
			synchronized (splash) {
				Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
				intent.putExtra("restart_sip_provider", "");
				LocalBroadcastManager.getInstance(splash).sendBroadcast(intent);
			}
		}
	}
}
