package com.elvalio.itelmobiledialer.topup;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.widget.EditText;
import android.widget.Spinner;

import app.dialer.worker.BackgroundTask;
import app.topup.ui.BackClickListener;
import app.topup.ui.CodeNamePair;
import app.topup.ui.ContactPickClickListener;
import app.topup.ui.CountrySelectedListener;
import app.topup.ui.SubmitClickListener2;
import app.topup.ui.TopUpConnection;
import app.topup.ui.TopUpReceiver;
import com.bumptech.glide.AccountProtocol;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ContactPicker;
import com.sabur.k69119.R;

import java.util.Comparator;

/** Mobile top-up: log in to the top-up server, pick country, operator and product, enter a number and an amount. */
public class MobileTopUpActivity extends BaseActivity {
    public TopUpConnection connection;
    public Handler handler;
    public Spinner countrySpinner, operatorSpinner, serviceSpinner;
    public EditText mobileInput, amountInput;
    public int operatorIndex;
    public int step;
    public TopUpReceiver receiver;
    public final Comparator nameComparator = (a, b) -> ((CodeNamePair) a).name.compareToIgnoreCase(((CodeNamePair) b).name);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mobile_topup);
        handler = new Handler();
        TopUpConnection.userName = preferences.getString("username", "");
        TopUpConnection.secret = preferences.getString("password", "");
        if (SIPProvider.topUpServerAddress != null) {
            TopUpConnection.host = SIPProvider.topUpServerAddress.getHostString();
            TopUpConnection.port = SIPProvider.topUpServerAddress.getPort();
        }
        connection = TopUpConnection.getInstance(this);
        countrySpinner = findViewById(R.id.topup_country);
        operatorSpinner = findViewById(R.id.topup_operator);
        serviceSpinner = findViewById(R.id.topup_service);
        mobileInput = findViewById(R.id.topup_mobile);
        amountInput = findViewById(R.id.topup_amount);
        countrySpinner.setOnItemSelectedListener(new CountrySelectedListener(this, 1));
        operatorSpinner.setOnItemSelectedListener(new CountrySelectedListener(this, 0));
        findViewById(R.id.topup_submit).setOnClickListener(new SubmitClickListener2(this));
        findViewById(R.id.topup_back).setOnClickListener(new BackClickListener(this));
        findViewById(R.id.topup_contact).setOnClickListener(new ContactPickClickListener(this));
        receiver = new TopUpReceiver(this, 1);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"TOP_UP_COUNTRY_LIST", "TOP_UP_OPERATOR_LIST", "TOP_UP_AMOUNT", "LOGIN_FAILED"})
            filter.addAction("com.elvalio.itelmobiledialer.topup." + action);
        registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        new BackgroundTask(5, this).execute("");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 12321 && resultCode == RESULT_OK && data != null)
            mobileInput.setText(ContactPicker.getInstance().getPhoneNumber(this, data.getData()));
        else if (requestCode == 12322 && resultCode == RESULT_OK)
            startActivity(new Intent(this, TopUpLogReportActivity.class));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        TopUpConnection session = connection;
        new Thread(() -> {
            if (session.isConnected())
                AccountProtocol.sendTopUpLogout(session.socket, TopUpConnection.userName, AccountProtocol.md5Hex(session.password + TopUpConnection.userName + TopUpConnection.secret));
            session.disconnect();
        }).start();
        super.onDestroy();
    }
}
