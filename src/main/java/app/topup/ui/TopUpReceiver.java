/*
 * Turns the broadcasts from TopUpConnection into screen updates on the top-up activity, reading
 * the results stored on the shared connection. A receiver of kind 0 only calls getExtras. Any
 * other kind first dismisses the shared progress dialog, then branches on the action. The country
 * and operator lists fill their spinners, an amount result either shows the server's message or
 * opens the confirm screen, and a login failure shows a toast and finishes the activity.
 */
package app.topup.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.topup.ConfirmTopUpActivity;
import com.elvalio.itelmobiledialer.topup.MobileTopUpActivity;
import com.sabur.k69119.R;
import logging.Logger2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public final class TopUpReceiver extends BroadcastReceiver {
    public final int kind;
    public final MobileTopUpActivity activity;

    public TopUpReceiver(MobileTopUpActivity sender, int kind) {
        super();

        this.kind = kind;
        activity = sender;
    }


    @Override
    public void onReceive(Context context, Intent intent) {

        switch (kind) {
            case 0:
                intent.getExtras();
                break;


            default:

                Logger2.verbose("BroadcastReceived for action  :  %s", intent.getAction());
                TopUpConnection.progressDialog.dismiss();
                if (intent.getAction().equals("com.elvalio.itelmobiledialer.topup.TOP_UP_COUNTRY_LIST")) {
                    String countryNames[] = new String[((ArrayList) activity.connection.countryList.list).size()];
                    // Sorts countryList.list in place, not a copy, so list positions match the
                    // spinner. CountrySelectedListener hands a selected position to
                    // OperatorListTask, which uses it as an index into this list.
                    Collections.sort(((ArrayList) activity.connection.countryList.list), activity.nameComparator);
                    for (int i = 0; i < countryNames.length; i++)
                        countryNames[i] = ((CodeNamePair) ((ArrayList) activity.connection.countryList.list).get(i)).name;
                    ArrayAdapter dataAdapterCountry = new ArrayAdapter(activity, R.layout.simple_spinner_item, countryNames);
                    dataAdapterCountry.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    activity.countrySpinner.setAdapter(dataAdapterCountry);
                } else if (intent.getAction().equals("com.elvalio.itelmobiledialer.topup.TOP_UP_OPERATOR_LIST")) {
                    String opNameList[] = new String[activity.connection.operatorList.items.size()];
                    ArrayList tmpOperatorList = new ArrayList();
                    // Operators are sorted on a copy so that items and subItems stay parallel. The
                    // spinner order then differs from items, which is why operators are later
                    // matched by name rather than by position.
                    tmpOperatorList.addAll(activity.connection.operatorList.items);
                    Collections.sort(tmpOperatorList, activity.nameComparator);
                    for (int i = 0; i < opNameList.length; i++)
                        opNameList[i] = ((CodeNamePair) (tmpOperatorList).get(i)).name;
                    ArrayAdapter dataAdapterOperator = new ArrayAdapter(activity, R.layout.simple_spinner_item, opNameList);
                    dataAdapterOperator.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    activity.operatorSpinner.setAdapter(dataAdapterOperator);

                } else if (intent.getAction().equals("com.elvalio.itelmobiledialer.topup.TOP_UP_AMOUNT")) {
                    // Only a balanceStatus of "0" leads on to confirmation; any other value shows
                    // the server's statusMessage instead.
                    if (!((String) activity.connection.topUpAmount.balanceStatus).equals("0")) {
                        Toast.makeText(activity, (String) (activity.connection.topUpAmount.statusMessage), Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent_confirm_topup = new Intent(activity,
                                ConfirmTopUpActivity.class);
                        String targetNumber = activity.mobileInput.getText().toString();
                        // Keeps digits only, then drops one leading 00; e.g. "+00 44-123" becomes
                        // "0044123" and then "44123".
                        targetNumber = targetNumber.replaceAll("\\D", "");

                        if (targetNumber.startsWith("00")) {
                            targetNumber = targetNumber.substring(2);
                        }
                        intent_confirm_topup.putExtra("mobile",
                                targetNumber);
                        intent_confirm_topup.putExtra("country_index",
                                activity.countrySpinner.getSelectedItemPosition());

                        // The operator index is searched in the unsorted items. The service
                        // position can come straight from its spinner because that spinner was
                        // filled from the sub-list in order.
                        int opeartor_index = 0;
                        Iterator opertorIterator = activity.connection.operatorList.items.iterator();
                        while (opertorIterator.hasNext()) {
                            String operator = ((CodeNamePair) opertorIterator.next()).name;
                            if (operator.equals(activity.operatorSpinner.getSelectedItem().toString()))
                                break;
                            else opeartor_index++;
                        }
                        intent_confirm_topup.putExtra("opeartor_index", opeartor_index);
                        intent_confirm_topup.putExtra("service_index", activity.serviceSpinner.getSelectedItemPosition());
                        // Started for a result with request code 12322.
                        activity.startActivityForResult(intent_confirm_topup, 12322);
                    }
                } else if (intent.getAction().equals("com.elvalio.itelmobiledialer.topup.LOGIN_FAILED")) {
                    Logger2.debug("Login failed");
                    // The toast uses the application context, so it is not tied to the activity
                    // that is finished next.
                    Toast.makeText(context.getApplicationContext(), R.string.login_failed,
                            Toast.LENGTH_LONG).show();
                    activity.finish();
                }
                break;
        }
    }
}
