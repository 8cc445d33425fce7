/*
 * Drives the money-transfer input form: country, transaction-type and account-type spinners plus
 * amount, account and notification number fields, filled from lists held on MoneyTransferActivity
 * and its static connectionManager. onCreateView builds the views and fresh backing lists.
 * onResume registers resultReceiver for four broadcast actions and, only on the first resume after
 * onCreate, repopulates the countries. populateTransactionTypes feeds into loadAccountTypes, and
 * every populate method restores the activity's saved spinner positions when the fragment was
 * opened from the confirm screen. selectCountry records the chosen country's id and starts a
 * mode-1 TransferTask.
 */
package app.dialer;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.MobileMoneyReceiver;
import androidx.fragment.app.Fragment;

import com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity;
import com.elvalio.itelmobiledialer.util.ConnectionNotifier;
import com.elvalio.itelmobiledialer.util.ContactPicker;
import com.sabur.k69119.R;

import java.util.ArrayList;

public class MoneyTransferFragment extends Fragment {
    public Spinner countrySpinner;
    public ArrayList countryNames;
    public ArrayAdapter countryAdapter;
    public Spinner transactionTypeSpinner;
    public ArrayList transactionTypes;
    public ArrayAdapter transactionTypeAdapter;
    public ArrayList accountTypes;
    public ArrayList pendingAccountTypes;
    public ArrayAdapter accountTypeAdapter;
    public Spinner accountTypeSpinner;
    public EditText transactionNumberField;
    public EditText amountField;
    public EditText notificationNumberField;
    public int amountState;
    public String accountNumber;
    public String amountText;
    public String notificationNumber;
    /**
     * Id of the selected country's CountryItem. It is 0 until selectCountry sets it, and
     * TransferTask's mode 1 sends nothing while it is not positive.
     */
    public int selectedServiceId;
    public ArrayList serviceTypes;
    public ArrayList accountTypesByService;
    /**
     * Tag of the activity's current fragment, read in onCreate. It decides whether onResume blanks
     * the form or reloads the transaction types.
     */
    public String sourceTag;
    /**
     * Set true in onCreate and cleared in onPause, so only the first onResume after creation
     * repopulates the countries; later resumes just set it back to true.
     */
    public boolean initialized;
    public Handler handler;
    public int countryPosition;
    public LinearLayout accountNumberHolder;
    public TextView amountLabel;
    /**
     * True when the fragment was created from the confirm screen. It makes each populate method
     * use the activity's saved spinner position instead of its default.
     */
    public boolean restoring;
    /**
     * Raised by TransferTask's mode 1 in onPreExecute.
     */
    public boolean loading;
    public final MobileMoneyReceiver resultReceiver;
    /**
     * Static and volatile because TransferTask's mode 0 sets it on its worker thread, while mode 2
     * reads it on the main thread in onPreExecute. When it is set, mode 2 keeps the current
     * progress dialog instead of replacing it.
     */
    public static volatile boolean connecting;


    public MoneyTransferFragment() {
        this.selectedServiceId = 0;
        this.accountNumber = "";
        this.amountText = "";
        this.notificationNumber = "";
        this.restoring = false;
        this.loading = false;
        // One receiver per instance. K registers it; onPause and D unregister it.
        this.resultReceiver = new MobileMoneyReceiver(11, this);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starting true lets the first onResume fill the country spinner.
        this.initialized = true;
        this.sourceTag = ((MoneyTransferActivity) this.getActivity()).currentFragmentTag;
        // restoring is only assigned here and in the constructor, so it stays fixed for this
        // instance's lifetime.
        this.restoring = "MoneyTransferConfirmFragment".equals(this.sourceTag);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.money_transfer_input_layout, container, false);
        // The backing lists are recreated on each view creation and handed to fresh adapters
        // below. The populate methods later clear and refill these same list objects in place and
        // then call notifyDataSetChanged.
        this.countryNames = new ArrayList();
        this.transactionTypes = new ArrayList();
        this.accountTypes = new ArrayList();
        this.pendingAccountTypes = new ArrayList();
        this.serviceTypes = new ArrayList();
        this.accountTypesByService = new ArrayList();
        ScrollView scrollHolder = (ScrollView) view.findViewById(R.id.input_holder);
        this.accountNumberHolder = (LinearLayout) view.findViewById(R.id.account_number_holder);
        LinearLayout notificationNumberHolder = (LinearLayout) view.findViewById(R.id.notification_number_holder);
        view.findViewById(R.id.contact_picker).setOnClickListener(new CancelPollListener(this));
        view.findViewById(R.id.notification_contact_picker).setOnClickListener(new RetryPollListener(this));
        this.amountLabel = (TextView) view.findViewById(R.id.amount_label);
        this.transactionNumberField = (EditText) view.findViewById(R.id.transaction_number);
        this.amountField = (EditText) view.findViewById(R.id.amount);
        this.notificationNumberField = (EditText) view.findViewById(R.id.notification_number);
        this.countrySpinner = (Spinner) view.findViewById(R.id.country_name);
        // The country spinner's listener is built with 0 and the transaction-type spinner's with
        // 1; the account-type spinner gets no selection listener.
        this.countrySpinner.setOnItemSelectedListener(new ItemSelectionListener(0, this));
        this.countryAdapter = new ArrayAdapter(this.getActivity(), R.layout.simple_spinner_item, this.countryNames);
        this.countrySpinner.setAdapter(this.countryAdapter);
        this.transactionTypeSpinner = (Spinner) view.findViewById(R.id.transaction_type);
        this.transactionTypeAdapter = new ArrayAdapter(this.getActivity(), R.layout.simple_spinner_item, this.transactionTypes);
        this.transactionTypeSpinner.setAdapter(this.transactionTypeAdapter);
        this.accountTypeSpinner = (Spinner) view.findViewById(R.id.account_type);
        this.accountTypeAdapter = new ArrayAdapter(this.getActivity(), R.layout.simple_spinner_item, this.accountTypes);
        this.accountTypeSpinner.setAdapter(this.accountTypeAdapter);
        this.transactionTypeSpinner.setOnItemSelectedListener(new ItemSelectionListener(1, this));
        Button submitButton = (Button) view.findViewById(R.id.submit_button);
        submitButton.setOnClickListener(new SubmitClickListener(this));
        return view;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The try/catch is needed because onPause normally has already removed the receiver, and
        // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered.
        try {
            this.requireContext().unregisterReceiver(this.resultReceiver);
        } catch (IllegalArgumentException e) {
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        this.requireContext().unregisterReceiver(this.resultReceiver);
        this.initialized = false;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // A new Handler is made on each resume. onResume runs on the main thread, so the handler
        // posts there; TransferTask's mode 2 posts to it from its worker.
        this.handler = new Handler();
        IntentFilter filter = new IntentFilter();
        filter.addAction("bank_list_action");
        filter.addAction("counrty_list_action");
        filter.addAction("login_success_action");
        filter.addAction("retry_amount_request_action");
        ConnectionNotifier.registerReceiver(this.requireContext(), this.resultReceiver, filter);
        if (this.initialized) {
            this.populateCountries(0);
            // Coming from the report screen, the service id and stored texts go back to empty and
            // the three fields are cleared. Coming from the confirm screen, the transaction types
            // are reloaded, which also reloads the account types at their saved positions.
            if (this.sourceTag.equals("MoneyTransferReportFragment")) {
                this.selectedServiceId = 0;
                this.accountNumber = "";
                this.amountText = "";
                this.notificationNumber = "";
                this.transactionNumberField.setText("");
                this.amountField.setText("");
                this.notificationNumberField.setText("");
            } else if (this.sourceTag.equals("MoneyTransferConfirmFragment")) {
                this.populateTransactionTypes();
            }
        } else {
            this.initialized = true;
        }
    }

    /**
     * Rebuilds the country names from the activity's countryList, then selects position, or the
     * activity's selectedCountryPosition when restoring. For example, when restoring with a saved
     * position of 2, the third country is selected whatever position was passed.
     */
    public final void populateCountries(int position) {
        this.countryNames.clear();
        for (int i = 0; i < ((MoneyTransferActivity) this.getActivity()).countryList.size(); ++i) {
            CountryItem item = (CountryItem) ((MoneyTransferActivity) this.getActivity()).countryList.get(i);
            this.countryNames.add(item.name);
        }
        // The adapter is told about the new contents before setSelection runs, so the position
        // refers to the refreshed list.
        this.countryAdapter.notifyDataSetChanged();
        int selection = position;
        if (this.restoring) {
            selection = ((MoneyTransferActivity) this.getActivity()).selectedCountryPosition;
        }
        this.countrySpinner.setSelection(selection);
    }

    /**
     * Clears all three lists, fills the transaction types one per entry of
     * connectionManager.bankList.items, selects index 0 or the saved index when restoring, then
     * loads the account types for the item at that index.
     */
    public final void populateTransactionTypes() {
        this.transactionTypes.clear();
        this.accountTypes.clear();
        this.pendingAccountTypes.clear();
        // serviceTypes now refers to bankList's own list, not the one made in onCreateView.
        this.serviceTypes = MoneyTransferActivity.connectionManager.bankList.items;
        if (this.serviceTypes != null && this.serviceTypes.size() > 0) {
            for (int i = 0; i < this.serviceTypes.size(); ++i) {
                String value = (String) this.serviceTypes.get(i);
                this.transactionTypes.add(value);
            }
        }
        this.transactionTypeAdapter.notifyDataSetChanged();
        this.accountTypeAdapter.notifyDataSetChanged();
        int selection = 0;
        if (this.restoring) {
            selection = ((MoneyTransferActivity) this.getActivity()).selectedTransactionTypePosition;
        }
        this.transactionTypeSpinner.setSelection(selection);
        String serviceName = (String) this.serviceTypes.get(selection);
        this.loadAccountTypes(serviceName);
    }

    /**
     * Finds the first entry of bankList.items equal to serviceName, then fills the account types
     * from the subItems entry at the same index, so items and subItems are read as parallel lists.
     * For example, with items [A, B] and serviceName B, the index is 1 and subItems.get(1)
     * supplies the options.
     */
    public final void loadAccountTypes(String serviceName) {
        this.accountTypes.clear();
        this.pendingAccountTypes.clear();
        this.serviceTypes = MoneyTransferActivity.connectionManager.bankList.items;
        this.accountTypesByService = MoneyTransferActivity.connectionManager.bankList.subItems;
        int index = -1;
        for (int i = 0; i < this.serviceTypes.size(); ++i) {
            String name = (String) this.serviceTypes.get(i);
            if (name.equals(serviceName)) {
                index = i;
                break;
            }
        }
        // When there is no match, a toast is shown and the account types stay cleared.
        if (index == -1) {
            Toast.makeText(this.getActivity(), R.string.no_service_type_found, Toast.LENGTH_SHORT).show();
        } else {
            if (this.accountTypesByService != null && this.accountTypesByService.size() > 0) {
                ArrayList accountOptions = (ArrayList) this.accountTypesByService.get(index);
                if (accountOptions.size() > 0) {
                    for (int i = 0; i < accountOptions.size(); ++i) {
                        String option = (String) accountOptions.get(i);
                        this.accountTypes.add(option);
                    }
                }
            }
            this.accountTypeAdapter.notifyDataSetChanged();
            // The account type falls back to the first option unless the fragment is restoring.
            int selection = 0;
            if (this.restoring) {
                selection = ((MoneyTransferActivity) this.getActivity()).selectedAccountTypePosition;
            }
            this.accountTypeSpinner.setSelection(selection);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 is Activity.RESULT_OK, so a cancelled or failed pick changes nothing.
        if (resultCode != -1) {
            return;
        }
        String phoneRaw;
        // Request code 12321 fills the transaction number field and 12323 the notification number
        // field; any other code is ignored. A null number from ContactPicker leaves the field
        // unchanged.
        if (requestCode == 12321) {
            phoneRaw = ContactPicker.getInstance().getPhoneNumber(this.getActivity().getApplicationContext(), data.getData());
            if (phoneRaw == null) {
                return;
            }
            // Every non-digit is stripped, so "+12 (34) 56-78" becomes "12345678".
            String normalized = phoneRaw.replaceAll("\\D", "");
            this.transactionNumberField.setText(normalized);
        } else if (requestCode == 12323) {
            phoneRaw = ContactPicker.getInstance().getPhoneNumber(this.getActivity().getApplicationContext(), data.getData());
            if (phoneRaw == null) {
                return;
            }
            String normalized = phoneRaw.replaceAll("\\D", "");
            this.notificationNumberField.setText(normalized);
        }
    }

    /**
     * Stores the country's id as the service id, then starts a TransferTask built with the Object
     * constructor, which selects mode 1, the service type request.
     */
    public static void selectCountry(MoneyTransferFragment fragment, int position) {
        CountryItem country = (CountryItem) ((MoneyTransferActivity) fragment.getActivity()).countryList.get(position);
        fragment.selectedServiceId = country.id;
        new TransferTask(fragment, (Object) null).execute(new Void[0]);
    }

    /**
     * Shows an alert whose single positive button uses a DialogClickListener built with 2 and this
     * fragment.
     */
    public static void showMessage(MoneyTransferFragment fragment, String message) {
        new AlertDialog.Builder(fragment.getActivity()).setMessage(message).setPositiveButton(android.R.string.yes, new DialogClickListener(2, fragment, false)).show();
    }

}
