/*
 * Dialog button handler that always dismisses the dialog, then uses kind to decide how to cast
 * target and where to go next; proceed picks the action.
 */
package app.dialer;

import android.content.DialogInterface;

import com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;
    public final boolean proceed;

    public DialogClickListener(int kind, Object target, boolean proceed) {
        this.kind = kind;
        this.target = target;
        this.proceed = proceed;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        boolean proceed = this.proceed;
        Object target = this.target;
        switch (this.kind) {
            // Kind 0: target must be the activity, and it returns to start only when proceed is
            // set.
            case 0:
                dialogInterface.dismiss();
                if (proceed) {
                    ((MoneyTransferActivity) target).returnToStart();
                }
                break;
            // Kind 1, used by MoneyTransferConfirmFragment.showMessageDialog: proceed reopens the
            // transfer form, otherwise the activity returns to start.
            case 1:
                dialogInterface.dismiss();
                MoneyTransferActivity moneyTransferActivity = (MoneyTransferActivity) ((MoneyTransferConfirmFragment) target).getActivity();
                if (proceed) {
                    moneyTransferActivity.showTransferForm();
                } else {
                    moneyTransferActivity.returnToStart();
                }
                break;
            // Any other kind: target must be a MoneyTransferFragment, whose activity returns to
            // start only when proceed is set.
            default:
                dialogInterface.dismiss();
                if (proceed) {
                    ((MoneyTransferActivity) ((MoneyTransferFragment) target).getActivity()).returnToStart();
                }
        }
    }
}
