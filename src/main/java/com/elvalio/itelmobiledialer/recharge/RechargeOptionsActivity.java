/*
 * Shows the recharge form and, on each tap of the submit button, starts a RechargeTask with the
 * amount typed in and the account's stored username and password. The billing URL is taken from
 * the current configuration's billingUrl at the moment of the tap, not when the screen opens.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.os.Bundle;
import android.widget.EditText;

import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.sabur.k69119.R;

import privodex.RechargeHelper;
import recharge.RechargeTask;

/** Recharge: the amount entered goes to the billing server through RechargeTask. */
public class RechargeOptionsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recharge_options);
        final EditText amountInput = findViewById(R.id.recharge_amount_input);
        findViewById(R.id.recharge_submit).setOnClickListener(v -> {
            // Credentials are read on every tap, so a login changed meanwhile is picked up; a
            // missing value becomes an empty string.
            final String user = preferences.getString("username", ""), password = preferences.getString("password", "");
            final String url = StunProvider.getStunInfo2().billingUrl.toString() + "/api/addFundAPI.jsp?type=recharge&user=" + user
                    + "&password=" + password + "&nonce=";
            new RechargeTask(new RechargeHelper(this, amountInput.getText().toString()), url, user, password).execute(new String[0]);
        });
    }
}
