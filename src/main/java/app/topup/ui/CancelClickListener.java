/*
 * Routes a click on the bound view to the top-up confirmation activity's back handling, which
 * closes or backs out of the screen.
 */
package app.topup.ui;

import android.view.View;

import com.elvalio.itelmobiledialer.topup.ConfirmTopUpActivity;

public final class CancelClickListener implements View.OnClickListener {

	public final ConfirmTopUpActivity activity;

	public CancelClickListener(ConfirmTopUpActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.onBackPressed();
	}
}
