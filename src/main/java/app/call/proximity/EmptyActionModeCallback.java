/*
 * Action-mode callback that stops the text-selection action mode from starting. onCreateActionMode
 * returns false, which makes the platform abort the mode. The other callbacks do nothing.
 */
package app.call.proximity;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

public final class EmptyActionModeCallback implements ActionMode.Callback {
	@Override
	public final boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
		return false;
	}

	@Override
	public final boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
		return false;
	}

	@Override
	public final void onDestroyActionMode(final ActionMode mode) {
	}

	@Override
	public final boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
		return false;
	}
}
