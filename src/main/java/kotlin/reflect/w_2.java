/*
 * Lists the device's active SIM subscriptions as SimInfo entries, each marked status 1 and
 * carrying the subscription's number.
 */
package kotlin.reflect;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.util.ArrayList;

import sim.SimInfo;

/** The device's active SIMs. */
public final class w_2 {
    @SuppressLint("MissingPermission")
    public static ArrayList<SimInfo> j(Context c) {
        ArrayList<SimInfo> list = new ArrayList<>();
        // Any exception while querying is swallowed, such as iterating a null list or lacking
        // phone-state permission, and the SIMs gathered so far are returned, possibly none.
        try {
            SubscriptionManager sm = c.getSystemService(SubscriptionManager.class);
            for (SubscriptionInfo s : sm.getActiveSubscriptionInfoList()) {
                SimInfo i = new SimInfo();
                i.status = 1;
                i.number = s.getNumber();
                list.add(i);
            }
        } catch (Exception ignored) {
        }
        return list;
    }
}
