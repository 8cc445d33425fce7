/*
 * Provides a long-click listener that does nothing and returns false, so the event is not
 * consumed.
 */
package calllog;

import android.view.View;

public final class NoOpLongClickListener implements View.OnLongClickListener {
	public NoOpLongClickListener() {
	}

	@Override
	public final boolean onLongClick(View view) {
		return false;
	}
}
