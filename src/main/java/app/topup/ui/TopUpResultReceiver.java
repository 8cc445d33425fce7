/*
 * Handles a top-up broadcast for the confirmation screen, branching on the action type fixed at
 * construction. For type 0 it dismisses the shared progress dialog. When the intent carries the
 * top-up action, it shows the returned status message, logs the top-up locally, notifies log
 * observers and finishes the activity with an OK result. All logged values come from the activity
 * and its connection, which must be filled before the broadcast arrives.
 */
package app.topup.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import app.data.CallDataStore;

import com.elvalio.itelmobiledialer.topup.ConfirmTopUpActivity;

import java.util.Date;

public final class TopUpResultReceiver extends BroadcastReceiver {

	public final ConfirmTopUpActivity activity;

	public final int actionType;

	public TopUpResultReceiver(ConfirmTopUpActivity activity, int actionType) {
		this.actionType = actionType;
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		switch (actionType) {
		case 0:
			TopUpConnection.progressDialog.dismiss();

			if (intent.getAction().equals("com.elvalio.itelmobiledialer.topup.TOP_UP")) {
				Toast.makeText(activity, activity.connection.dialerTopUpStatus.statusMessage, Toast.LENGTH_LONG).show();
				// Ids are parsed outside the try block, so a non-numeric id throws from onReceive
				// rather than being caught.
				int topUpId = Integer.parseInt(activity.connection.dialerTopUpStatus.topUpId);
				String number = activity.phoneNumber;
				String amount = activity.connection.operatorList.label + " " + activity.connection.topUpAmount.amount;
				int status = Integer.parseInt(activity.connection.dialerTopUpStatus.statusId);
				long date = new Date().getTime();
				CallDataStore store = CallDataStore.getInstance(activity);
				// Record the completed top-up in the local log table
				try {
					ContentValues values = new ContentValues();
					values.put("topupid", topUpId);
					values.put("number", number);
					values.put("amount", amount);
					values.put("date", date);
					values.put("status", status);
					store.dbHelper.getWritableDatabase().insert("topuplog", null, values);
					// Lets observers of the log URI reload after the insert.
					store.context.getContentResolver().notifyChange(CallDataStore.topupLogUri, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				activity.setResult(Activity.RESULT_OK);
				activity.finish();
			}

			break;
		default:
			intent.getExtras();

			break;
		}
	}
}
