package kotlin.reflect;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.util.ArrayList;

import sim.SimInfo;

/** The device's active SIMs. */
public final class ActiveSims {
    @SuppressLint("MissingPermission")
    public static ArrayList<SimInfo> list(Context context) {
        ArrayList<SimInfo> list = new ArrayList<>();
        try {
            SubscriptionManager manager = context.getSystemService(SubscriptionManager.class);
            for (SubscriptionInfo subscription : manager.getActiveSubscriptionInfoList()) {
                SimInfo sim = new SimInfo();
                sim.status = 1;
                sim.number = subscription.getNumber();
                list.add(sim);
            }
        } catch (Exception ignored) {
        }
        return list;
    }
}
