/*
 * Handles checkbox changes for four screens, chosen by kind: 0 for call log rows, 1 for contacts,
 * 2 for SMS history, and any other value for a settings checkbox. For list rows it takes the row's
 * holder from the tag of the checkbox's grandparent view. It then keeps the owner's selectedIds in
 * step with the tick, adding the row id on check and removing it on uncheck. Kinds 0 and 2 also
 * clear the screen's select-all box when a row is unticked.
 */
package calllog;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;

import com.elvalio.itelmobiledialer.calllog.CallLogFragment;

import o5.SmsHistoryAdapter;
import o5.SmsItemViewHolder;

import app.call.proximity.ContactViewHolder;
import app.call.proximity.ContactsAdapter;

public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * Sets both the branch and the type owner is cast to: CallLogCursorAdapter for 0,
     * ContactsAdapter for 1, SmsHistoryAdapter for 2, Activity otherwise.
     */
    public final int kind;
    public final Object owner;

    public CheckedChangeListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        switch (this.kind) {
            case 0: {
                // The checkbox must sit exactly two levels below the row view carrying the holder
                // tag, or this cast fails.
                CallLogViewHolder holder = (CallLogViewHolder)((View)button.getParent().getParent()).getTag();
                // A tick that already matches the collection changes nothing, so setChecked calls
                // made while binding never add an id twice or remove an absent one.
                if (((CallLogFragment)((CallLogCursorAdapter)this.owner).owner).selectedIds.contains(holder.callId) && !isChecked) {
                    ((CallLogFragment)((CallLogCursorAdapter)this.owner).owner).selectedIds.remove(Long.valueOf(holder.callId));
                    // Unticking a row also unticks select-all, because from then on not every row
                    // is selected.
                    if (!((CallLogFragment)((CallLogCursorAdapter)this.owner).owner).selectAllBox.isChecked()) break;
                    ((CallLogFragment)((CallLogCursorAdapter)this.owner).owner).selectAllBox.setChecked(false);
                    break;
                }
                if (((CallLogFragment)((CallLogCursorAdapter)this.owner).owner).selectedIds.contains(holder.callId) || !isChecked) break;
                ((CallLogFragment)((CallLogCursorAdapter)this.owner).owner).selectedIds.add(Long.valueOf(holder.callId));
                break;
            }
            case 1: {
                ContactViewHolder holder = (ContactViewHolder)((View)button.getParent().getParent()).getTag();
                // Same rules as kind 0, but the contacts screen has no select-all box to clear.
                if (((ContactsAdapter)this.owner).selectedIds.contains(holder.contactId) && !isChecked) {
                    ((ContactsAdapter)this.owner).selectedIds.remove(Long.valueOf(holder.contactId));
                    break;
                }
                if (((ContactsAdapter)this.owner).selectedIds.contains(holder.contactId) || !isChecked) break;
                ((ContactsAdapter)this.owner).selectedIds.add(Long.valueOf(holder.contactId));
                break;
            }
            case 2: {
                SmsItemViewHolder holder = (SmsItemViewHolder)((View)button.getParent().getParent()).getTag();
                if (((SmsHistoryAdapter)this.owner).activity.selectedIds.contains(holder.itemId) && !isChecked) {
                    ((SmsHistoryAdapter)this.owner).activity.selectedIds.remove(holder.itemId);
                    if (!((SmsHistoryAdapter)this.owner).activity.selectAllBox.isChecked()) break;
                    ((SmsHistoryAdapter)this.owner).activity.selectAllBox.setChecked(false);
                    break;
                }
                if (((SmsHistoryAdapter)this.owner).activity.selectedIds.contains(holder.itemId) || !isChecked) break;
                ((SmsHistoryAdapter)this.owner).activity.selectedIds.add(holder.itemId);
                break;
            }
            // The saved flag is the inverse of the box, so ticking it stores
            // check_update_automatically as false; commit writes synchronously on the calling
            // thread.
            default: {
                ((Activity)this.owner).getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putBoolean("check_update_automatically", !isChecked).commit();
            }
        }
    }
}
