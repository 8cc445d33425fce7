/*
 * Handles the select-all checkbox of the call log: it fills or empties the fragment's selectedIds,
 * then redraws the list so each row's checkbox follows that set.
 */
package calllog;

import android.view.View;

import com.elvalio.itelmobiledialer.calllog.CallLogFragment;

public final class CallLogSelectAllListener implements View.OnClickListener {
	public final CallLogFragment fragment;

	public CallLogSelectAllListener(CallLogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		if (this.fragment.selectAllBox.isChecked()) {
			this.fragment.selectAllBox.setChecked(true);
			// The cursor is walked from the first row and must hold at least itemCount rows, and
			// it is rewound to the first row afterwards.
			this.fragment.cursor.moveToFirst();
			this.fragment.selectedIds.clear();
			for (int i = 0; i < this.fragment.itemCount; ++i) {
				this.fragment.selectedIds.add(this.fragment.cursor.getLong(this.fragment.cursor.getColumnIndex("_id")));
				this.fragment.cursor.moveToNext();
			}
			this.fragment.cursor.moveToFirst();
		} else {
			this.fragment.selectAllBox.setChecked(false);
			this.fragment.selectedIds.clear();
		}
		this.fragment.adapter.notifyDataSetChanged();
	}
}
