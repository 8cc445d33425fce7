/*
 * Select-all action of the dialpad's text-editing popup. Unlike copy and paste, it leaves the
 * popup open so a copy or paste can follow.
 */
package app.call.proximity;

import android.view.View;

public final class SelectAllButtonListener implements View.OnClickListener {

	public final DialpadLongClickListener owner;

	public SelectAllButtonListener(DialpadLongClickListener owner) {
		this.owner = owner;
	}

	public void onClick(View view) {
		owner.dialer.numberView.selectAll();
	}
}
