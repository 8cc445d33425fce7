/*
 * Handles spinner selections on the top-up screen, with its behaviour fixed by the kind passed in.
 * Kind 0 ignores the selected position: it looks up the operator spinner's current name in the
 * connection's operator list and fills the service spinner from the matching sub-list. Any other
 * kind starts an OperatorListTask for the selected position.
 */
package app.topup.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.elvalio.itelmobiledialer.topup.MobileTopUpActivity;
import com.sabur.k69119.R;

import java.util.ArrayList;
import java.util.Iterator;

public final class CountrySelectedListener implements AdapterView.OnItemSelectedListener {

    public final int kind;
    public final MobileTopUpActivity activity;

    public CountrySelectedListener(MobileTopUpActivity sender, int type) {
        kind = type;
        activity = sender;
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, final int pos, long id) {
        switch (kind) {
            case 0:
                String opertorName = activity.operatorSpinner.getSelectedItem().toString();
                int opeartor_index = 0;
                // Operators are matched by name because the operator spinner shows a sorted copy
                // of items, so its positions need not match the positions in items.
                Iterator opertorIterator =  activity.connection.operatorList.items.iterator();
                while (opertorIterator.hasNext()) {
                    String operator = ((CodeNamePair) opertorIterator.next()).name;
                    if (operator.equals(opertorName)) break;
                    else opeartor_index++;
                }
                // subItems runs parallel to items, so the operator at index 1 takes its service
                // names from subItems.get(1), in their original order.
                String tipNameList[] = new String[((ArrayList) activity.connection.operatorList.subItems.get(opeartor_index)).size()];
                for (int i = 0; i < tipNameList.length; i++)
                    tipNameList[i] = ((CodeNamePair) ((ArrayList) activity.connection.operatorList.subItems.get(opeartor_index)).get(i)).name;
                ArrayAdapter dataAdapterTipName = new ArrayAdapter(activity, R.layout.simple_spinner_item, tipNameList);
                dataAdapterTipName.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                activity.serviceSpinner.setAdapter(dataAdapterTipName);

                break;


            default:
                // OperatorListTask ignores the argument array; only pos, the selected position, is
                // carried into the request.
                new OperatorListTask(this, pos).execute(new String[]{""});
        }
    }


    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
