/*
 * Click handler for a number row's call or SMS button. Action 0 sends a start-call request and any
 * other action sends a start-SMS request, both as local broadcasts with the dialer GUI action and
 * the row's number reduced to digits.
 */
package app.phonebook;

import android.content.Intent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.phonebook.ShowDetailsActivity;

import app.dialogue.listeners.NumberListAdapter;

public final class DialButtonListener implements View.OnClickListener {

    public final int action;
    public final NumberListAdapter host;
    public final ContactRowHolder contact;

    public DialButtonListener(
            NumberListAdapter host,
            ContactRowHolder contact,
            int action
    ) {
        this.action = action;
        this.host = host;
        this.contact = contact;
    }

    @Override
    public void onClick(View view) {

        switch(this.action) {
            case 0: {
                // host.activity must be a ShowDetailsActivity, or this cast throws
                // ClassCastException.
                ShowDetailsActivity activity = (ShowDetailsActivity) host.activity;
                // Every non-digit character is removed, so "+1 (555) 010-2" becomes "15550102".
                String number = contact.number.replaceAll("\\D", "");
                Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                intent.putExtra("startcall", number);
                // LocalBroadcastManager delivers only to receivers registered in this process.
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                break;
            }
            default: {
                ShowDetailsActivity activity = (ShowDetailsActivity) host.activity;
                String number = contact.number.replaceAll("\\D", "");
                Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                intent.putExtra("startsms", number);
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                break;
            }
        }
    }
}
