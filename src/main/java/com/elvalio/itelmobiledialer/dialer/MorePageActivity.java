package com.elvalio.itelmobiledialer.dialer;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity;
import com.elvalio.itelmobiledialer.recharge.RechargeReportActivity;
import com.elvalio.itelmobiledialer.sms.SmsHistoryActivity;
import com.elvalio.itelmobiledialer.topup.MobileTopUpActivity;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.sabur.k69119.R;

import java.util.ArrayList;

import app.call.proximity.MenuAdapter;
import app.call.proximity.MenuItem2;

/** The "More" tab: a list of the app's other screens; each item opens the screen it names. */
public class MorePageActivity extends BaseActivity {
    public static final int SETTINGS = 0;
    public static final int NOTIFICATIONS = 1;
    public static final int MESSAGES = 2;
    public static final int RATES = 3;
    public static final int INVITE = 4;
    public static final int RECHARGE = 5;
    public static final int TOPUP = 6;
    public static final int MOBILE_MONEY = 7;
    static final Class<?>[] SCREENS = {SettingsActivity.class, NotificationActivity.class, SmsHistoryActivity.class,
            RateActivity.class, InviteFriendsActivity.class, RechargeReportActivity.class,
            MobileTopUpActivity.class, MoneyTransferActivity.class};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.morepage);
        ArrayList<MenuItem2> items = new ArrayList<>();
        items.add(new MenuItem2(this, R.string.settings, R.drawable.menu_settings, SETTINGS));
        items.add(new MenuItem2(this, R.string.notifications, R.drawable.menu_notifications, NOTIFICATIONS));
        items.add(new MenuItem2(this, R.string.sms_history, R.drawable.menu_messages, MESSAGES));
        items.add(new MenuItem2(this, R.string.rates, R.drawable.menu_rates, RATES));
        items.add(new MenuItem2(this, R.string.invite_friends, R.drawable.menu_invite, INVITE));
        items.add(new MenuItem2(this, R.string.recharge_history, R.drawable.menu_recharge, RECHARGE));
        items.add(new MenuItem2(this, R.string.topup_title, R.drawable.menu_topup, TOPUP));
        items.add(new MenuItem2(this, R.string.money_title, R.drawable.menu_money, MOBILE_MONEY));
        RecyclerView list = findViewById(R.id.menu_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new MenuAdapter(this, items));
    }

    public static void openMenuAction(MorePageActivity activity, int action) {
        if (action >= 0 && action < SCREENS.length) activity.startActivity(new Intent(activity, SCREENS[action]));
    }
}
