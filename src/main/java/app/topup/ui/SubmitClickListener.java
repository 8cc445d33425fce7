/*
 * Starts a BackgroundTask, passing code 3 and this listener, each time the bound view is clicked;
 * that task does the work.
 */
package app.topup.ui;

import android.view.View;

import app.dialer.worker.BackgroundTask;

import com.elvalio.itelmobiledialer.topup.ConfirmTopUpActivity;

public final class SubmitClickListener implements View.OnClickListener {

	public final ConfirmTopUpActivity activity;

	public SubmitClickListener(ConfirmTopUpActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		new BackgroundTask(3, this).execute("");
	}
}
