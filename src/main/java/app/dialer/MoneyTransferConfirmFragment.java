/*
 * Confirmation screen for a pending transfer. It fills its views from the static request and the
 * server amount response held by MoneyTransferActivity. It also prepares a password dialog whose
 * OK button is handled by PasswordOkListener. The static processingDialog and showMessageDialog
 * are shared with that listener and with the broadcast receiver, which open, close and reuse them
 * as the transfer proceeds.
 */
package app.dialer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity;
import com.sabur.k69119.R;

public class MoneyTransferConfirmFragment extends Fragment {
    /**
     * Static so the receiver can close it when the transfer result arrives; the receiver sets it
     * to null after that close.
     */
    public static ProgressDialog processingDialog;
    public TextView accountType;
    public AlertDialog.Builder alertBuilder;
    public TextView amount;
    public TextView amountLabel;
    public TextView confirmationMessage;
    public TextView countryName;
    public TextView errorMessage;
    public Handler handler;
    public Dialog passwordDialog;
    public EditText passwordInput;
    public TextView smsCost;
    public LinearLayout smsCostHolder;
    public TextView notificationNumber;
    public LinearLayout notificationNumberHolder;
    public TextView totalCost;
    public TextView transactionNumber;
    public TextView transactionType;

    /**
     * Builds a non-cancelable message box whose only button goes through DialogClickListener kind
     * 1: with proceed true the activity reopens the transfer form, otherwise it returns to start.
     */
    public static void showMessageDialog(MoneyTransferConfirmFragment moneyTransferConfirmFragment, String str, boolean proceed) {
        moneyTransferConfirmFragment.alertBuilder = new AlertDialog.Builder(moneyTransferConfirmFragment.getActivity()).setMessage(str).setPositiveButton(android.R.string.yes, new DialogClickListener(1, moneyTransferConfirmFragment, proceed));
        moneyTransferConfirmFragment.alertBuilder.setCancelable(false);
        moneyTransferConfirmFragment.alertBuilder.show();
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.money_transfer_confirmation_page_layout, viewGroup, false);
        // Created with the view; PasswordOkListener posts its delayed runnable on this handler.
        this.handler = new Handler();
        this.countryName = (TextView) inflate.findViewById(R.id.country_name);
        this.confirmationMessage = (TextView) inflate.findViewById(R.id.money_transfer_confirmation_message_holder);
        this.transactionType = (TextView) inflate.findViewById(R.id.transaction_type);
        this.accountType = (TextView) inflate.findViewById(R.id.account_type);
        this.transactionNumber = (TextView) inflate.findViewById(R.id.transaction_number);
        this.amount = (TextView) inflate.findViewById(R.id.amount);
        this.totalCost = (TextView) inflate.findViewById(R.id.total_cost);
        this.smsCost = (TextView) inflate.findViewById(R.id.sms_cost);
        this.smsCostHolder = (LinearLayout) inflate.findViewById(R.id.sms_cost_holder);
        this.notificationNumber = (TextView) inflate.findViewById(R.id.notification_number);
        this.notificationNumberHolder = (LinearLayout) inflate.findViewById(R.id.notification_number_holder);
        ((Button) inflate.findViewById(R.id.confirm_button)).setOnClickListener(new ConfirmButtonListener(this));
        ((Button) inflate.findViewById(R.id.back_button)).setOnClickListener(new BackButtonListener(this));
        // The password dialog is built once per view creation and can be closed by back or by an
        // outside touch. errorMessage and passwordInput come from its layout, not from the page.
        this.passwordDialog = new Dialog(getActivity(), R.style.ThemeTransparent);
        this.passwordDialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.money_transfer_password_verfication_layout, null));
        this.passwordDialog.setCancelable(true);
        this.passwordDialog.setCanceledOnTouchOutside(true);
        this.errorMessage = (TextView) this.passwordDialog.findViewById(R.id.error_message_holder);
        this.passwordInput = (EditText) this.passwordDialog.findViewById(R.id.confirmation_password);
        ((Button) this.passwordDialog.findViewById(R.id.ok_button)).setOnClickListener(new PasswordOkListener(this));
        this.amountLabel = (TextView) inflate.findViewById(R.id.amount_label);
        // MoneyTransferActivity.transferRequest and amountResponse must be filled before this view
        // is created; the receiver sets amountResponse just before swapping this fragment in.
        this.transactionType.setText(MoneyTransferActivity.transferRequest.text);
        this.accountType.setText(MoneyTransferActivity.transferRequest.detail);
        this.transactionNumber.setText(MoneyTransferActivity.transferRequest.number);
        this.amount.setText(MoneyTransferActivity.transferRequest.amount);
        this.totalCost.setText(MoneyTransferActivity.amountResponse.detail);
        // An empty notification number hides both the number row and the SMS cost row.
        if (MoneyTransferActivity.transferRequest.notificationNumber.length() > 0) {
            this.notificationNumber.setText(MoneyTransferActivity.transferRequest.notificationNumber);
            this.smsCost.setText(MoneyTransferActivity.amountResponse.number);
        } else {
            this.notificationNumberHolder.setVisibility(View.GONE);
            this.smsCostHolder.setVisibility(View.GONE);
        }
        this.confirmationMessage.setText(MoneyTransferActivity.amountResponse.text);
        TextView textView = this.countryName;
        String selectedCode = MoneyTransferActivity.transferRequest.code;
        String name = "";
        int i = 0;
        // look up the country name for the selected country code
        while (i < ((MoneyTransferActivity) getActivity()).countryList.size()) {
            // name stays empty until a match, so the builder holds only the item's code; for
            // example a selected code 44 matches an item whose code is 44, and the loop stops at
            // the first match. With no match the field shows an empty name.
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(name);
            stringBuilder.append(((CountryItem) ((MoneyTransferActivity) getActivity()).countryList.get(i)).code);
            if (stringBuilder.toString().equals(selectedCode)) {
                name = ((CountryItem) ((MoneyTransferActivity) getActivity()).countryList.get(i)).name;
                break;
            }
            i++;
        }
        textView.setText(name);
        // Shows the amount string followed by the bank list label in parentheses, so label L gives
        // "Amount (L)"; bankList must be set at this point.
        this.amountLabel.setText(String.format("%s (%s)", getString(R.string.amount), MoneyTransferActivity.connectionManager.bankList.label));
        return inflate;
    }
}
