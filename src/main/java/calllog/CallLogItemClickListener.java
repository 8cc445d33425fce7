/*
 * Opens the dialer tab filled in for a call log row when that row is tapped. If the stored number
 * equals "unknown" (ignoring case), the dialer gets the text shown in the row's name line;
 * otherwise it gets the stored number.
 */
package calllog;

import android.view.View;

import com.elvalio.itelmobiledialer.calllog.CallLogFragment;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.RootActivity;

public final class CallLogItemClickListener implements View.OnClickListener {
	public final CallLogCursorAdapter adapter;
	public final String number;
	public final CallLogViewHolder holder;

	public CallLogItemClickListener(CallLogCursorAdapter adapter, String number, CallLogViewHolder holder) {
		this.adapter = adapter;
		this.number = number;
		this.holder = holder;
	}

	@Override
	public void onClick(View v) {
		if (this.number.equalsIgnoreCase("unknown")) {
			CallLogFragment fragment = (CallLogFragment) adapter.owner;
			String name = holder.nameText.getText().toString();
			// The fragment's activity is hosted inside RootActivity; the cast to
			// ITelMobileDialerGUI holds only because showDialerTab runs first and makes the dialer
			// the current activity.
			RootActivity parent = (RootActivity) fragment.getActivity().getParent();
			parent.showDialerTab();
			((ITelMobileDialerGUI) parent.getCurrentActivity()).setDialNumber(name);
		} else {
			CallLogFragment fragment = (CallLogFragment) adapter.owner;
			RootActivity parent = (RootActivity) fragment.getActivity().getParent();
			parent.showDialerTab();
			((ITelMobileDialerGUI) parent.getCurrentActivity()).setDialNumber(number);
		}
	}
}
