/*
 * Sends an invite to one address typed into a dialog's text field. Mode 0 treats the text as a
 * phone number and sends a local broadcast asking for an SMS, and every other mode treats it as an
 * email address and starts an ACTION_SEND activity. Empty input sends nothing.
 */
package app.call.proximity;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.elvalio.itelmobiledialer.dialer.InviteFriendsActivity;
import com.sabur.k69119.R;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public final class InviteShareListener implements DialogInterface.OnClickListener {
	public final int mode;
	public final InviteFriendsActivity activity;
	public final EditText input;

	public InviteShareListener(final InviteFriendsActivity activity, final EditText input, final int mode) {
		this.mode = mode;
		this.activity = activity;
		this.input = input;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		switch (mode) {
		case 0:
			String phone = input.getText().toString();
			if (phone.length() != 0) {
				// The single number is wrapped in a one-element array so the "to1" extra has the
				// same String[] shape as in the multi-contact invite.
				String[] to = { phone };
				Intent intent = android.support.v4.media.AppHelpers.intentWithExtra("com.elvalio.itelmobiledialer.dialerguiintent",
						"sendsms", "");
				intent.putExtra("to1", to);
				// As with contact invites, "name" becomes the app's name.
				intent.putExtra("compose", activity.getString(R.string.sms_content).replaceAll("name", activity.getString(R.string.app_name)));
				LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
			}
			break;
		default: {
			String email_address = input.getText().toString();
			if (email_address.length() != 0) {
				String[] recipients = { email_address };
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("plain/text");
				intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.email_subject));
				// Unlike the SMS path and the contact email invite, this body is email_content
				// used as is, with no name substitution.
				intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.email_content));
				intent.putExtra(Intent.EXTRA_EMAIL, recipients);
				activity.startActivity(intent);
			}
		}
		}
	}
}
