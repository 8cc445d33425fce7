package com.elvalio.itelmobiledialer.dialer;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.sabur.k69119.R;

import java.util.ArrayList;

import app.call.proximity.MenuAdapter;
import app.call.proximity.MenuItem2;

/** The "More" tab: a list of the app's other screens; each item opens the screen it names. */
public class MorePageActivity extends BaseActivity {
    public static final int SETTINGS = 0;
    public static final int NOTIFICATIONS = 1;
    public static final int MESSAGES = 2, INVITE = 3, RATES = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.morepage);
        ArrayList<MenuItem2> items = new ArrayList<>();
        items.add(new MenuItem2(this, R.string.settings, R.drawable.menu_settings, SETTINGS));
        items.add(new MenuItem2(this, R.string.notifications, R.drawable.menu_notifications, NOTIFICATIONS));
        items.add(new MenuItem2(this, R.string.sms_history, R.drawable.sms, MESSAGES));
        items.add(new MenuItem2(this, R.string.invite_friends, R.drawable.person, INVITE));
        items.add(new MenuItem2(this, R.string.rates, R.drawable.call, RATES));
        RecyclerView list = findViewById(R.id.menu_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new MenuAdapter(this, items));
    }

    public static void openMenuAction(MorePageActivity activity, int action) {
        switch (action) {
            case SETTINGS:
                activity.startActivity(new Intent(activity, SettingsActivity.class));
                break;
            case NOTIFICATIONS:
                activity.startActivity(new Intent(activity, NotificationActivity.class));
                break;
            case MESSAGES:
                activity.startActivity(new Intent(activity, com.elvalio.itelmobiledialer.sms.SmsHistoryActivity.class));
                break;
            case INVITE:
                activity.startActivity(new Intent(activity, InviteFriendsActivity.class));
                break;
            case RATES:
                activity.startActivity(new Intent(activity, RateActivity.class));
                break;
            default:
                break;
        }
    }
}
