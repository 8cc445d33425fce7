/*
 * Handles the confirm button of an invite dialog for the contacts picked in the invite activity.
 * Mode 0 looks up one phone number per selected contact and sends a local broadcast asking for an
 * SMS. Mode 1 gathers email addresses and starts an ACTION_SEND activity. Both finish the activity
 * even when no recipient was found, and any other mode removes dialog 102.
 */
package app.call.proximity;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.elvalio.itelmobiledialer.dialer.InviteFriendsActivity;
import com.sabur.k69119.R;

import java.util.ArrayList;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import logging.Logger2;
import com.elvalio.itelmobiledialer.util.ConnectionNotifier;

public final class InviteContactsListener implements DialogInterface.OnClickListener {
	public final int mode;
	public final InviteFriendsActivity activity;

	public InviteContactsListener(final InviteFriendsActivity activity, final int mode) {
		this.mode = mode;
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		// The action depends only on the mode fixed at construction, never on which button was
		// pressed.
		switch (mode) {
		case 0: {
			final ArrayList<Long> ids = activity.selectedContactIds;
			final ArrayList<String> phone_numbers = new ArrayList<String>();
			String name = null;
			for (int i = 0; i < ids.size(); i++) {
				Long l = ids.get(i);
				final Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
				final String[] projection = { ContactsContract.CommonDataKinds.Phone._ID,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER,
						ContactsContract.CommonDataKinds.Phone.TYPE };
				// Restricts the query to the phone rows of this one contact id.
				final String selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = '" + l + "'";
				final Cursor phoneCursor = activity.getContentResolver().query(uri, projection, selection, null,
						ContactsContract.CommonDataKinds.Phone.NUMBER
							+ " COLLATE LOCALIZED ASC");
				Logger2.logFormat(" %s", phoneCursor.getCount());
				int column_index = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
				// Only the first row is used, so a contact with several numbers contributes the
				// one that sorts lowest.
				if (phoneCursor.moveToNext()) {
					name = phoneCursor.getString(column_index);
				}
				phoneCursor.close();

				if (name != null) {
					phone_numbers.add(name);
				}
				// Resetting here stops a contact with no phone rows from adding the previous
				// contact's number again.
				name = null;
			}
			if (phone_numbers.size() != 0) {
				final String[] to = phone_numbers.toArray(new String[phone_numbers.size()]);
				Intent intent = android.support.v4.media.AppHelpers.intentWithExtra("com.elvalio.itelmobiledialer.dialerguiintent",
						"sendsms", "");
				intent.putExtra("to1", to);
				// Each literal "name" in the message text is replaced with the app's name;
				// replaceAll reads its first argument as a regex, which here matches just that
				// word.
				intent.putExtra("compose",
						activity.getString(R.string.sms_content).replaceAll("name", activity.getString(R.string.app_name)));
				LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
			}
			activity.finish();
			break;
		}
		case 1: {
			final ArrayList<Long> ids = activity.selectedContactIds;
			final ArrayList<String> emails = new ArrayList<String>();
			String name = null;
			for (int i = 0; i < ids.size(); i++) {
				Long email_formatted_address = ids.get(i);
				name = ConnectionNotifier.getContactEmail(activity, email_formatted_address);
				// Contacts with no email address returned are skipped.
				if (name != null) {
					emails.add(name);
				}
			}
			if (emails.size() != 0) {
				final String[] recipients = emails.toArray(new String[emails.size()]);
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("plain/text");
				intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.email_subject));
				intent.putExtra(Intent.EXTRA_TEXT,
						activity.getString(R.string.sms_content).replaceAll("name", activity.getString(R.string.app_name)));
				intent.putExtra(Intent.EXTRA_EMAIL, recipients);
				activity.startActivity(intent);
			}
			activity.finish();
			break;
		}
		default:
			activity.removeDialog(102);
		}
	}
}
