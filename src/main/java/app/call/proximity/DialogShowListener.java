/*
 * Once an AlertDialog is shown, hands its positive button's clicks to an OperatorCodeClickListener
 * bound to the root activity, the input field and the dialog.
 */
package app.call.proximity;

import android.content.DialogInterface;
import android.widget.EditText;

import com.elvalio.itelmobiledialer.dialer.RootActivity;

import app.permission.OperatorCodeClickListener;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final RootActivity activity;
    public final EditText inputField;

    public DialogShowListener(RootActivity activity, EditText inputField) {
        this.activity = activity;
        this.inputField = inputField;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        final RootActivity rootActivity = activity;
        final EditText field = inputField;
        ((androidx.appcompat.app.AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new OperatorCodeClickListener(rootActivity,field,dialog,1));
    }
}
