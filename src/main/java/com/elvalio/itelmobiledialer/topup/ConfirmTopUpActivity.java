package com.elvalio.itelmobiledialer.topup;

import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import app.topup.ui.CancelClickListener;
import app.topup.ui.CodeNamePair;
import app.topup.ui.SubmitClickListener;
import app.topup.ui.TopUpConnection;
import app.topup.ui.TopUpResultReceiver;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.sabur.k69119.R;

import java.util.ArrayList;

/** Shows the number, operator, product, amount and cost of a top-up and sends it on confirm. */
public class ConfirmTopUpActivity extends BaseActivity {
    public TopUpConnection connection;
    public Handler handler;
    public int operatorIndex;
    public String amount;
    public String phoneNumber;
    public TopUpResultReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirm_topup);
        handler = new Handler();
        connection = TopUpConnection.getInstance(this);
        phoneNumber = getIntent().getStringExtra("mobile");
        operatorIndex = getIntent().getIntExtra("opeartor_index", 0);
        int service = getIntent().getIntExtra("service_index", 0);
        amount = connection.topUpAmount.amount;
        ((TextView) findViewById(R.id.topup_confirm_number)).setText(phoneNumber);
        ((TextView) findViewById(R.id.topup_confirm_operator)).setText(((CodeNamePair) connection.operatorList.items.get(operatorIndex)).name);
        ((TextView) findViewById(R.id.topup_confirm_service)).setText(((CodeNamePair) ((ArrayList) connection.operatorList.subItems.get(operatorIndex)).get(service)).name);
        ((TextView) findViewById(R.id.topup_confirm_amount)).setText(connection.operatorList.label + " " + amount);
        ((TextView) findViewById(R.id.topup_confirm_cost)).setText(connection.topUpAmount.currency + " " + connection.topUpAmount.originalCost);
        findViewById(R.id.topup_confirm_submit).setOnClickListener(new SubmitClickListener(this));
        findViewById(R.id.topup_confirm_cancel).setOnClickListener(new CancelClickListener(this));
        receiver = new TopUpResultReceiver(this, 0);
        registerReceiver(receiver, new IntentFilter("com.elvalio.itelmobiledialer.topup.TOP_UP"), RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
